/*
 * Walks from the main screen's channel carousel into a sub-channel's programme list and then into
 * a programme's info tabs. The stub server's request log is used to check which pages and images
 * were fetched, how often, and with what status. press() waits until the display canvas's
 * pending-event queue is empty, so each assertion sees the effect of the key. waitForScreen
 * returns the listener of the screen that becomes current. Tests edit the stub data before start()
 * to get long text, missing pages, failing icons, held replies or extra items.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import teststub.TestServer;

/** Browsing the guide; sub-channel → programme list → programme info, with their branches. */
public class GuideTest extends PhoneTest {
	@Test
	public void leftRightTurnTheChannelsUpDownMoveInTheListAndIconsArrive() throws Exception {
		phone = new Phone().start();
		phone.waitForMain();
		final Object carousel = phone.component("channellist");
		final Object film = child(carousel, 1);
		final Object headline = child(list("新闻频道"), 0);
		phone.waitFor("the icons", 20000, new Phone.Check() {
			public boolean ok() throws Exception {
				// The images count as arrived once the film item's background is no longer the
				// cached "default" image and the headline row's icon is no longer its defaultIcon.
				return Phone.field(film, "background") != image("default")
						&& Phone.field(headline, "icon") != Phone.field(headline, "defaultIcon");
			}
		});
		assertEquals("新闻频道", title());
		press(Phone.RIGHT);
		assertSame(film, Phone.call(carousel, "getActiveChild"));
		assertEquals("电影频道", title());
		// The active carousel item is drawn wider than the one it replaced.
		assertTrue(width(film) > width(child(carousel, 0)));
		Object programmes = list("电影频道");
		press(Phone.DOWN);
		Object second = child(programmes, 1);
		assertSame(second, Phone.call(programmes, "getActiveChild"));
		assertEquals(Boolean.TRUE, Phone.call(second, "isSelected"));
		assertEquals(Boolean.FALSE, Phone.call(child(programmes, 0), "isSelected"));
		// From 电影频道 the first LEFT returns to 新闻频道, the first channel shown, and the second
		// reaches 我的万花筒.
		press(Phone.LEFT);
		press(Phone.LEFT);
		phone.shot(new File("target/my-channels.png"));
		assertEquals("我的万花筒", title());
		Object mine = list("我的万花筒");
		assertEquals("我的频道", Phone.caption(child(mine, 0)));
		assertEquals("动画效果", Phone.caption(child(mine, 1)));
	}

	@Test
	public void okOnASubChannelListsItsProgrammesAndOkOnOneOpensItsTabs() throws Exception {
		phone = new Phone();
		File prog = new File(phone.data, "prog/1.xml");
		String text = "这是一段测试节目的简介文字，介绍节目的主要内容。";
		String xml = new String(Files.readAllBytes(prog.toPath()), "UTF-8");
		String longText = text;
		// The intro is repeated to at least 400 characters so that the text tab can scroll; one
		// DOWN must then move scrollOffset to 1.
		while (longText.length() < 400) {
			longText += text;
		}
		Files.write(prog.toPath(), xml.replace(text, longText).getBytes("UTF-8"));
		phone.start();
		phone.waitForMain();
		press(Phone.OK);
		Object listScreen = waitForScreen("progListView");
		// Exactly one fetch of the sub-channel page.
		assertEquals(1, phone.requests("/channel/11.xml").size());
		Object programmes = Phone.field(listScreen, "programList");
		assertEquals("今日头条", Phone.caption(Phone.field(listScreen, "titleBar")));
		assertEquals(2, ((Vector) Phone.field(programmes, "children")).size());
		assertEquals("早间新闻回顾", Phone.caption(child(programmes, 0)));

		press(Phone.OK);
		final Object info = waitForScreen("progInfoView");
		assertEquals(1, phone.requests("/prog/1.xml").size());
		Object tabs = Phone.field(info, "tabContainer");
		assertEquals("[文字, 图片, 视频]", String.valueOf(Phone.field(tabs, "tabLabels")));
		press(Phone.DOWN);
		assertEquals(1, Phone.field(Phone.field(info, "textView"), "scrollOffset"));

		press(Phone.RIGHT);
		final Object pictures = Phone.field(info, "pictureView");
		assertSame(pictures, Phone.field(tabs, "selectedTab"));
		waitForPicture(pictures);
		press(Phone.DOWN);
		// The picture tab holds two pictures, and DOWN moves to the second. Each picture is waited
		// for separately because it loads after the move.
		assertEquals("第2图 / 共2图", Phone.field(pictures, "pageLabel"));
		waitForPicture(pictures);
		phone.shot(new File("target/picture.png"));

		press(Phone.RIGHT);
		Object videos = Phone.field(info, "videoList");
		assertSame(videos, Phone.field(tabs, "selectedTab"));
		assertEquals("第1集", Phone.caption(child(videos, 0)));
		assertEquals("第2集", Phone.caption(child(videos, 1)));

		// Each right soft key goes back one level, first to the list and then to the main screen.
		press(Phone.RIGHT_SOFT);
		waitForScreen("progListView");
		press(Phone.RIGHT_SOFT);
		phone.waitForMain();
	}

	@Test
	public void aChannelWithoutProgrammesGoesBackToTheIdleScreen() throws Exception {
		phone = new Phone().start();
		phone.waitForMain();
		// DOWN focuses the second sub-channel, whose page (/channel/12.xml) has no programmes.
		press(Phone.DOWN);
		press(Phone.OK);
		final Object main = phone.get("EpgMainScreen", "epgMenu");
		final Object screen = Phone.call(main, "getListener");
		phone.waitFor("the idle screen", 20000, new Phone.Check() {
			public boolean ok() throws Exception {
				// The page was served (200), yet the main menu is current again and its listener
				// is back in mode 0. No channel list view is left behind.
				return status("/channel/12.xml") == 200 && main == phone.current()
						&& Integer.valueOf(0).equals(Phone.field(screen, "mode"));
			}
		});
		assertEquals(null, Phone.field(screen, "channelListView"));
	}

	@Test
	public void theRightSoftKeyCancelsARunningLoadAndDropsItsLateResult() throws Exception {
		phone = new Phone();
		File delay = new File(phone.data, "delay.txt");
		// With delay.txt in place the server holds replies (see cancelWhenTheReplyIsDue), so the
		// cancel comes before the answer.
		Files.write(delay.toPath(), "2000".getBytes());
		phone.start();
		phone.waitForMain();
		press(Phone.OK);
		cancelWhenTheReplyIsDue("/channel/11.xml", phone.get("EpgMainScreen", "epgMenu"));

		// Removed so that the programme list loads at once. It is written again before the
		// programme is opened, so only that fetch is held.
		delay.delete();
		press(Phone.OK);
		Object listScreen = waitForScreen("progListView");
		Files.write(delay.toPath(), "2000".getBytes());
		press(Phone.OK);
		cancelWhenTheReplyIsDue("/prog/1.xml", Phone.field(listScreen, "root"));
	}

	@Test
	public void failedFetchesShowTheNetworkErrorAndFailedIconsKeepTheDefault() throws Exception {
		phone = new Phone();
		// The missing channel page and the two icon URLs moved to /none all make the server answer
		// 404.
		new File(phone.data, "channel/11.xml").delete();
		File epg = new File(phone.data, "epg.xml");
		String xml = new String(Files.readAllBytes(epg.toPath()), "UTF-8");
		Files.write(epg.toPath(), xml.replace("/img/s1.png", "/none/s1.png").replace("/img/c1.png", "/none/c1.png")
				.getBytes("UTF-8"));
		phone.start();
		phone.waitForMain();
		phone.waitFor("the failed icons", 20000, new Phone.Check() {
			public boolean ok() throws Exception {
				return status("/none/s1.png") == 404 && status("/none/c1.png") == 404;
			}
		});
		// Gives the program time to handle the failed icons before the check that the defaults
		// were kept.
		Thread.sleep(1000);
		Object headline = child(list("新闻频道"), 0);
		assertSame(Phone.field(headline, "defaultIcon"), Phone.field(headline, "icon"));
		assertSame(image("default"), Phone.field(child(phone.component("channellist"), 1), "background"));

		press(Phone.OK);
		final Object main = phone.get("EpgMainScreen", "epgMenu");
		phone.waitFor("the network error", 20000, new Phone.Check() {
			public boolean ok() throws Exception {
				Object popup = Phone.field(main, "popup");
				return popup != null && "网络异常，请重试".equals(String.valueOf(Phone.field(popup, "text")).trim());
			}
		});
		phone.shot(new File("target/network-error.png"));
		assertSame(main, phone.current());
		// After the error popup the main screen is still current, and its listener is back in mode
		// 0.
		assertEquals(0, Phone.field(Phone.call(main, "getListener"), "mode"));
		assertEquals(404, status("/channel/11.xml"));
	}

	@Test
	public void pictureItemsWithoutSetsOrInTwoGroupsOpenAndEveryPictureArrives() throws Exception {
		phone = new Phone();
		File prog = new File(phone.data, "prog/1.xml");
		String xml = new String(Files.readAllBytes(prog.toPath()), "UTF-8");
		// Appends two picture items: one with no set, and one with a single set. The tab labels
		// then show 图片 twice.
		Files.write(prog.toPath(), xml.replace("</prog>", "<item><type>pic</type><name>花絮</name><desc>暂无</desc></item>"
				+ "<item><type>pic</type><name>海报</name><desc>节目海报</desc><setcount>1</setcount><set><name>海报一</name>"
				+ "<desc>海报</desc><url>http://img.example/img/c.png</url></set></item></prog>").getBytes("UTF-8"));
		phone.start();
		phone.waitForMain();
		press(Phone.OK);
		waitForScreen("progListView");
		press(Phone.OK);
		Object info = waitForScreen("progInfoView");
		Object tabs = Phone.field(info, "tabContainer");
		assertEquals("[文字, 图片, 视频, 图片]", String.valueOf(Phone.field(tabs, "tabLabels")));
		press(Phone.RIGHT);
		// Index 1 is the first 图片 tab, the one RIGHT moves to from 文字.
		Object stills = ((Vector) Phone.field(tabs, "tabs")).elementAt(1);
		assertSame(stills, Phone.field(tabs, "selectedTab"));
		waitForPicture(stills);
		Object next = child(stills, 1);
		// The second picture also arrives, so its background is the loaded image and no longer the
		// placeholder.
		assertTrue(Phone.field(next, "background") != Phone.field(stills, "placeholderImage"));
		assertSame(Phone.field(next, "background"), Phone.field(next, "currentImage"));
	}

	@Test
	public void reopenedProgrammeListsTakeTheirIconsFromTheCacheAndReleaseTheOldRows() throws Exception {
		phone = new Phone();
		File channel = new File(phone.data, "channel/11.xml");
		String xml = new String(Files.readAllBytes(channel.toPath()), "UTF-8");
		StringBuilder progs = new StringBuilder();
		for (int i = 1; i <= 10; i++) {
			progs.append("<prog><name>节目" + i + "</name><desc>简介" + i + "</desc><islive>0</islive><progpicurl>"
					+ "http://img.example/img/q" + i + ".png</progpicurl><dialyprogurl>http://service.example/prog/1.xml"
					+ "</dialyprogurl><url>rtsp://media.example/clip1.3gp</url></prog>");
		}
		// The programme list is replaced with ten programmes, each with its own icon URL, so the
		// cache check below has ten images to count.
		Files.write(channel.toPath(), xml.replaceAll("(?s)<proglist.*</proglist>",
				"<proglist count=\"10\">" + progs + "</proglist>").getBytes("UTF-8"));
		phone.start();
		phone.waitForMain();
		Vector<?> first = null;
		for (int open = 0; open < 3; open++) {
			press(Phone.OK);
			// A copy of the rows, so that screens built by later opens cannot change this list.
			final Vector<?> rows = new Vector<Object>((Vector<?>) Phone.field(Phone.field(waitForScreen("progListView"),
					"programList"), "children"));
			assertEquals(10, rows.size());
			phone.waitFor("the programme icons", 30000, new Phone.Check() {
				public boolean ok() throws Exception {
					for (Object row : rows) {
						if (Phone.field(row, "icon") == Phone.field(row, "defaultIcon")) {
							return false;
						}
					}
					return true;
				}
			});
			if (first != null) {
				// Every loader still held in TaskRegistry.tasks must no longer list any row from
				// the previous open as a listener.
				for (Object loader : ((java.util.Hashtable<?, ?>) phone.get("TaskRegistry", "tasks")).values()) {
					for (Object row : first) {
						assertTrue(!((Vector<?>) Phone.call(loader, "getListeners")).contains(row));
					}
				}
			}
			first = rows;
			press(Phone.RIGHT_SOFT);
			phone.waitForMain();
		}
		for (int i = 1; i <= 10; i++) {
			// One request per icon across three opens means the second and third opens took every
			// icon from the cache.
			assertEquals(1, phone.requests("/img/q" + i + ".png").size());
		}
	}

	/** Waits until the server holds the reply, cancels, and checks the late reply changes nothing. */
	private void cancelWhenTheReplyIsDue(final String path, Object screen) throws Exception {
		phone.waitFor("the request " + path, 20000, new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.requests(path).size() > 0;
			}
		});
		// While the reply is held, the loading form is current.
		assertSame(phone.get("EpgMainScreen", "loadingForm"), phone.current());
		// The listener is captured before the cancel so its mode can be checked after the late
		// reply.
		Object before = Phone.call(phone.current(), "getListener");
		press(Phone.RIGHT_SOFT);
		phone.waitFor("the late reply", 20000, new Phone.Check() {
			public boolean ok() throws Exception {
				return status(path) == 200;
			}
		});
		// After the late 200 reply, waits long enough for the program to receive it before
		// checking that the screen and mode are unchanged.
		Thread.sleep(1500);
		assertSame(screen, phone.current());
		assertEquals(0, Phone.field(before, "mode"));
	}

	/** A key, then a wait until the program has taken it. */
	private void press(int code) throws Exception {
		phone.key(code);
		phone.waitFor("the key " + code, 10000, new Phone.Check() {
			public boolean ok() throws Exception {
				return ((Vector) phone.get("DisplayCanvas", "pendingEvents")).isEmpty();
			}
		});
		// An empty queue can come just before the program acts on the event, so a short pause
		// follows.
		Thread.sleep(100);
	}

	private int status(String path) {
		List<TestServer.Req> r = phone.requests(path);
		// The status of the latest request, or 0 when the path was never requested.
		return r.isEmpty() ? 0 : r.get(r.size() - 1).status;
	}

	private Object waitForScreen(final String id) throws Exception {
		// Waits for the screen with that id and returns its listener, the object that holds the
		// screen's fields.
		return Phone.call(phone.waitForScreen(id), "getListener");
	}

	private void waitForPicture(final Object pictures) throws Exception {
		phone.waitFor("the picture", 20000, new Phone.Check() {
			public boolean ok() throws Exception {
				Object shown = Phone.field(Phone.field(pictures, "currentItem"), "background");
				return shown != null && shown != Phone.field(pictures, "placeholderImage");
			}
		});
	}

	private Object image(String name) throws Exception {
		return ((java.util.Hashtable) phone.get("UiConstants", "imageCache")).get(name);
	}

	private String title() throws Exception {
		return Phone.caption(phone.component("epgtitle"));
	}

	private Object list(String channel) throws Exception {
		return phone.component("sub_" + channel);
	}

	private static Object child(Object parent, int i) throws Exception {
		return ((Vector) Phone.field(parent, "children")).elementAt(i);
	}

	private static int width(Object item) throws Exception {
		// Reads the width of the item's current image, which the carousel changes for the active
		// item.
		return (Integer) Phone.call(Phone.field(item, "currentImage"), "getWidth");
	}
}
