/*
 * Drives the emulated phone with key presses and reads the program's fields by reflection to check
 * how video downloads are added, listed, paused, resumed, finished and deleted. Helpers build the
 * key sequences (download, menu, openManagerFromLocalFiles) and read the results (state, rows,
 * task). storeTasks writes the download list into the RMS store "dllist" after the main screen is
 * up and before any task is added or the manager is opened, so the program starts from exactly
 * those tasks. Restart tests start with "--rms file" and then create a second Phone on the first
 * one's home, so stored tasks and the partial ".do" files in mediabox carry over.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import teststub.TestServer;

/** Video info and its download; the download manager and the background download. */
public class DownloadTest extends PhoneTest {
	/** DOWN presses in the download manager's option menu (全部删除 is the lowest entry) */
	private static final int DELETE_ALL = 0, START = 1, PAUSE = 2, DELETE = 3, START_ALL = 4, PAUSE_ALL = 5;
	/**
	 * download(ADDED) waits for this popup after a task is accepted.
	 */
	private static final String ADDED = "已添加下载任务！您可以选择选项菜单中的[下载管理]查看";

	/**
	 * Polls phone.popup() for up to 15 s until it equals the whole text exactly, so a message that
	 * differs in any character never matches.
	 */
	private void waitForPopup(final String want) throws Exception {
		phone.waitFor(want, 15000, () -> want.equals(phone.popup()));
	}

	/**
	 * Resolves a name inside the emulated root e/mediabox, which the program reports as its
	 * download folder; box("") is the folder itself, used with mkdirs.
	 */
	private File box(String name) {
		return new File(phone.home, ".microemulator/filesystem/e/mediabox/" + name);
	}

	/**
	 * The reference bytes for every byte-for-byte check. The tests treat this file as 40960 bytes
	 * (40 KB in the progress text).
	 */
	private static byte[] video() throws Exception {
		return Files.readAllBytes(new File("stubs/data/video.3gp").toPath());
	}

	/** The second line of video info: its download state. */
	private static String state(Object info) throws Exception {
		return (String) ((Vector) Phone.field(Phone.field(info, "infoPanel"), "lines")).get(1);
	}

	/** 下载视频, then the message it shows. */
	private void download(String message) throws Exception {
		phone.key(Phone.OK);
		waitForPopup(message);
		// The left soft key closes the popup, so the next call starts again on the video info
		// screen with the same item focused.
		phone.key(Phone.LEFT_SOFT);
	}

	/** Left soft key, DOWN n times from the lowest entry, OK. */
	private void menu(int down) throws Exception {
		phone.key(Phone.LEFT_SOFT);
		// With down = 0 the lowest entry is chosen, because the menu opens there.
		for (int i = 0; i < down; i++) {
			phone.key(Phone.DOWN);
		}
		phone.key(Phone.OK);
	}

	/** 本地文件 on the main screen, then 下载管理 in its option menu. */
	private void openManagerFromLocalFiles() throws Exception {
		// The left soft key followed by two UPs picks 本地文件, the same entry that LocalFilesTest
		// reaches with option(2).
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.UP);
		phone.key(Phone.UP);
		phone.key(Phone.OK);
		// The browser object is created when the menu entry is used, so the check first waits for
		// displayManager to exist and only then compares its mainForm with the current screen.
		phone.waitFor("the file browser", 15000, () -> phone.get("EpgMainScreen", "displayManager") != null
				&& phone.current() == Phone.field(phone.get("EpgMainScreen", "displayManager"), "mainForm"));
		// Picks 下载管理 from the browser's own option menu.
		menu(2);
		phone.waitForScreen("explorer");
	}

	/** The download manager's rows: name, state and progress, icon. */
	private List<String> rows() throws Exception {
		// Reads the manager page from the current screen's listener and its row vector from
		// list.children.
		Object page = Phone.field(phone.current(), "listener");
		List<String> r = new ArrayList<String>();
		for (Object row : (Vector) Phone.field(Phone.field(page, "list"), "children")) {
			char[] line = (char[]) Phone.field(row, "chars");
			String icon = "";
			for (String s : new String[] { "loadingIcon", "waitingIcon", "pausedIcon", "failedIcon" }) {
				// Icons are compared by identity with the page's own icon fields, so each row gets
				// the name of the field it shares, or no suffix.
				if (Phone.field(row, "icon") == Phone.field(page, s)) {
					icon = " " + s;
				}
			}
			// Builds text such as "clip1.3gp 已暂停. . . 25.0% pausedIcon". When chars is null, trim
			// removes the trailing space and only the caption remains, as in "[下载列表为空]".
			r.add((Phone.caption(row) + (line == null ? "" : " " + new String(line))).trim() + icon);
		}
		// Sorted so the comparison does not depend on display order; callers of waitForRows must
		// list rows in sorted order.
		Collections.sort(r);
		return r;
	}

	private void waitForRows(final String... want) throws Exception {
		// The whole list must be equal, so an extra or missing row keeps the wait going until it
		// times out.
		phone.waitFor(Arrays.toString(want), 15000, () -> Arrays.asList(want).equals(rows()));
	}

	private Object task(int i) throws Exception {
		// The tests that use this have a single task, so index 0 is that task.
		return ((Vector) phone.get("DownloadManager", "tasks")).get(i);
	}

	/**
	 * Puts paused tasks {url, actionPath, size}, numbered from 1, into the RMS store "dllist", as the
	 * program keeps them.
	 * With "--rms file" every run in this JVM shares the store folder of the first run's home, so the
	 * store of an earlier test is deleted first.
	 */
	private static void storeTasks(String[]... tasks) throws Exception {
		try {
			RecordStore.deleteRecordStore("dllist");
		} catch (RecordStoreNotFoundException e) {
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// Record layout: an int count, then for each task an int byte length followed by the
		// task's bytes. Each task is written to its own buffer first so that its size can be
		// written before it.
		out.writeInt(tasks.length);
		for (int i = 0; i < tasks.length; i++) {
			ByteArrayOutputStream task = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(task);
			// The id is 1 + i, so the first task gets 1. Status byte 3 is the value with which
			// these tasks load as paused; the rows then show 已暂停 and pausedIcon.
			d.writeLong(1 + i);
			d.writeByte(3);
			// The size is written before the two UTF strings, so the array order {url, actionPath,
			// size} differs from the write order. A task of 4000 bytes with a 1000-byte ".do" file
			// lists as 25.0%.
			d.writeLong(Long.parseLong(tasks[i][2]));
			d.writeUTF(tasks[i][0]);
			d.writeUTF(tasks[i][1]);
			// Every task ends with the literal string "null" as its last UTF field.
			d.writeUTF("null");
			out.writeInt(task.size());
			out.write(task.toByteArray());
		}
		// Reopened with create = true after the delete, and the whole list goes into one record.
		// Calling storeTasks() with no arguments stores a count of 0, which empties the list.
		RecordStore rs = RecordStore.openRecordStore("dllist", true);
		rs.addRecord(bos.toByteArray(), 0, bos.size());
		rs.closeRecordStore();
	}

	@Test
	public void videoInfoShowsTheVideoAndItsDownloadUpToTheEnd() throws Exception {
		phone = new Phone();
		Files.write(new File(phone.data, "videopause.txt").toPath(), "300".getBytes());
		File prog = new File(phone.data, "prog/1.xml");
		String xml = new String(Files.readAllBytes(prog.toPath()), "UTF-8");
		// A query is appended to the clip URL. The request log later still finds exactly one
		// request under the path "/video/clip1.3gp", so the query does not change the path used
		// for matching.
		Files.write(prog.toPath(), xml.replace("video/clip1.3gp<", "video/clip1.3gp?from=/guide<").getBytes("UTF-8"));
		phone.start();
		phone.waitForMain();
		final Object info = phone.openVideoInfo(0);
		assertEquals("第1集", Phone.caption(Phone.field(info, "titleBar")));
		assertEquals("下载状态： [ 未下载 ]", state(info));
		assertTrue(((Vector) Phone.field(Phone.field(info, "infoPanel"), "lines")).contains("第一集视频"));
		// Two DOWNs from the info screen focus 下载视频.
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		waitForPopup(ADDED);
		// A KB count above zero against the 40 KB total proves progress was shown while the
		// download was still running.
		phone.waitFor("the progress", 15000, () -> state(info).matches("正在下载:[1-9]\\d* / 40 KB"));
		phone.shot(new File("target/downloading.png"));
		phone.waitFor("the end", 30000, () -> "下载状态： [ 已下载 ]".equals(state(info)));
		assertEquals("马上播放", Phone.caption(Phone.field(info, "playButton")));
		assertArrayEquals(video(), Files.readAllBytes(box("clip1.3gp").toPath()));
		// Partial data lives in a ".do" file, which must not remain once the finished clip1.3gp
		// exists.
		assertFalse(box("clip1.3gp.do").exists());
		List<TestServer.Req> got = phone.requests("/video/clip1.3gp");
		assertEquals(1, got.size());
		// A fresh download sends no Range header.
		assertEquals(null, got.get(0).range);
	}

	@Test
	public void addingADownloadedListedOr33rdTaskIsRefused() throws Exception {
		phone = new Phone();
		// With the server's video removed, tasks that start cannot finish, so every added task
		// stays in the list.
		assertTrue(new File(phone.data, "video.3gp").delete());
		box("").mkdirs();
		Files.write(box("clip1.3gp").toPath(), video());
		phone.start("--rms", "file");
		phone.waitForMain();
		// The 30 stored tasks plus the two episodes added below make 32, the limit named in the
		// refusal message. The third add is therefore refused.
		String[][] tasks = new String[30][];
		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = new String[] { "http://media.example/video/t" + i + ".3gp", "null", "0" };
		}
		storeTasks(tasks);
		Object info = phone.openVideoInfo(0);
		assertEquals("下载状态： [ 已下载 ]", state(info));
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		// The same key press gets three different answers, depending on state. With clip1.3gp
		// present it is refused as already downloaded. After the file is deleted, the task is
		// added. A repeat add is then refused as already listed.
		download("该视频已下载，您可以选择[马上观看]欣赏视频，或者进入[本地文件]管理视频。");
		assertTrue(box("clip1.3gp").delete());
		download(ADDED);
		download("该任务已在下载列表中。");
		// Back in programme info, DOWN and OK open the next video, whose play tips popup appears
		// first. The right soft key then lands on its video info screen.
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("progInfoView");
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		waitForPopup(TestServer.PLAY_TIPS);
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("videoInfoView");
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		download(ADDED);
		download("无法添加任务！下载列表最多只能有 32 个任务");
		assertEquals(32, ((Vector) phone.get("DownloadManager", "tasks")).size());
		menu(1);
		phone.waitForScreen("explorer");
		// Pauses every task before the stop. After the restart on the same home, the count checks
		// that all 32 tasks were loaded back from the file store.
		menu(PAUSE_ALL);
		Phone first = phone;
		first.stop();
		phone = null;
		phone = new Phone(first.home).start("--rms", "file");
		phone.waitForMain();
		openManagerFromLocalFiles();
		assertEquals(32, ((Vector) phone.get("DownloadManager", "tasks")).size());
	}

	@Test
	public void withoutADownloadFolderNoTaskIsAdded() throws Exception {
		phone = new Phone();
		// File.delete only removes an empty folder, so this succeeds only because the emulated
		// root e starts empty. Without it, the download folder cannot be created.
		assertTrue(new File(phone.home, ".microemulator/filesystem/e").delete());
		phone.start();
		phone.waitForMain();
		phone.openVideoInfo(0);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		download("无法创建默认的下载文件保存目录，请通过选项菜单中的[本地文件]再通过选项菜单选择[更改下载目录]功能，进行手动设置");
		// The refused add must leave no task behind.
		assertEquals(0, ((Vector) phone.get("DownloadManager", "tasks")).size());
	}

	@Test
	public void aPausedDownloadResumesWithRangeAfterARestart() throws Exception {
		Phone first = new Phone();
		phone = first;
		Files.write(new File(phone.data, "videopause.txt").toPath(), "500".getBytes());
		phone.start("--rms", "file");
		phone.waitForMain();
		// Stores an empty list, so tasks left by earlier tests in the shared store do not appear.
		storeTasks();
		phone.openVideoInfo(0);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		download(ADDED);
		// Waits for status 1 with at least 4096 bytes downloaded, so the pause below leaves a
		// non-empty partial file.
		phone.waitFor("the download", 15000, () -> Byte.valueOf((byte) 1).equals(Phone.field(task(0), "status"))
				&& (Long) Phone.field(task(0), "downloadedBytes") >= 4096);
		menu(1);
		phone.waitForScreen("explorer");
		List<String> rows = rows();
		assertEquals(1, rows.size());
		// The percentage has one decimal and is between 1 and 99, so the task is mid-way.
		assertTrue(rows.get(0), rows.get(0).matches("clip1\\.3gp 下载中\\. \\. \\. [1-9]\\d?\\.\\d% loadingIcon"));
		menu(PAUSE);
		rows = rows();
		assertTrue(rows.get(0), rows.get(0).matches("clip1\\.3gp 已暂停\\. \\. \\. [1-9]\\d?\\.\\d% pausedIcon"));
		phone.shot(new File("target/paused.png"));
		Thread.sleep(1000);
		first.stop();
		phone = null;

		// The length of the ".do" file is read after the stop, and that length is what the resume
		// must request from.
		long partial = new File(first.home, ".microemulator/filesystem/e/mediabox/clip1.3gp.do").length();
		assertTrue("" + partial, partial > 0 && partial < 40960);
		phone = new Phone(first.home).start("--rms", "file");
		phone.waitForMain();
		openManagerFromLocalFiles();
		// Integer arithmetic in tenths of a percent. For example, partial 10240 gives 10240 * 1000
		// / 40960 = 250, which is written as "25.0%".
		long tenths = partial * 1000 / 40960;
		waitForRows("clip1.3gp 已暂停. . . " + tenths / 10 + "." + tenths % 10 + "% pausedIcon");
		menu(START);
		phone.waitFor("the whole file", 20000, () -> box("clip1.3gp").length() == 40960 && !box("clip1.3gp.do").exists());
		assertArrayEquals(video(), Files.readAllBytes(box("clip1.3gp").toPath()));
		TestServer.Req resumed = phone.requests("/video/clip1.3gp").get(0);
		// The resumed request asks for the bytes from the partial length onward, and the server
		// answers 206 (partial content).
		assertEquals("bytes=" + partial + "-", resumed.range);
		assertEquals(206, resumed.status);
		// A finished task leaves the list, which then shows only its empty-list row.
		waitForRows("[下载列表为空]");
	}

	@Test
	public void afterATaskFailsTheNextOneGetsTheWholeFileFromAServerThatIgnoresRange() throws Exception {
		phone = new Phone();
		((HttpServer) Phone.field(phone.server, "server")).createContext("/video/", ex -> {
			byte[] v = Files.readAllBytes(new File(phone.data, "video.3gp").toPath());
			ex.sendResponseHeaders(200, v.length);
			ex.getResponseBody().write(v);
			ex.close();
		});
		box("").mkdirs();
		// A 10000-byte partial file for x. The final file must still equal the video, so the whole
		// body from a 200 answer must not be appended to the partial data.
		Files.write(box("x.3gp.do").toPath(), Arrays.copyOf(video(), 10000));
		phone.start("--rms", "file");
		phone.waitForMain();
		// loaded by id, 2 before 1: the task whose file is gone (404) runs first
		storeTasks(new String[] { "http://media.example/video/x.3gp", "file:///e/mediabox/x.3gp.do", "40960" },
				new String[] { "http://media.example/gone/a.3gp", "null", "40960" });
		openManagerFromLocalFiles();
		menu(START_ALL);
		phone.waitFor("the file", 30000, () -> box("x.3gp").exists());
		assertArrayEquals(video(), Files.readAllBytes(box("x.3gp").toPath()));
	}

	@Test
	public void aCompleteFileIsFinishedWhenTheServerAnswers416() throws Exception {
		phone = new Phone();
		File video = new File(phone.data, "video.3gp");
		// With the video gone, the first request fails. The wait below only needs one logged
		// request.
		assertTrue(video.delete());
		phone.start();
		phone.waitForMain();
		final Object info = phone.openVideoInfo(0);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		download(ADDED);
		phone.waitFor("a refused try", 15000, () -> phone.requests("/video/clip1.3gp").size() > 0);
		// The ".do" file now holds the complete video. The next try therefore asks for
		// "bytes=40960-", which is past the end, and the server's 416 answer must finish the file
		// rather than fail it.
		Files.write(box("clip1.3gp.do").toPath(), video());
		Files.write(video.toPath(), video());
		phone.waitFor("the end", 15000, () -> "下载状态： [ 已下载 ]".equals(state(info)));
		assertArrayEquals(video(), Files.readAllBytes(box("clip1.3gp").toPath()));
		assertFalse(box("clip1.3gp.do").exists());
		List<TestServer.Req> got = phone.requests("/video/clip1.3gp");
		assertEquals("bytes=40960-", got.get(got.size() - 1).range);
		assertEquals(416, got.get(got.size() - 1).status);
	}

	@Test
	public void theAllCommandsActAndDeleteAsksThenRemovesTasksWithTheirFiles() throws Exception {
		phone = new Phone();
		// Without the server's video, started tasks cannot finish, so both tasks stay until they
		// are deleted.
		assertTrue(new File(phone.data, "video.3gp").delete());
		box("").mkdirs();
		// 1000 and 2000 of the stored 4000 bytes give the 25.0% and 50.0% rows.
		Files.write(box("a.3gp.do").toPath(), new byte[1000]);
		Files.write(box("b.3gp.do").toPath(), new byte[2000]);
		phone.start("--rms", "file");
		phone.waitForMain();
		storeTasks(new String[] { "http://media.example/video/a.3gp", "file:///e/mediabox/a.3gp.do", "4000" },
				new String[] { "http://media.example/video/b.3gp", "file:///e/mediabox/b.3gp.do", "4000" });
		openManagerFromLocalFiles();
		waitForRows("a.3gp 已暂停. . . 25.0% pausedIcon", "b.3gp 已暂停. . . 50.0% pausedIcon");
		menu(START_ALL);
		for (String row : rows()) {
			// After START_ALL, either task may be running while the other waits, so each row may
			// match either form.
			assertTrue(row, row.matches(".\\.3gp (等待中\\. \\. \\. .*waitingIcon|下载中\\. \\. \\. .*loadingIcon)"));
		}
		menu(PAUSE_ALL);
		waitForRows("a.3gp 已暂停. . . 25.0% pausedIcon", "b.3gp 已暂停. . . 50.0% pausedIcon");
		// The focused row is the one DELETE acts on. Its caption decides which file must go and
		// which must stay.
		String name = Phone.caption(Phone.field(Phone.field(Phone.field(phone.current(), "listener"), "list"), "activeChild"));
		String other = name.equals("a.3gp") ? "b.3gp" : "a.3gp";
		menu(DELETE);
		waitForPopup("删除下载任务 " + name + " ！ 是否继续？");
		// The left soft key confirms the delete.
		phone.key(Phone.LEFT_SOFT);
		waitForRows(other + (other.equals("a.3gp") ? " 已暂停. . . 25.0%" : " 已暂停. . . 50.0%") + " pausedIcon");
		assertFalse(box(name + ".do").exists());
		assertTrue(box(other + ".do").exists());
		menu(DELETE_ALL);
		waitForPopup("删除所有下载任务！ 是否继续？");
		phone.key(Phone.LEFT_SOFT);
		waitForRows("[下载列表为空]");
		assertFalse(box(other + ".do").exists());
	}
}
