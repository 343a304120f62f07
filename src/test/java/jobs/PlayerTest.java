/*
 * Plays videos through the program's player screen and checks the media locator, the player state,
 * volume, full screen, pause and close. Tests reach the player screen through
 * TaskDispatcher.listener and the media engine's player through ProgramPlayer.player, reading both
 * by reflection and driving them with Phone's key presses. Some tests edit the copied EPG or
 * programme XML, or put a video under the phone's filesystem root, before start so the program
 * sees the change. waitForPlaying requires both the player screen and its playing status text.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import teststub.TestServer;

/** The player, from a programme row of the main screen, from video info and from local files. */
public class PlayerTest extends PhoneTest {
	/**
	 * The player state values these tests expect, matching MMAPI Player.CLOSED and Player.STARTED.
	 */
	private static final int CLOSED = 0, STARTED = 400;

	private Object player() throws Exception {
		return phone.get("TaskDispatcher", "listener");
	}

	private String status() throws Exception {
		return Phone.caption(Phone.field(player(), "statusText"));
	}

	private String focus() throws Exception {
		// The id of the rootPanel's active child, which is the focused control.
		return (String) Phone.field(Phone.field(Phone.field(player(), "rootPanel"), "activeChild"), "id");
	}

	/** The media engine's player (the stand-in). */
	private Object media() throws Exception {
		// Null when no player is open; tests use this to check that closing released the player.
		return phone.get("ProgramPlayer", "player");
	}

	private void waitForPlaying() throws Exception {
		phone.waitForScreen("playerView");
		phone.waitFor("playing", 15000, () -> "媒体播放中 . . .".equals(status()));
	}

	private void waitForStatus(final String want) throws Exception {
		phone.waitFor(want, 10000, () -> want.equals(status()));
	}

	@Test
	public void aProgrammeRowPlaysAfterTheTipWithAllItsControls() throws Exception {
		phone = new Phone();
		File epg = new File(phone.data, "epg.xml");
		String guide = new String(Files.readAllBytes(epg.toPath()), "UTF-8");
		Files.write(epg.toPath(), guide.replace("rtsp://media.example/clip1", "http://media.example/clip1")
				.replace("<name>精彩片段一</name>", "<name>精彩片段一：城市夜景与山间清晨的延时摄影合集</name>").getBytes("UTF-8"));
		phone.start();
		phone.waitForMain();
		phone.key(Phone.RIGHT);
		phone.key(Phone.OK);
		// RIGHT then OK picks a programme row, and the unpaid server's play tip appears; its right
		// key starts playing.
		phone.waitFor("the play tip", 10000, () -> TestServer.PLAY_TIPS.equals(phone.popup()));
		phone.key(Phone.RIGHT_SOFT);
		waitForPlaying();
		phone.shot(new File("target/player.png"));
		Object media = media();
		assertEquals("rtsp://media.example/clip1.3gp", Phone.field(media, "locator"));
		assertEquals(STARTED, Phone.field(media, "state"));
		assertEquals("精彩片段一：城市夜景与山间清晨的延时摄", Phone.caption(Phone.field(player(), "titleLabel")));
		// Focus starts on full screen, and each OK toggles fullScreen.
		assertEquals("fullScreenItem", focus());
		phone.key(Phone.OK);
		assertEquals(true, Phone.field(player(), "fullScreen"));
		phone.key(Phone.OK);
		assertEquals(false, Phone.field(player(), "fullScreen"));
		// RIGHT then OK mutes the sound, setting level 0 and moving focus to soundOnItem; OK again
		// restores the level to 100.
		phone.key(Phone.RIGHT);
		phone.key(Phone.OK);
		assertEquals("soundOffItem", focus());
		assertEquals(0, Phone.field(media, "level"));
		phone.key(Phone.OK);
		assertEquals("soundOnItem", focus());
		assertEquals(100, Phone.field(media, "level"));
		phone.key(Phone.RIGHT);
		// On the volume control, DOWN takes the level from 100 to 84 and UP takes it to 98. The
		// volume bar only catches up later, hence the wait.
		phone.key(Phone.DOWN);
		assertEquals(84, Phone.field(media, "level"));
		phone.key(Phone.UP);
		assertEquals(98, Phone.field(media, "level"));
		phone.waitFor("the volume bar", 5000, () -> Integer.valueOf(98).equals(
				Phone.field(Phone.field(player(), "volumeBar"), "volume")));
		phone.waitFor("the running time", 15000,
				() -> !"00:00".equals(Phone.caption(Phone.field(player(), "timeTip"))));
		// Closing returns to epgMenu, leaves the media player CLOSED and clears
		// ProgramPlayer.player.
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("epgMenu");
		assertEquals(CLOSED, Phone.field(media, "state"));
		assertNull(media());
	}

	@Test
	public void theTipsLeftKeyOpensTheOrder() throws Exception {
		phone = new Phone().start();
		phone.waitForMain();
		phone.key(Phone.RIGHT);
		phone.key(Phone.OK);
		phone.waitFor("the play tip", 10000, () -> TestServer.PLAY_TIPS.equals(phone.popup()));
		// The tip's left key opens the order screen after exactly one listservice request, and no
		// media player is created.
		phone.key(Phone.LEFT_SOFT);
		phone.waitForScreen("orderView");
		assertEquals(1, phone.requests("/spi/listservice.do").size());
		assertNull(media());
	}

	@Test
	public void videoInfoPlaysOnlineThenTheDownloadedFileAndTellsWhenTheFileIsGone() throws Exception {
		phone = new Phone();
		// a download URL not ending in .3gp: the download lands as clip1.jpg.3gp
		File prog = new File(phone.data, "prog/1.xml");
		String xml = new String(Files.readAllBytes(prog.toPath()), "UTF-8");
		Files.write(prog.toPath(), xml.replace("video/clip1.3gp<", "video/clip1.jpg<").getBytes("UTF-8"));
		phone.start();
		phone.waitForMain();
		// From video info for row 0, DOWN then OK plays the rtsp stream, because no local file
		// exists yet.
		phone.openVideoInfo(0);
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		waitForPlaying();
		assertEquals("rtsp://media.example/clip1.3gp", Phone.field(media(), "locator"));
		// While playing, focus is on stop. OK pauses, with status 播放暂停 ... and focus on play, and
		// OK again resumes.
		assertEquals("stopItem", focus());
		phone.key(Phone.OK);
		waitForStatus("播放暂停 ...");
		assertEquals("playItem", focus());
		phone.key(Phone.OK);
		waitForPlaying();
		assertEquals("stopItem", focus());
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("videoInfoView");

		File file = new File(phone.home, ".microemulator/filesystem/e/mediabox/clip1.jpg.3gp");
		Files.copy(new File(phone.data, "video.3gp").toPath(), file.toPath());
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("progInfoView");
		phone.key(Phone.OK);
		phone.waitFor("the play tip", 10000, () -> TestServer.PLAY_TIPS.equals(phone.popup()));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("videoInfoView");
		phone.key(Phone.DOWN);
		phone.key(Phone.OK);
		waitForPlaying();
		assertEquals("file:///e/mediabox/clip1.jpg.3gp", Phone.field(media(), "locator"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("videoInfoView");

		// With the file deleted, OK still opens the player screen, but it shows a message naming
		// the file's path and creates no media player.
		assertTrue(file.delete());
		phone.key(Phone.OK);
		phone.waitForScreen("playerView");
		phone.waitFor("the message", 10000, () -> "视频已下载。请到e/mediabox/clip1.jpg.3gp选择观看节目!".equals(phone.popup()));
		assertNull(media());
	}

	@Test
	public void aPaidUserPlaysWithoutTheTipAndAVideoInLocalFilesPlays() throws Exception {
		// A PaidServer answers every user as paid, so OK on the row plays at once and the main
		// menu gets no popup.
		phone = new Phone(Files.createTempDirectory("mehome").toFile(), true);
		File dir = new File(phone.home, ".microemulator/filesystem/e/mediabox");
		dir.mkdirs();
		Files.copy(new File(phone.data, "video.3gp").toPath(), new File(dir, "clip.3gp").toPath());
		phone.start();
		phone.waitForMain();
		phone.key(Phone.RIGHT);
		phone.key(Phone.OK);
		waitForPlaying();
		assertNull(Phone.field(phone.get("EpgMainScreen", "epgMenu"), "popup"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitForScreen("epgMenu");

		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.UP);
		phone.key(Phone.UP);
		phone.key(Phone.OK);
		phone.waitFor("the file browser", 10000, () -> phone.get("EpgMainScreen", "displayManager") != null
				&& phone.current() == Phone.field(phone.get("EpgMainScreen", "displayManager"), "mainForm"));
		Object browser = phone.current();
		assertNull(phone.popup());
		phone.key(Phone.OK);
		waitForPlaying();
		assertEquals("file:///e/mediabox/clip.3gp", Phone.field(media(), "locator"));
		phone.key(Phone.RIGHT_SOFT);
		phone.waitFor("the file browser", 10000, () -> phone.current() == browser);
		assertNull(media());
	}

	@Test
	public void theRightKeyCancelsTheOrderLoadingTheTipsLeftKeyStarted() throws Exception {
		phone = new Phone().start();
		phone.waitForMain();
		phone.key(Phone.RIGHT);
		phone.key(Phone.OK);
		phone.waitFor("the play tip", 10000, () -> TestServer.PLAY_TIPS.equals(phone.popup()));
		Object main = phone.get("EpgMainScreen", "epgMenu");
		// The test server takes no request while its lock is held, so the service list stays loading.
		synchronized (phone.server) {
			phone.key(Phone.LEFT_SOFT);
			phone.waitFor("the service list task", 10000,
					() -> Integer.valueOf(5).equals(phone.get("TaskDispatcher", "currentTask")));
			// The right soft key cancels while the listservice reply is still held, so the main
			// menu stays current with menuScreen mode 0.
			phone.key(Phone.RIGHT_SOFT);
			assertSame(main, phone.current());
			assertEquals(0, Phone.field(phone.get("WonHot", "menuScreen"), "mode"));
		}
		// Once the lock is released the server answers 200. The one-second sleep lets the late
		// reply arrive, and the checks show it opened nothing over the main menu.
		phone.waitFor("the late reply", 10000, () -> phone.requests("/spi/listservice.do").size() == 1
				&& phone.requests("/spi/listservice.do").get(0).status == 200);
		Thread.sleep(1000);
		assertSame(main, phone.current());
		assertNull(phone.popup());
	}
}
