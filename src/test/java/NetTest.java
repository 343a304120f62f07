/*
 * Runs the data layer's real HTTP requests against a local TestServer by pointing the JVM's http
 * proxy properties at it. It checks logon, channel, programme and service-list parsing and the
 * certificate page request, the zip repack and inflate path, and the cases where HttpClient gives
 * null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import teststub.TestServer;

/**
 * The data layer through the real HttpClient against the test server, reached through the http
 * proxy settings as in every run.
 */
public class NetTest {
	private static TestServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		// start is given 0, so the proxy port is read back from the server.
		server = TestServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// Replacing the default exemption list sends local hosts through the proxy too.
		System.setProperty("http.nonProxyHosts", "none");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void logonAnswersByUid() {
		UserProfile user = UserProfile.getInstance();
		// The server answers by userId, which is set on the shared profile before each logon.
		user.userId = "13912345678";
		LogonResponse r = LogonResponse.logon();
		assertEquals(0, r.account.logonStatus);
		assertEquals("0", r.account.coins);
		// A successful logon also leaves the server's EPG address in the shared settings.
		assertEquals(TestServer.EPG_URL, AppSettings.getInstance().epgUrl);

		user.userId = "73,495881AED1737BB2";
		assertEquals(1005, LogonResponse.logon().account.logonStatus);

		user.userId = "guest";
		assertEquals(1001, LogonResponse.logon().account.logonStatus);
	}

	@Test
	public void channelIsUnzippedAndParsed() {
		Channel c = Channel.fetchChannel("service.example", "channel/11.xml");
		assertNotNull(c);
		assertEquals(2, c.programs.length);
		assertNotNull(c.programs[0].programName);
		// A path the server does not serve gives null, not a partly filled channel.
		assertNull(Channel.fetchChannel("service.example", "channel/none.xml"));
	}

	@Test
	public void programmeDetailListsItsVideoSets() {
		ProgramInfo p = ProgramInfo.fetchProgram("service.example", "prog/1.xml");
		assertNotNull(p);
		boolean video = false;
		for (int i = 0; i < p.items.size(); i++) {
			SetDescriptor d = (SetDescriptor) p.items.elementAt(i);
			if ("video".equals(d.type)) {
				video = true;
				assertEquals(2, d.sets.length);
				assertEquals("http://media.example/video/clip1.3gp", d.sets[0].downloadUrl);
			}
		}
		assertTrue(video);
	}

	@Test
	public void serviceListFillsTheOrderState() {
		UserProfile.getInstance().userId = "13912345678";
		assertEquals(0, ServiceListResponse.fetchServiceList(12).resultCode);
		SubscriptionState s = SubscriptionState.getInstance();
		assertEquals("10660000", s.title);
		assertEquals("DG A", ((ServiceInfo) s.items.elementAt(0)).description);
		// The server records each request, so the last one shows that service type 12 and the
		// profile's uid were posted in the body.
		TestServer.Req last = (TestServer.Req) server.requests().get(server.requests().size() - 1);
		assertTrue(last.body.contains("<servicetype>12</servicetype><msisdn>13912345678</msisdn>"));
	}

	@Test
	public void certListAsksForPageOneWhenBlank() {
		// A blank page argument is sent as page=1.
		CertListResult r = CertListResult.fetchCertList("");
		assertNotNull(r);
		assertEquals(2, r.certificates.size());
		TestServer.Req last = (TestServer.Req) server.requests().get(server.requests().size() - 1);
		assertEquals("page=1", last.query);
	}

	@Test
	public void zippedReplyGoesThroughRepackAndDecompress() throws IOException {
		byte[] xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<channel>\n</channel>".getBytes("UTF-8");
		byte[] zip = TestServer.zip("c.xml", xml);
		// Round trip: the zip is repacked, then inflated back to exactly the original XML bytes.
		assertArrayEquals(xml, CipherUtil.decompress(AppUtils.repackBytes(zip)));
		byte[] cut = AppUtils.repackBytes(zip);
		// Only the first 20 repacked bytes are kept, so inflating must end in IOException.
		byte[] half = new byte[20];
		System.arraycopy(cut, 0, half, 0, half.length);
		try {
			CipherUtil.decompress(half);
			fail("a cut stream must not inflate");
		} catch (IOException expected) {
		}
	}

	@Test
	public void httpClientGivesNullOnRefusalAndOnNon200() throws IOException {
		HttpClient client = new HttpClient();
		// An unknown path gives null, while the logon host returns a body.
		assertNull(client.request("service.example", "nothing/here", false));
		assertNotNull(client.request("logon.example", "", false));
		// Binding and then closing a socket on port 0 yields a local port with no listener, so the
		// proxy connection is refused.
		ServerSocket s = new ServerSocket(0);
		int free = s.getLocalPort();
		s.close();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(free));
		try {
			assertNull(client.request("logon.example", "", false));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
