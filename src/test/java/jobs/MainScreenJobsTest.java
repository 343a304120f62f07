/*
 * Drives the main screen's jobs: the update prompt and the notice after logon, the my-channels
 * filter, the animation switch, about, help and quit. Tests prepare a users.txt line or file-based
 * record stores, start the phone, press keys, and read the program's static fields and components
 * through Phone's reflection helpers. A static listener collects MicroEmulator's messages, and
 * platformRequests recovers from them the URLs the MIDlet handed to the device. Restart tests
 * build a new Phone on the same home, so the record store files carry the saved choices across.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The update prompt and notice, my channels, the animation setting, about, help and quit. */
public class MainScreenJobsTest extends PhoneTest {
	private static final String UPDATE_URL = "http://update.example/wonhot.jad";
	/** What MicroEmulator reports, as messages, of the program's platformRequest calls. */
	private static final List<String> messages = new ArrayList<String>();
	static {
		// Registered once per class load. It takes the messages lock, which user and
		// platformRequests also take, so adding, clearing and reading never overlap.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				synchronized (messages) {
					messages.add(text);
				}
			}
		});
	}

	@Test
	public void anOptionalUpdateCanBeCancelledAndThenTheNoticeShows() throws Exception {
		// Update type 1 gives a tip with confirm and cancel. Cancelling hides it, then the notice
		// opens with its title followed by its text as the body. Closing the notice returns to the
		// main screen with no URL handed to the device.
		user("13700137000 updatetype=1 updateurl=" + UPDATE_URL + " affichetitle=公告 affichectx=新版本已发布。").start();
		Object tip = waitForPopup("updatetip");
		assertEquals("检测到新的版本，是否需要升级?", Phone.field(tip, "text"));
		assertEquals("确  认", Phone.field(tip, "leftText"));
		assertEquals("取  消", Phone.field(tip, "rightText"));
		phone.key(Phone.RIGHT_SOFT);
		assertFalse(visible(tip));
		Object notice = waitForScreen("MessageScreen");
		assertEquals("公告", Phone.caption(Phone.field(notice, "titleBar")));
		assertEquals("公告新版本已发布。", Phone.field(Phone.field(notice, "textView"), "bodyText"));
		phone.key(Phone.RIGHT_SOFT);
		waitForMain();
		assertEquals(0, platformRequests().size());
	}

	@Test
	public void aForcedUpdateHasOnlyOkWhichHandsTheUrlToThePhoneAndExits() throws Exception {
		// Update type 2 leaves the tip without right text. The left key passes UPDATE_URL to the
		// device and ends the MIDlet.
		user("13600136000 updatetype=2 updateurl=" + UPDATE_URL).start();
		Object tip = waitForPopup("updatetip");
		assertEquals("您的客户端版本太旧，请升级", Phone.field(tip, "text"));
		assertEquals("确  认", Phone.field(tip, "leftText"));
		assertNull(Phone.field(tip, "rightText"));
		phone.key(Phone.LEFT_SOFT);
		assertTrue(phone.destroyed());
		assertEquals(Arrays.asList(UPDATE_URL), platformRequests());
	}

	@Test
	public void aNoticeWithoutAnUpdateShowsAtOnceAndScrolls() throws Exception {
		StringBuilder text = new StringBuilder();
		// Forty repeats make a body long enough to scroll: two DOWN presses give offset 2, and one
		// UP brings it back to 1.
		for (int i = 0; i < 40; i++) {
			text.append("本周末系统停机维护。");
		}
		user("13800138000 affichetitle=通知： affichectx=" + text).start();
		Object notice = waitForScreen("MessageScreen");
		// Without an update, the notice opens directly and no popup is left on the main menu.
		assertNull(popup());
		Object view = Phone.field(notice, "textView");
		assertEquals("通知：" + text, Phone.field(view, "bodyText"));
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		assertEquals(2, Phone.field(view, "scrollOffset"));
		phone.key(Phone.UP);
		assertEquals(1, Phone.field(view, "scrollOffset"));
		phone.key(Phone.RIGHT_SOFT);
		waitForMain();
	}

	@Test
	public void myChannelsHidesAChannelAndTheChoiceSurvivesARestart() throws Exception {
		startWithOwnStores(new Phone());
		waitForMain();
		assertNull(popup());
		List<String> all = Arrays.asList("新闻频道", "电影频道", "音乐频道", "我的万花筒");
		assertEquals(all, carousel());
		toMyWonhot();
		// A one-element array, so that pressAndWatch can report back whether the filter screen
		// slid in.
		boolean[] slid = new boolean[1];
		Object filter = pressAndWatch(Phone.OK, slid);
		assertTrue("the screen slides in", slid[0]);
		Object row = filterRows(filter).get(0);
		assertEquals("频道：新闻频道", Phone.caption(row));
		// checked2 and checked1 are keys of the image cache, found by icon. The first row starts
		// as checked2, and OK toggles it to checked1.
		assertEquals("checked2", icon(row));
		phone.key(Phone.OK);
		assertEquals("checked1", icon(row));
		// Leaving with the right soft key drops the change, so the carousel still lists all four
		// entries.
		phone.key(Phone.RIGHT_SOFT);
		waitForMain();
		assertEquals(all, carousel());

		toMyWonhot();
		phone.key(Phone.OK);
		filter = waitForScreen("Panel");
		row = filterRows(filter).get(0);
		assertEquals("checked2", icon(row));
		phone.key(Phone.OK);
		assertEquals("checked1", icon(row));
		// The phone's record store is held while 保存 runs, so the loading it shows stays up.
		synchronized (recordStores()) {
			phone.key(Phone.LEFT_SOFT);
			phone.waitFor("the loading", 10000, new Phone.Check() {
				public boolean ok() throws Exception {
					Object loading = phone.get("EpgMainScreen", "loadingForm");
					return loading != null && loading == phone.current();
				}
			});
		}
		waitForMain();
		// After 保存, the unchecked first channel, 新闻频道, is gone from the carousel.
		List<String> shown = Arrays.asList("电影频道", "音乐频道", "我的万花筒");
		assertEquals(shown, carousel());

		phone.stop();
		// A new Phone on the same home reads the saved choice back from the record store files, so
		// both the carousel and the checkbox keep it.
		startWithOwnStores(new Phone(phone.home));
		waitForMain();
		assertEquals(shown, carousel());
		toMyWonhot();
		phone.key(Phone.OK);
		assertEquals("checked1", icon(filterRows(waitForScreen("Panel")).get(0)));
	}

	@Test
	public void theAnimationSwitchStopsTheSlideAndSurvivesARestart() throws Exception {
		startWithOwnStores(new Phone());
		waitForMain();
		// Child 1 of the 我的万花筒 list is the animation row. DOWN focuses it and OK toggles its icon,
		// clearing AppSettings.flag.
		Object anim = ((Vector) Phone.field(toMyWonhot(), "children")).get(1);
		assertEquals("checked2", icon(anim));
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		assertEquals("checked1", icon(anim));
		assertEquals(false, phone.get("AppSettings", "flag"));
		phone.key(Phone.UP);
		// With the flag cleared, the filter view opens without pressAndWatch seeing any marginLeft
		// below 240, so slid stays false.
		boolean[] slid = new boolean[1];
		assertEquals("filterView", Phone.field(pressAndWatch(Phone.OK, slid), "id"));
		assertFalse("the screen slides in", slid[0]);

		phone.stop();
		// After the restart the flag is still false; toggling the row again sets it back to true.
		startWithOwnStores(new Phone(phone.home));
		waitForMain();
		assertEquals(false, phone.get("AppSettings", "flag"));
		anim = ((Vector) Phone.field(toMyWonhot(), "children")).get(1);
		assertEquals("checked1", icon(anim));
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		assertEquals("checked2", icon(anim));
		assertEquals(true, phone.get("AppSettings", "flag"));
	}

	@Test
	public void aboutAndHelpOpenFromTheOptionMenuAndComeBack() throws Exception {
		phone = new Phone().start();
		waitForMain();
		Object menu = Phone.field(phone.get("WonHot", "menuScreen"), "optionMenu");
		// The left soft key expands the option menu with focus at 0. UP moves focus to 1 and DOWN
		// back to 0. OK on entry 0 opens about, and after it closes the menu is collapsed again.
		phone.key(Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.field(menu, "expanded"));
		assertEquals(0, Phone.field(menu, "focusIndex"));
		phone.key(Phone.UP);
		assertEquals(1, Phone.field(menu, "focusIndex"));
		phone.key(Phone.DOWN);
		assertEquals(0, Phone.field(menu, "focusIndex"));
		phone.key(Phone.OK);
		Object about = waitForScreen("MessageScreen");
		assertEquals("关  于", Phone.caption(Phone.field(about, "titleBar")));
		assertTrue(((String) Phone.field(Phone.field(about, "textView"), "bodyText")).startsWith("Wonhot 02.52\n"));
		phone.key(Phone.RIGHT_SOFT);
		waitForMain();
		assertFalse((Boolean) Phone.field(menu, "expanded"));

		phone.key(Phone.LEFT_SOFT);
		// UP then OK picks entry 1, which opens help.
		phone.key(Phone.UP);
		phone.key(Phone.OK);
		Object help = waitForScreen("MessageScreen");
		assertEquals("帮  助", Phone.caption(Phone.field(help, "titleBar")));
		assertTrue(((String) Phone.field(Phone.field(help, "textView"), "bodyText")).startsWith("-按键操作说明-\n"));
		phone.key(Phone.RIGHT_SOFT);
		waitForMain();
	}

	@Test
	public void quitAsksFirstCancelStaysAndOkExitsSavingTheDownloadList() throws Exception {
		startWithOwnStores(new Phone());
		waitForMain();
		// The right soft key shows the exit tip, whose right key cancels.
		phone.key(Phone.RIGHT_SOFT);
		Object tip = waitForPopup("exittip");
		assertEquals("取  消", Phone.field(tip, "rightText"));
		phone.key(Phone.RIGHT_SOFT);
		assertFalse(visible(tip));
		waitForMain();
		phone.key(Phone.RIGHT_SOFT);
		assertTrue(visible(waitForPopup("exittip")));
		File list = new File(phone.home, ".microemulator/suite-null/dllist.rs");
		// dllist.rs is deleted just before confirming, so its presence afterwards shows the exit
		// wrote the download list.
		list.delete();
		phone.key(Phone.LEFT_SOFT);
		assertTrue(phone.destroyed());
		assertTrue(list.exists());
	}

	// The program's classes are read through fields only: a method of a MIDlet class called
	// often by reflection makes the JVM generate an accessor that the MIDlet class loader refuses.

	/** Waits for the idle main screen. */
	private void waitForMain() throws Exception {
		// Stricter than Phone.waitForMain: the main menu's popup must also be hidden, so a test
		// does not go on while a tip is still up.
		phone.waitFor("main screen", 30000, new Phone.Check() {
			public boolean ok() throws Exception {
				Object main = phone.get("EpgMainScreen", "epgMenu");
				return Boolean.TRUE.equals(phone.get("WonHot", "started")) && main != null && main == phone.current()
						&& !visible(Phone.field(main, "popup"));
			}
		});
	}

	/** Starts with the record stores in files under this phone's home. */
	private Phone startWithOwnStores(Phone p) throws Exception {
		// Sets the phone field before start, so tearDown still stops this phone if start throws.
		phone = p;
		return p.start("--rms", "file");
	}

	/** A phone whose server knows only this user, and whose SMS sender is this user's number. */
	private Phone user(String line) throws Exception {
		phone = new Phone();
		FileOutputStream out = new FileOutputStream(new File(phone.data, "users.txt"));
		out.write((line + "\n").getBytes("UTF-8"));
		out.close();
		// The first 11 characters of the line are taken as the number, e.g. 13700137000. Clearing
		// the messages makes platformRequests see only this test's requests.
		System.setProperty("phone.number", line.substring(0, 11));
		synchronized (messages) {
			messages.clear();
		}
		return phone;
	}

	private List<String> platformRequests() throws Exception {
		// MicroEmulator reports each platformRequest as a message text with this prefix, followed
		// by the URL. Null texts and other messages are skipped.
		String prefix = "MIDlet requests that the device handle the following URL: ";
		List<String> urls = new ArrayList<String>();
		synchronized (messages) {
			for (String m : messages) {
				if (m != null && m.startsWith(prefix)) {
					urls.add(m.substring(prefix.length()));
				}
			}
		}
		return urls;
	}

	private Object popup() throws Exception {
		return Phone.field(phone.get("EpgMainScreen", "epgMenu"), "popup");
	}

	private static boolean visible(Object c) throws Exception {
		// Null counts as not visible, so a popup field that was never set reads as hidden.
		return c != null && (Boolean) Phone.field(c, "visible");
	}

	private Object waitForPopup(final String id) throws Exception {
		phone.waitFor(id, 30000, new Phone.Check() {
			public boolean ok() throws Exception {
				// epgMenu is checked first, because popup() reads a field of it and Phone.field
				// would throw on null before the main screen exists.
				Object p = phone.get("EpgMainScreen", "epgMenu") == null ? null : popup();
				return visible(p) && id.equals(Phone.field(p, "id"));
			}
		});
		return popup();
	}

	private Object waitForScreen(final String cls) throws Exception {
		phone.waitFor(cls, 30000, new Phone.Check() {
			public boolean ok() throws Exception {
				Object c = phone.current();
				// getName gives the full class name, which is compared with cls as it stands.
				return c != null && c.getClass().getName().equals(cls);
			}
		});
		return phone.current();
	}

	/** Presses a key and watches the screen it opens until it is in place; slid[0] tells whether it slid. */
	private Object pressAndWatch(int code, boolean[] slid) throws Exception {
		Object before = phone.current();
		// Presses go straight to the display without Phone.key's sleeps, so the first frames of a
		// slide are not missed.
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(code);
		da.keyReleased(code);
		long end = System.currentTimeMillis() + 10000;
		Object c;
		// First waits for a screen other than the one before, then polls marginLeft every 2 ms
		// until it is 0. Any value under 240 seen on the way marks a slide: 240, 160, 80, 0 sets
		// slid[0], while a screen already at 0 leaves it unchanged. Both loops share the one
		// 10-second deadline.
		while ((c = phone.current()) == before || c == null) {
			assertTrue("a new screen", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
		int m;
		while ((m = (Integer) Phone.field(c, "marginLeft")) != 0) {
			slid[0] |= m < 240;
			assertTrue("the screen in place", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
		return c;
	}

	/** Turns the carousel to 我的万花筒, the last entry, and returns its list. */
	private Object toMyWonhot() throws Exception {
		// Presses LEFT at most four times, checking the title before each press; the assertion
		// fails if four presses did not reach 我的万花筒.
		for (int i = 0; i < 4 && !"我的万花筒".equals(Phone.caption(phone.component("epgtitle"))); i++) {
			phone.key(Phone.LEFT);
		}
		assertEquals("我的万花筒", Phone.caption(phone.component("epgtitle")));
		return phone.component("sub_我的万花筒");
	}

	private List<String> carousel() throws Exception {
		List<String> names = new ArrayList<String>();
		// Returns the text of each carousel child, in carousel order.
		for (Object o : (Vector) Phone.field(phone.component("channellist"), "children")) {
			names.add((String) Phone.field(o, "text"));
		}
		return names;
	}

	private static Vector filterRows(Object filterView) throws Exception {
		// The rows are the children of the filter view's listener's channelList.
		return (Vector) Phone.field(Phone.field(Phone.field(filterView, "listener"), "channelList"), "children");
	}

	/** The name of the cached image a row shows as its icon. */
	private String icon(Object item) throws Exception {
		// Returns the cache key whose value is this very image object, compared by identity, or
		// null if the icon is not cached.
		Object icon = Phone.field(item, "icon");
		Hashtable cache = (Hashtable) phone.get("UiConstants", "imageCache");
		for (Object k : cache.keySet()) {
			if (cache.get(k) == icon) {
				return (String) k;
			}
		}
		return null;
	}

	/** The phone's table of record stores, whose lock every record store deletion takes. */
	private static Object recordStores() throws Exception {
		// Takes the first Hashtable-typed field declared by the record store manager's class; if
		// there is none, the test fails.
		Object manager = MIDletBridge.getRecordStoreManager();
		for (Field f : manager.getClass().getDeclaredFields()) {
			if (f.getType() == Hashtable.class) {
				f.setAccessible(true);
				return f.get(manager);
			}
		}
		throw new AssertionError("no record store table");
	}
}
