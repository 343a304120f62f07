/*
 * Drives the MIDlet through start-up and logon against the test server, then judges the logon by
 * the requests that server recorded. Each test builds a Phone, which brings its own server and its
 * own copy of the data. Some tests first write a users.txt or a jad into that data. The test then
 * starts the MIDlet, waits for the main screen and asserts on the recorded requests and SMS
 * messages. PhoneTest's tearDown stops the phone after each test.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import teststub.TestServer;

/** Start and log on, with the branches the logon rests on. */
public class LogonTest extends PhoneTest {
	/**
	 * Asserts there was exactly one logon request, then returns the text between <uid> and </uid>;
	 * the +5 skips the five characters of "<uid>". For a body holding <uid>13912345678</uid> it
	 * returns 13912345678. Without "</uid>" the end index is -1 and substring throws.
	 */
	private String loggedOnAs() {
		List<TestServer.Req> logon = phone.requests("/spi/wonlogon.do");
		assertEquals(1, logon.size());
		String body = logon.get(0).body;
		return body.substring(body.indexOf("<uid>") + 5, body.indexOf("</uid>"));
	}

	@Test
	public void startsFetchesTheNumberBySmsLogsOnAndShowsTheChannels() throws Exception {
		phone = new Phone().start();
		phone.waitForMain();
		phone.shot(new File("target/main.png"));
		// The carousel check is >= 3 rather than 3 because the carousel can hold more children
		// than the three channels in the menu.
		assertEquals(3, ((Object[]) phone.get("EpgMenu", "channels")).length);
		Vector carousel = (Vector) Phone.field(phone.component("channellist"), "children");
		assertTrue(carousel.size() >= 3);
		// With no stored number, the program first sends an SMS carrying "UID " and the IMEI that
		// Phone sets as a system property.
		TestServer.Sms sms = (TestServer.Sms) phone.server.smsMessages().get(0);
		assertEquals("10658000", sms.to);
		assertEquals("UID 356938035643809", sms.text);
		assertEquals(1, phone.requests("/spi/getuid.do").size());
		// The uid that logged on is the phone.number property Phone sets, and a direct request
		// carries no X-Online-Host value.
		assertEquals("13912345678", loggedOnAs());
		assertEquals(null, phone.requests("/spi/wonlogon.do").get(0).xOnlineHost);
	}

	@Test
	public void aFailedNetworkTestSendsEverythingThroughTheGateway() throws Exception {
		File jad = new File(phone().data, "down.jad");
		FileOutputStream out = new FileOutputStream(jad);
		out.write("logonServer: http://logon.example/down\nSERVICE: s1\nPRODUCT: p1\n".getBytes("UTF-8"));
		out.close();
		phone.startWith(jad.getPath());
		phone.waitForMain();
		TestServer.Req logon = phone.requests("/spi/wonlogon.do").get(0);
		assertEquals("logon.example", logon.xOnlineHost);
		assertTrue(logon.uri, logon.uri.startsWith("http://10.0.0.172:80/"));
		assertEquals("service.example", phone.requests("/epg/list.xml").get(0).xOnlineHost);
	}

	@Test
	public void withoutANumberTheGuestNumberLogsOn() throws Exception {
		phone();
		// Only possible because phone() builds the Phone without starting it. With no number,
		// getuid is polled three times and the program then logs on with a uid starting "73,". The
		// wait needs only WonHot.started.
		System.clearProperty("phone.number");
		phone.start();
		phone.waitFor("main screen", 60000, new Phone.Check() {
			public boolean ok() throws Exception {
				return Boolean.TRUE.equals(phone.get("WonHot", "started"));
			}
		});
		assertTrue(loggedOnAs().startsWith("73,"));
		assertEquals(3, phone.requests("/spi/getuid.do").size());
	}

	@Test
	public void aStoredNumberLogsOnAtOnce() throws Exception {
		phone = new Phone().start("--rms", "file");
		phone.waitForMain();
		phone.stop();
		// The new Phone reuses the home with the file record stores but gets a fresh server, so
		// zero callmobile requests means the stored number was used directly.
		Phone again = new Phone(phone.home);
		phone = again.start("--rms", "file");
		phone.waitForMain();
		assertEquals(0, phone.requests("/spi/callmobile.do").size());
		assertEquals("13912345678", loggedOnAs());
	}

	@Test
	public void aRefusedLogonShowsTheTimeoutAndCancelExits() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(phone().data, "users.txt"));
		// retcode 1001 for this number makes the server refuse the logon. The loader then shows
		// the timeout text with an exit button, started stays unset, and the right soft key ends
		// the MIDlet.
		out.write("13912345678 retcode=1001\n".getBytes("UTF-8"));
		out.close();
		phone.start();
		final Object loader = phone.get("WonHot", "loader");
		phone.waitFor("the timeout text", 20000, new Phone.Check() {
			public boolean ok() throws Exception {
				return "网络连接超时，请稍后重试".equals(Phone.caption(Phone.field(loader, "loadingView")));
			}
		});
		assertEquals("退  出", Phone.caption(Phone.field(loader, "cancelButton")));
		assertFalse(Boolean.TRUE.equals(phone.get("WonHot", "started")));
		phone.key(Phone.RIGHT_SOFT);
		assertTrue(phone.destroyed());
	}

	/**
	 * Builds the Phone without starting it, so a test can write into its data directory or change
	 * system properties before start.
	 */
	private Phone phone() throws Exception {
		phone = new Phone();
		return phone;
	}
}
