/*
 * Drives the file browser opened from the main option menu, where the roots appear as tabs. It
 * checks listing, opening files and folders, deleting folders, and changing the download folder.
 * phone() builds a fixed tree under e/ before start. items(), tabs() and dialog() read the
 * browser's state by reflection, and expect() polls them, because state changes arrive after the
 * keys. option(n) counts UP presses from the lowest entry, so the same count always names the same
 * entry.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Local files, from the main option menu. */
public class LocalFilesTest extends PhoneTest {
	/**
	 * Set by phone() to the emulated root e, which every test then inspects or extends.
	 */
	private File e;

	/** A phone whose root e/ holds the download folder with a video, and docs/ with a file and a folder. */
	private Phone phone() throws Exception {
		phone = new Phone();
		e = new File(phone.home, ".microemulator/filesystem/e");
		new File(e, "docs/sub").mkdirs();
		new File(e, "mediabox").mkdirs();
		// Empty files: only their names matter to the listings.
		new FileOutputStream(new File(e, "docs/a.txt")).close();
		new FileOutputStream(new File(e, "docs/sub/b.txt")).close();
		Files.copy(new File("stubs/data/video.3gp").toPath(), new File(e, "mediabox/clip.3gp").toPath());
		return phone;
	}

	private Object browser() throws Exception {
		return phone.get("EpgMainScreen", "displayManager");
	}

	private Object form() throws Exception {
		return Phone.field(browser(), "mainForm");
	}

	private Object navigator() throws Exception {
		return Phone.field(browser(), "navigator");
	}

	private List<?> tabs() throws Exception {
		return (Vector) Phone.field(navigator(), "tabLabels");
	}

	/** The captions of the shown list, the focused one marked with '*'. */
	private List<String> items() throws Exception {
		Object form = form();
		// When the tab navigator has focus, the list is inside its selected tab; otherwise the
		// focused child is the panel itself.
		Object panel = Phone.field(form, "activeChild") == navigator() ? Phone.field(navigator(), "selectedTab")
				: Phone.field(form, "activeChild");
		Object list = Phone.field(panel, "activeChild");
		List<String> r = new ArrayList<String>();
		for (Object o : (Vector) Phone.field(list, "children")) {
			r.add(Phone.caption(o) + (o == Phone.field(list, "activeChild") ? "*" : ""));
		}
		return r;
	}

	/** The message of the open dialog, or null. */
	private String dialog() throws Exception {
		Object popup = Phone.field(form(), "popup");
		// The popup text is trimmed before it is compared.
		return popup == null ? null : ((String) Phone.field(popup, "text")).trim();
	}

	private interface Value {
		Object get() throws Exception;
	}

	/** Waits until the value is the wanted one (keys are handled on the MIDlet's own thread). */
	private static void expect(Object want, Value value) throws Exception {
		// Polls every 100 ms for up to 10 s. The final assertEquals then reports the last value
		// seen if it never matched.
		long end = System.currentTimeMillis() + 10000;
		while (!want.equals(value.get()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(want, value.get());
	}

	private void tabs(String... want) throws Exception {
		expect(Arrays.asList(want), this::tabs);
	}

	private void items(String... want) throws Exception {
		expect(Arrays.asList(want), this::items);
	}

	private void dialog(String want) throws Exception {
		expect(want, this::dialog);
	}

	/** Left soft key, UP n times from the lowest entry, OK. */
	private void option(int up) throws Exception {
		phone.key(Phone.LEFT_SOFT);
		for (int i = 0; i < up; i++) {
			phone.key(Phone.UP);
		}
		phone.key(Phone.OK);
	}

	/**
	 * The screen shown, read from DisplayCanvas's field: Phone.current() calls Method.invoke, whose
	 * accessor generated after 15 calls cannot load in the MIDlet class loader.
	 */
	private void openBrowser() throws Exception {
		option(2);
		phone.waitFor("the file browser", 10000, () -> browser() != null && phone.current() == form());
	}

	private void waitForScreen(Object screen) throws Exception {
		phone.waitFor("a screen", 10000, () -> phone.current() == screen);
	}

	@Test
	public void browsesTheRootsAsTabsOpensFoldersAndVideos() throws Exception {
		phone().start();
		phone.waitForMain();
		Object main = phone.current();
		openBrowser();
		phone.shot(new File("target/browser.png"));
		// The 已下载 tab for the download folder comes before the root e, and it opens focused on the
		// video.
		tabs("已下载", "e");
		items("clip.3gp*");
		phone.key(Phone.RIGHT);
		phone.key(Phone.DOWN);
		items("mediabox", "docs*");
		phone.key(Phone.OK);
		// Opening a folder replaces the tabs with that folder's name; the right soft key goes back
		// to the roots.
		tabs("docs");
		items("sub*", "a.txt");
		phone.key(Phone.RIGHT_SOFT);
		tabs("已下载", "e");
		items("mediabox", "docs*");
		phone.key(Phone.LEFT);
		phone.key(Phone.OK);
		// OK on the video in the 已下载 tab hands it to a ProgramPlayer, whose root panel becomes the
		// current screen.
		expect("ProgramPlayer", () -> phone.get("TaskDispatcher", "listener").getClass().getName());
		waitForScreen(Phone.field(phone.get("TaskDispatcher", "listener"), "rootPanel"));
		phone.key(Phone.RIGHT_SOFT);
		waitForScreen(form());
		// option(0) opens the help and option(3) opens the transfer dialog; each is left with the
		// right soft key.
		option(0);
		phone.waitFor("the help", 10000, () -> phone.current().getClass().getName().equals("MessageScreen"));
		phone.key(Phone.RIGHT_SOFT);
		waitForScreen(form());
		option(3);
		waitForScreen(Phone.field(phone.get("FileBrowserScreen", "transferDialog"), "screen"));
		phone.key(Phone.RIGHT_SOFT);
		waitForScreen(form());
		phone.key(Phone.RIGHT_SOFT);
		waitForScreen(main);
	}

	@Test
	public void deleteAsksFirstTakesTheWholeFolderAndAMissingDownloadFolderIsReported() throws Exception {
		phone().start();
		phone.waitForMain();
		openBrowser();
		phone.key(Phone.RIGHT);
		// option(4) deletes the focused folder, here mediabox in tab e. The right soft key cancels
		// the question.
		option(4);
		dialog("将会删除文件夹 mediabox 及其所有文件和子文件夹！是否继续？");
		phone.key(Phone.RIGHT_SOFT);
		expect(true, () -> dialog() == null);
		option(1);
		dialog("下载文件当前保存位置: /e/mediabox/");
		phone.key(Phone.LEFT_SOFT);
		expect(true, () -> dialog() == null);
		// The wait gives a cancelled delete time to run, if it were going to, before the file is
		// checked.
		Thread.sleep(1000);
		assertTrue("a cancelled delete must not run later", new File(e, "mediabox/clip.3gp").exists());
		option(4);
		phone.key(Phone.LEFT_SOFT);
		// Confirming removes mediabox. The 已下载 tab disappears with it, leaving only e, with docs
		// focused.
		phone.waitFor("the folder to go", 10000, () -> !new File(e, "mediabox").exists());
		phone.waitFor("the soft keys again", 10000, () -> Phone.field(form(), "rightCommand") != null);
		tabs("e");
		items("docs*");
		phone.key(Phone.RIGHT_SOFT);
		openBrowser();
		// Reopening the browser reports that the download folder cannot be created.
		dialog("无法创建默认的下载文件保存目录，请按 [选项] 进入 [更改下载目录] 进行手动设置");
		phone.shot(new File("target/missing.png"));
	}

	@Test
	public void aDeleteThatDropsTheDownloadTabShowsTheTabsFromTheFirst() throws Exception {
		phone();
		// f and g beside e make four root tabs; at is e's index among them.
		new File(e, "../f").mkdirs();
		new File(e, "../g").mkdirs();
		phone.start();
		phone.waitForMain();
		openBrowser();
		int at = tabs().indexOf("e");
		// to the last of the four tabs, so the first shown is the second, then back to e
		for (int i = 0; i < 3; i++) {
			phone.key(Phone.RIGHT);
		}
		for (int i = 3; i > at; i--) {
			phone.key(Phone.LEFT);
		}
		// After scrolling right to the fourth tab, the strip starts at the second tab; this holds
		// while e is active.
		assertEquals(1, Phone.field(navigator(), "firstVisible"));
		option(4);
		dialog("将会删除文件夹 mediabox 及其所有文件和子文件夹！是否继续？");
		phone.key(Phone.LEFT_SOFT);
		phone.waitFor("the soft keys again", 10000, () -> !new File(e, "mediabox").exists()
				&& Phone.field(form(), "rightCommand") != null);
		assertEquals(3, tabs().size());
		// With one tab fewer, the strip starts from the first tab again.
		assertEquals(0, Phone.field(navigator(), "firstVisible"));
	}

	@Test
	public void aNewDownloadFolderIsSavedAndKeptAfterARestart() throws Exception {
		phone().start("--rms", "file");
		phone.waitForMain();
		openBrowser();
		phone.key(Phone.RIGHT);
		phone.key(Phone.DOWN);
		// option(2) starts choosing a new download folder. The root e is picked, then docs is
		// opened, and option(1) takes it and returns to the roots.
		option(2);
		items("e*");
		phone.key(Phone.OK);
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		tabs("docs");
		items("sub*");
		option(1);
		tabs("已下载", "e");
		items("mediabox", "docs*");
		// DownloadManager and FileUtils both hold the new folder.
		assertEquals("file:///e/docs/", phone.get("DownloadManager", "saveDir"));
		assertEquals("file:///e/docs/", phone.get("FileUtils", "savePath"));
		phone.stop();
		phone = new Phone(phone.home).start("--rms", "file");
		phone.waitForMain();
		openBrowser();
		// After the restart the 已下载 tab lists a.txt from docs, and DownloadManager still holds the
		// saved folder.
		items("a.txt*");
		assertEquals("file:///e/docs/", phone.get("DownloadManager", "saveDir"));
		option(1);
		dialog("下载文件当前保存位置: /e/docs/");
	}
}
