/*
 * Drives the SMS recommend and forward screen and the order screen with key presses, as a user
 * would, and checks the texts that reach the test server's SMS centre. Each test builds a Phone,
 * may write data files or set pim.contacts before phone.start, waits for the main screen and opens
 * a menu entry with option. The helpers find a screen's widgets through Phone.field on the
 * screen's listener. They wait for popup tips and type into the emulator's own TextBox by pressing
 * its SOFT1 button. sent() drops the UID message, so the counts cover only the messages a test
 * sends.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import teststub.TestServer;

/** 好友推荐 / 内容转发 by SMS, and 订购, driven by keys as the user does. */
public class SmsTest extends PhoneTest {
	/**
	 * The default text of the content field when users.txt gives the user no rfcontent. The
	 * phone-book test expects it in the field and in every message sent.
	 */
	private static final String BUILT_IN = "移动万花筒好看又好玩，快来注册吧！";
	@Test
	public void recommendSendsTheLogonsTextToTheTypedNumber() throws Exception {
		phone = new Phone();
		// TestServer.logon copies an rfcontent key from the user's users.txt line into the logon
		// reply. The content field therefore starts with this text instead of BUILT_IN.
		write("users.txt", "13912345678 rfcontent=万花筒真好看\n");
		phone.start();
		phone.waitForMain();
		final Object screen = option(1, "commend");
		assertEquals("万花筒真好看", field("contentInput"));
		edit("13800138001");
		// The content is checked again after the number is edited and focus moves down, so editing
		// one field must leave the other as it was.
		phone.key(Phone.DOWN);
		assertEquals("万花筒真好看", field("contentInput"));
		// From the content field, two UPs pass the number field and reach the control where OK
		// sends. emptyFieldsAndOtherCharactersInTheNumberAreRefused reaches the same control with
		// one UP from the number field.
		phone.key(Phone.UP);
		phone.key(Phone.UP);
		phone.key(Phone.OK);
		waitForTip(screen, "短信已经发送");
		// The time is taken once the tip is seen. The assertion below then requires the tip to
		// stay up for more than 2.5 s, and the wait allows up to 8 s for it to go.
		long shown = System.currentTimeMillis();
		// from= is the phone.number property that the stub SMS sender posts. sent() has already
		// dropped the UID message.
		assertEquals("[SMS to=13800138001 from=13912345678 text=万花筒真好看]", sent().toString());
		phone.waitFor("the tip to go", 8000, new Phone.Check() {
			public boolean ok() throws Exception {
				return tip(screen) == null;
			}
		});
		assertTrue(System.currentTimeMillis() - shown > 2500);
		// RIGHT_SOFT leaves the compose screen and returns to the menu screen it was opened from.
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("epgMenu");
	}

	@Test
	public void forwardOpensFromProgrammeAndVideoInfoAndGoesBack() throws Exception {
		phone = new Phone().start();
		phone.waitForMain();
		// OK on the main screen opens the programme list, and OK on the list opens the first
		// programme's info.
		phone.key(Phone.OK);
		phone.waitForScreen("progListView");
		phone.key(Phone.OK);
		phone.waitForScreen("progInfoView");
		// On the programme info screen the same menu entry opens the compose screen in forward
		// mode: the title bar and the content field come from the programme, not from the logon.
		option(1, "commend");
		assertEquals("内容转发", Phone.caption(Phone.field(compose(), "titleBar")));
		assertEquals("这是一段测试节目的简介文字，介绍节目的主要内容。", field("contentInput"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("progInfoView");
		// RIGHT, RIGHT, DOWN, OK on the info screen brings up a tip equal to TestServer.PLAY_TIPS,
		// which the logon reply carries. RIGHT_SOFT then lands on the video info screen.
		phone.key(Phone.RIGHT);
		phone.key(Phone.RIGHT);
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		waitForTip(phone.current(), "本节目为收费节目，订购后即可无限次观看。");
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("videoInfoView");
		// On the video info screen the forward entry is two steps down, not one as on the
		// programme info screen.
		option(2, "commend");
		assertEquals("内容转发", Phone.caption(Phone.field(compose(), "titleBar")));
		assertEquals("第二集视频", field("contentInput"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("videoInfoView");
	}

	@Test
	public void thePhoneBookMergesTickedNumbersWithoutDuplicatesAndEachGetsTheText() throws Exception {
		phone = new Phone().start();
		phone.waitForMain();
		option(1, "commend");
		assertEquals(BUILT_IN, field("contentInput"));
		// The same number is typed twice, joined by '#', so the merge below must drop duplicates
		// already in the field as well as ticked duplicates.
		edit("13800138001#13800138001");
		phone.key(Phone.LEFT_SOFT);
		// The Vector is read live from the contact list widget. The wait polls its size until the
		// phone book has loaded four children.
		final Vector contacts = (Vector) Phone.field(Phone.field(compose(), "contactListView"), "children");
		phone.waitFor("the contacts", 10000, new Phone.Check() {
			public boolean ok() throws Exception {
				return contacts.size() == 4;
			}
		});
		// The second child is the first contact, Alice.
		assertEquals("Alice", Phone.caption(contacts.get(1)));
		// OK ticks the focused entry, DOWN moves on and OK ticks the next one. LEFT_SOFT then
		// confirms and returns to the compose screen.
		phone.key(Phone.OK);
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		phone.key(Phone.LEFT_SOFT);
		phone.waitForScreen("commend");
		String number = field("mobileInput");
		// Two typed copies of 13800138001 plus ticked numbers must leave exactly two distinct
		// numbers. The message shows the field if the count is wrong.
		assertEquals(number, 2, number.split("#").length);
		// A TreeSet sorts the numbers, so the assertion holds whatever order the merge writes them
		// in.
		assertEquals("[13800138001, 13900139002]", new TreeSet<String>(Arrays.asList(number.split("#"))).toString());
		phone.key(Phone.UP);
		phone.key(Phone.OK);
		phone.waitFor("two messages", 10000, new Phone.Check() {
			public boolean ok() throws Exception {
				return sent().size() == 2;
			}
		});
		// One message per number, each with the default text. Collecting the recipients in a
		// TreeSet makes their arrival order irrelevant.
		TreeSet<String> to = new TreeSet<String>();
		for (TestServer.Sms s : sent()) {
			assertEquals(BUILT_IN, s.text);
			to.add(s.to);
		}
		assertEquals("[13800138001, 13900139002]", to.toString());
	}

	@Test
	public void anEmptyPhoneBookShowsItsNotice() throws Exception {
		phone = new Phone();
		// An empty contacts file. The PIM stub reads the file named by pim.contacts when the list
		// is opened, so an empty file gives a phone book with no entries.
		File empty = new File(phone.data, "empty.txt");
		write("empty.txt", "");
		System.setProperty("pim.contacts", empty.getPath());
		phone.start();
		phone.waitForMain();
		option(1, "commend");
		phone.key(Phone.LEFT_SOFT);
		final Object notice = Phone.field(compose(), "noticeLabel");
		phone.waitFor("the notice", 10000, new Phone.Check() {
			public boolean ok() throws Exception {
				// The notice is a widget that exists all along; the test waits for its visible
				// flag to become true.
				return (Boolean) Phone.field(notice, "visible");
			}
		});
		// The caption is held as a char array, so it is turned into a String before the
		// comparison.
		assertEquals("电话簿中没有联系人号码", new String((char[]) Phone.field(notice, "captionChars")));
		phone.key(Phone.LEFT_SOFT);
		phone.waitForScreen("commend");
		// Leaving the empty phone book must not put anything into the number field.
		assertEquals("", field("mobileInput"));
	}

	@Test
	public void emptyFieldsAndOtherCharactersInTheNumberAreRefused() throws Exception {
		phone = new Phone().start();
		phone.waitForMain();
		Object screen = option(1, "commend");
		// From the number field, UP then OK sends with both fields empty.
		phone.key(Phone.UP);
		phone.key(Phone.OK);
		waitForTip(screen, "手机号或内容为空");
		// Each refusal waits for its tip to go. Otherwise the next waitForTip could match the tip
		// still shown from the attempt before.
		waitForTip(screen, null);
		phone.key(Phone.DOWN);
		// A '*' among the digits makes the number refused even though the field is not empty.
		edit("138*0013800");
		phone.key(Phone.UP);
		phone.key(Phone.OK);
		waitForTip(screen, "含有不正确的电话号码，无法发送");
		waitForTip(screen, null);
		phone.key(Phone.DOWN);
		edit("13800138001");
		// The content field is cleared while the number is valid. From the content field, one DOWN
		// also reaches the send control.
		phone.key(Phone.DOWN);
		edit("");
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		waitForTip(screen, "手机号或内容为空");
		// None of the three refused attempts may reach the SMS centre.
		assertEquals(0, sent().size());
	}

	@Test
	public void orderListsThePackagesAndSendsTheOrderSms() throws Exception {
		phone = new Phone().start();
		phone.waitForMain();
		// The order screen's package list lives on its listener, two field lookups below the
		// screen.
		Object screen = option(2, "orderView");
		List<String> names = new ArrayList<String>();
		for (Object item : (Vector) Phone.field(Phone.field(Phone.field(screen, "listener"), "packageList"),
				"children")) {
			names.add(Phone.caption(item));
		}
		// The names and their order come from the data folder's services.xml, which TestServer
		// sends for /spi/listservice.do.
		assertEquals("[包月套餐A, 包月套餐B, 按次点播]", names.toString());
		// DOWN picks the second package. Its order SMS goes to the number and text asserted below.
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		waitForTip(screen, "订购短信已发送，请稍后根据短信回复提示办理。");
		assertEquals("[SMS to=10660000 from=13912345678 text=DG B]", sent().toString());
		// OK dismisses the confirmation tip, and the test waits until it is gone before leaving
		// with RIGHT_SOFT.
		phone.key(Phone.OK);
		waitForTip(screen, null);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("epgMenu");
		// TestServer.sms only records the message and userLevel always answers "0", so ordering
		// must leave the coins at "0".
		assertEquals("0", Phone.field(phone.get("UserProfile", "instance"), "coins"));
		// Exactly one logon request, so sending the order must not make the program log on again.
		assertEquals(1, phone.requests("/spi/wonlogon.do").size());
	}

	@Test
	public void refusedMessagesAndAFailedServiceListShowTheirMessages() throws Exception {
		phone = new Phone();
		// TestServer answers 403 for any recipient listed in smsrefused.txt. The stub SMS sender
		// turns any status other than 200 into an IOException, so both the recommend message and
		// the order message fail.
		write("smsrefused.txt", "13800138001 10660000\n");
		// With services.xml renamed away, /spi/listservice.do gets a 404. Opening the order entry
		// then shows the failure tip and stays on the menu screen.
		File services = new File(phone.data, "services.xml");
		File away = new File(phone.data, "services.away");
		assertTrue(services.renameTo(away));
		phone.start();
		phone.waitForMain();
		option(2, "epgMenu");
		waitForTip(phone.current(), "获取订购套餐失败，请稍候重试！");
		waitForTip(phone.current(), null);

		Object screen = option(1, "commend");
		edit("13800138001");
		phone.key(Phone.UP);
		phone.key(Phone.OK);
		waitForTip(screen, "短信发送失败，请稍候重试！");
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("epgMenu");

		// Restoring the file before opening the order screen again lets the package list load, so
		// only the refused order SMS fails.
		assertTrue(away.renameTo(services));
		screen = option(2, "orderView");
		phone.key(Phone.OK);
		waitForTip(screen, "订购短信发送失败，请稍候重试！");
		// Refused messages return before TestServer.sms adds them to its list, so none is
		// recorded.
		assertEquals(0, sent().size());
	}

	/** Opens the main option menu entry `downs` steps down from the lowest one. */
	private Object option(int downs, String id) throws Exception {
		// LEFT_SOFT opens the option menu; with downs 0, OK picks the entry the cursor starts on.
		phone.key(Phone.LEFT_SOFT);
		for (int i = 0; i < downs; i++) {
			phone.key(Phone.DOWN);
		}
		phone.key(Phone.OK);
		return phone.waitForScreen(id);
	}

	/** The visible tip of a screen, or null. */
	private static String tip(Object screen) throws Exception {
		// A screen with no popup, or with a hidden one, has no tip. The text is trimmed, so
		// padding in the popup does not affect comparisons.
		Object popup = Phone.field(screen, "popup");
		return popup != null && (Boolean) Phone.field(popup, "visible") ? ((String) Phone.field(popup, "text")).trim() : null;
	}

	private void waitForTip(final Object screen, final String text) throws Exception {
		// With text null this waits until no tip shows. Each call allows up to 15 s.
		phone.waitFor("tip " + text, 15000, new Phone.Check() {
			public boolean ok() throws Exception {
				String t = tip(screen);
				return text == null ? t == null : text.equals(t);
			}
		});
	}

	private Object compose() throws Exception {
		// The compose screen's widgets are fields of the current screen's listener, not of the
		// screen itself.
		return Phone.field(phone.current(), "listener");
	}

	/** The text of a field of the compose screen. */
	private String field(String name) throws Exception {
		return (String) Phone.field(Phone.field(compose(), name), "inputText");
	}

	/** OK on the focused field opens the phone's TextBox; its OK command (left soft key) returns the text. */
	private void edit(String value) throws Exception {
		// OK on the focused field opens the emulator's TextBox. The text is set directly, then
		// confirmed with the device's SOFT1 button through the emulator's input method.
		phone.key(Phone.OK);
		phone.waitFor("the text box", 5000, new Phone.Check() {
			public boolean ok() {
				return shown() instanceof TextBox && shown().isShown();
			}
		});
		((TextBox) shown()).setString(value);
		button("SOFT1");
		// edit waits for the compose screen to come back, so it only works for fields of that
		// screen.
		phone.waitForScreen("commend");
	}

	private static Displayable shown() {
		// The Displayable that MicroEmulator is showing for the running MIDlet, which may be a
		// native screen such as a TextBox.
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	private static void button(String name) throws Exception {
		J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object o : DeviceFactory.getDevice().getButtons()) {
			J2SEButton b = (J2SEButton) o;
			if (b.getName().equals(name)) {
				// The button is held down for 30 ms. The 250 ms after release gives the MIDlet
				// time to react before the next step.
				im.buttonPressed(b, '\0');
				Thread.sleep(30);
				im.buttonReleased(b, '\0');
				Thread.sleep(250);
				return;
			}
		}
		// A name that matches no button of the device fails the test with that name.
		throw new AssertionError(name);
	}

	/** The messages sent after the logon's UID message. */
	private List<TestServer.Sms> sent() {
		List<TestServer.Sms> l = new ArrayList<TestServer.Sms>();
		// Each call gets a fresh list of copies from the server, in the order the messages
		// arrived. TestServer.callMobile tells the phone to send the text "UID " plus its IMEI,
		// and that message is the one skipped here.
		for (Object o : phone.server.smsMessages()) {
			if (!((TestServer.Sms) o).text.startsWith("UID ")) {
				l.add((TestServer.Sms) o);
			}
		}
		return l;
	}

	private void write(String name, String text) throws Exception {
		// Written as UTF-8, the encoding TestServer uses when it reads users.txt and
		// smsrefused.txt.
		FileOutputStream out = new FileOutputStream(new File(phone.data, name));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
