/*
 * Builds and drives a video player screen for on-demand (playType 0) and live (playType 1)
 * programs using the MIDP media API. The constructor copies UI templates from ComponentRegistry
 * into a title, a video area, a status bar and a five-slot control bar. play or resume shows that
 * screen and calls connect, which starts a FetchThread. startPlayer creates, realizes, prefetches
 * and starts the Player and sizes the video window. Key releases and playerUpdate events then move
 * focus, change volume, toggle full screen, pause or close the player. The static player,
 * videoControl, interactive, lock and playing fields are shared state, so at most one Player is
 * held across instances.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * ProgramPlayer是视频点播的多媒体播放器。
 * 播放连接通过FetchThread异步建立。
 */
public class ProgramPlayer implements StateListener, DataCollection, PlayerListener {

	/**
	 * Static, so a new start closes the previous Player: startPlayer calls stopPlayer before
	 * creating another one. getPlayer returns it.
	 */
	private static Player player = null;

	private String url; // 播放地址

	/**
	 * Public. onPlay neither resumes nor reconnects while it is true, and stopPlayer resets it.
	 */
	public boolean paused = false;

	/**
	 * Public. startPlayer checks it again before each stage, so setting it during start-up skips
	 * the remaining stages. playerUpdate ignores every event while it is true, and connect clears
	 * it.
	 */
	public boolean broken = false;

	/**
	 * On stop, on-demand (0) pauses and keeps the Player. Live (1) closes it, and the next play
	 * reconnects.
	 */
	private int playType = 0; // 0 点播 1 直播

	/**
	 * Last level read back from the VolumeControl and mirrored into volumeBar.
	 */
	private static int volumeLevel = 0;

	private boolean fullScreen;

	/**
	 * Fetched after prefetch in startPlayer. setFullScreen only clears the overlay while this or
	 * player is null.
	 */
	private static VideoControl videoControl;
	/**
	 * Rectangle of the windowed video area, computed at the end of the constructor.
	 */
	private int areaX;
	private int areaY;
	private int areaWidth;
	private int areaHeight;
	Panel rootPanel;
	ScrollingLabel titleLabel;
	Panel bgPanel;
	Panel controlBar;
	MenuItem exitItem;
	Panel footerPanel;
	String statusMessage = "";
	Panel updatePanel; // 播放信息栏Panel

	TextPanel statusText; // 播放状态

	Panel playItem; // 播放按钮

	Panel stopItem;

	Panel fullScreenItem;

	Panel soundOnItem;

	Panel soundOffItem;

	TextPanel timeTip; // 时间表

	/**
	 * Besides being the first caption, this text sets the width of timeTip.
	 */
	String timeString = "00:00";

	VolumeBar volumeBar; // 音量条

	/**
	 * Tells which of the two sound icons stands for the current state. Navigation uses it to pick
	 * which icon to show and focus.
	 */
	boolean soundOn = true;

	/**
	 * Set by play, resume and a successful start, and cleared by stopPlayer. onPlay uses it to
	 * choose between restarting the existing Player and reconnecting.
	 */
	boolean prepared = false;

	/**
	 * Static. Decides whether focus lands on stop or play, and whether FIRE on the full-screen
	 * button has any effect.
	 */
	public static boolean playing = false;

	/**
	 * Screen shown again when the exit key leaves the player.
	 */
	StateListener listener;

	/**
	 * videoW/videoH are the windowed video size and scaledW/scaledH the full-screen size, both at
	 * a 176:144 ratio.
	 */
	private int videoW;
	private int videoH;
	private int scaledW;
	private int scaledH;

	/**
	 * False while play, resume and startPlayer run. stopPlayer refuses to act while it is false,
	 * so the exit key is ignored until startPlayer's finally block, or the null-url branch, sets
	 * it back to true.
	 */
	private static boolean interactive = true;

	private PlayerClock clock;

	/**
	 * stopPlayer clears it for its whole run and restores it in finally. startPlayer returns false
	 * at once while it is false, so a start cannot begin in the middle of a stop.
	 */
	private static boolean lock = true;

	/**
	 * Level saved by setMuted(true). setMuted(false) restores it only when it is above 0.
	 */
	int savedVolume;

	/**
	 * One empty Alert, reused on each switch to full screen.
	 */
	Alert alert = new Alert("");

	/**
	 * ProgramPlayer的构造函数，定义播放器界面组件。
	 */
	public ProgramPlayer() {
		DisplayCanvas.setDirtyRegions(null);
		DisplayCanvas.activePlayer = this;
		Panel musicPlayer = (Panel) ComponentRegistry.getComponent("musicPlayer");

		rootPanel = new Panel();
		rootPanel.setId("playerView");
		// Each widget is a fresh instance filled from a ComponentRegistry template by copyStateTo,
		// and the returned object is the one kept.
		rootPanel = (Panel) musicPlayer.copyStateTo(rootPanel);
		rootPanel.setFillColor(0XFFFFFF);
		rootPanel.setDrawBorder(false);

		// 背景区，用于播放前/播放停止画面
		Panel background = (Panel) ComponentRegistry.getComponent("playerBG");
		bgPanel = new Panel();
		bgPanel = (Panel) background.copyStateTo(bgPanel);
		bgPanel.setId("playerBG");
		bgPanel.setVisible(true);

		controlBar = new Panel();
		Panel control = (Panel) ComponentRegistry.getComponent("playerControl");
		control.valid = false;
		controlBar = (Panel) control.copyStateTo(controlBar);
		controlBar.setBackgroundImage("bot_line");
		controlBar.setAlign(1);

		Panel footer = (Panel) ComponentRegistry.getComponent("foot");
		MenuItem exit = (MenuItem) ComponentRegistry.getComponent("exit");
		ScrollingLabel title = (ScrollingLabel) ComponentRegistry.getComponent("title");
		titleLabel = new ScrollingLabel();
		titleLabel.marquee = false;
		titleLabel = (ScrollingLabel) title.copyStateTo(titleLabel);
		titleLabel.setBackgroundImage("bot_line");
		titleLabel.setAlign(1);
		titleLabel.addChild(EpgMainScreen.logoForm);
		footerPanel = new Panel();
		footerPanel = (Panel) footer.copyStateTo(footerPanel);
		footerPanel.setBackgroundImage("bot_line");
		footerPanel.setAlign(1);
		footerPanel.setDrawBorder(true);

		rootPanel.addChild(titleLabel);
		rootPanel.addChild(bgPanel);
		rootPanel.addChild(footerPanel);

		exitItem = new MenuItem();
		exitItem = (MenuItem) exit.copyStateTo(exitItem);
		exitItem.setVisible(true);
		exitItem.setSide(1);
		exitItem.setCaption("返  回");
		rootPanel.setRightCommand(exitItem);

		updatePanel = new Panel();
		updatePanel = (Panel) ((Panel) ComponentRegistry.getComponent("updateState")).copyStateTo(updatePanel);

		updatePanel.setDrawBorder(true);

		statusText = new TextPanel();
		statusText.setLeft(updatePanel.getLeft() + 3);
		statusText.setTop(updatePanel.getTop() + 3);
		statusText.setWidth(updatePanel.getWidth());
		statusText.setHeight(updatePanel.getHeight() - 3);
		statusText.setTextColor(0xFFFFFF);
		statusText.setCaption("  ");

		updatePanel.addChild(statusText);
		rootPanel.addChild(updatePanel);

		rootPanel.addChild(controlBar);

		controlBar.valid = false;

		// The bar is split into five equal slots after 5 px padding on each side. For example, a
		// width of 240 gives itemWidth (240-10)/5 = 46, and the first slot starts at left+5. Each
		// control is centred in its slot: left = offset + (46 - w)/2, and top is centred
		// vertically using >>1 as a halving.
		int width = controlBar.getWidth();
		int itemWidth = (width - 5 - 5) / 5;
		int offset = controlBar.getLeft() + 5;

		// Play and stop share the first slot. Only one of them is visible at a time, and stop
		// starts hidden.
		playItem = new Panel();
		playItem.setId("playItem");
		playItem.setShowFrame(true);
		Image img = (Image) UiConstants.imageCache.get("player_play");
		if (img != null) {
			playItem.setBackground(img);
			playItem.setWidth(img.getWidth());
			playItem.setHeight(img.getHeight());
			playItem.setLeft(offset + ((itemWidth - img.getWidth()) / 2));
			playItem.setTop(controlBar.getTop()
					+ ((controlBar.getHeight() - playItem.getHeight()) >> 1));
		}

		stopItem = new Panel();
		stopItem.setId("stopItem");
		stopItem.setShowFrame(true);
		Image img_stop = (Image) UiConstants.imageCache.get("player_stop");
		if (img_stop != null) {
			stopItem.setBackground(img_stop);
			stopItem.setWidth(img_stop.getWidth());
			stopItem.setHeight(img_stop.getHeight());
			stopItem.setLeft(offset + ((itemWidth - img_stop.getWidth()) / 2));
			stopItem.setTop(controlBar.getTop()
					+ ((controlBar.getHeight() - stopItem.getHeight()) >> 1));
			stopItem.setVisible(false);
		}

		offset += itemWidth;
		// Second slot: the full-screen button.
		fullScreenItem = new Panel();
		fullScreenItem.setId("fullScreenItem");
		fullScreenItem.setShowFrame(true);
		Image img_fs = (Image) UiConstants.imageCache.get("player_screen");
		if (img_fs != null) {
			fullScreenItem.setBackground(img_fs);
			fullScreenItem.setWidth(img_fs.getWidth());
			fullScreenItem.setHeight(img_fs.getHeight());
			fullScreenItem.setLeft(offset
					+ ((itemWidth - img_fs.getWidth()) / 2));
			fullScreenItem
					.setTop(controlBar.getTop()
							+ ((controlBar.getHeight() - fullScreenItem
									.getHeight()) >> 1));
			fullScreenItem.setVisible(true);
		}

		offset += itemWidth;
		// Third slot: the time text, sized to fit "00:00" in the small font.
		timeTip = new TextPanel();
		timeTip.setId("timeTips");
		timeTip.valid = false;
		timeTip.setCaption(timeString);
		timeTip.setWidth(UiConstants.smallFont.stringWidth(timeString));
		timeTip.setHeight(UiConstants.smallFont.getHeight());
		timeTip.setTextColor(0xFFFFFF);
		timeTip.setLeft(offset + ((itemWidth - timeTip.getWidth()) / 2));
		timeTip.setTop(controlBar.getTop()
				+ ((controlBar.getHeight() - timeTip.getHeight()) >> 1));

		offset += itemWidth;
		// Fourth slot: the sound-on and sound-off icons, which share a position. Sound-off starts
		// hidden.
		soundOnItem = new Panel();
		soundOnItem.setId("soundOnItem");
		soundOnItem.setShowFrame(true);
		Image img_vol = (Image) UiConstants.imageCache.get("music_volume");
		if (img_vol != null) {
			soundOnItem.setBackground(img_vol);
			soundOnItem.setWidth(img_vol.getWidth());
			soundOnItem.setHeight(img_vol.getHeight());
			soundOnItem.setLeft(offset + ((itemWidth - img_vol.getWidth()) / 2));
			soundOnItem.setTop(controlBar.getTop()
					+ ((controlBar.getHeight() - soundOnItem.getHeight()) >> 1));

			soundOffItem = new Panel();
			soundOffItem.setId("soundOffItem");
			soundOffItem.setShowFrame(true);
		}
		Image img_vol1 = (Image) UiConstants.imageCache.get("music_volume1");
		if (img_vol1 != null) {
			soundOffItem.setBackground(img_vol1);
			soundOffItem.setWidth(img_vol1.getWidth());
			soundOffItem.setHeight(img_vol1.getHeight());

			soundOffItem.setLeft(offset
					+ ((itemWidth - img_vol1.getWidth()) / 2));
			soundOffItem.setTop(controlBar.getTop()
					+ ((controlBar.getHeight() - soundOffItem.getHeight()) >> 1));
			soundOffItem.setVisible(false);
		}

		// 音频
		offset += itemWidth;
		// Fifth slot: the volume bar, whose id "soundProgress" is what handleNavigation compares
		// against.
		volumeBar = new VolumeBar();
		volumeBar.setId("soundProgress");
		volumeBar.setFillColor(0XEDA721);
		volumeBar.setLeft(offset + ((itemWidth - volumeBar.getWidth()) / 2));
		volumeBar.setTop(controlBar.getTop()
				+ ((controlBar.getHeight() - volumeBar.getHeight()) >> 1));

		// The controls are children of rootPanel itself, placed over controlBar's area by the
		// coordinates computed above.
		rootPanel.addChild(playItem);
		rootPanel.addChild(stopItem);
		rootPanel.addChild(fullScreenItem);
		rootPanel.addChild(timeTip);

		rootPanel.addChild(soundOnItem);
		rootPanel.addChild(soundOffItem);

		rootPanel.addChild(volumeBar);

		rootPanel.setListener(this);
		rootPanel.setActiveChild(playItem);

		playItem.setSelected(true);

		// 取得播放窗口的位置和尺寸
		areaX = titleLabel.getLeft();
		areaWidth = titleLabel.getWidth();
		areaHeight = updatePanel.getTop() - titleLabel.getHeight();
		areaY = titleLabel.getTop() + titleLabel.getHeight();
		if (!titleLabel.isVisible()) { // 隐藏了顶部区域
			areaY = 0;
			areaHeight = updatePanel.getTop();
		}

	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 设置播放类型
	 * 
	 * @param playType
	 *            0 点播 1 直播
	 */
	public void setPlayType(int playType) {
		this.playType = playType;
	}

	/**
	 * Shows and schedules rootPanel, makes this the TaskDispatcher listener and pushes it as the
	 * current screen, then connects when a url is set. It expects setUrl or setProgram to have run
	 * first.
	 */
	public void play() {
		interactive = false;

		if (rootPanel != null) {
			rootPanel.setLeft(0);
			rootPanel.setMarginLeft(240);
			rootPanel.setMarginTop(0);
			rootPanel.show();
			TaskScheduler.schedule(rootPanel);
			TaskDispatcher.listener = this;
			
			DisplayCanvas.pushScreen(rootPanel);
			prepared = true;
			rootPanel.setVisible(true);
			DisplayCanvas.previousScreen = null;
			DisplayCanvas.setOverlay(null);
			DisplayCanvas.pushScreen(rootPanel);

			if (url != null) {
				connect();
			} else {
				// no start runs, so the exit key must work
				interactive = true;
				setStatusText("媒体播放错误（" + "url=null" + "）");
			}
		}		
	}
	
	/**
	 * Same as play, but without repositioning, showing or scheduling rootPanel, and it flushes
	 * dirty regions before connecting. showScreen calls it.
	 */
	public void resume(){
		interactive = false;
		
		if(rootPanel != null){
			TaskDispatcher.listener = this;
			DisplayCanvas.pushScreen(rootPanel);
			prepared = true;
			rootPanel.setVisible(true);
			DisplayCanvas.previousScreen = null;
			DisplayCanvas.setOverlay(null);
			DisplayCanvas.pushScreen(rootPanel);			
			DisplayCanvas.flushDirtyRegions();
			
			if(url != null){
				connect();
			}
			else{
				// no start runs, so the exit key must work
				interactive = true;
				setStatusText("媒体播放错误（" + "url=null" + "）");
			}			
		}
	}

	/**
	 * 设置要播放的节目
	 */
	public void setProgram(ProgramInfo program) {
		// progUrl is preferred. hlUrl is used when progUrl is null or blank after trim(), for
		// example "  ".
		url = program.progUrl;

		if ((url == null) || (url.trim().length() < 1)) {
			url = program.hlUrl;
		}

		playType = program.isLive;

		if (program.programName != null) {
			titleLabel.setTextFitted(program.programName, true);
		}

		// Also resets the buttons to the idle state: play shown, stop hidden, sound-on shown.
		titleLabel.marquee = false;
		DisplayCanvas.previousScreen = null;
		playItem.setVisible(true);
		stopItem.setVisible(false);
	
			soundOnItem.setVisible(true);
			soundOffItem.setVisible(false);
	}

	/**
	 * 连接
	 */
	private void connect() {
		// Stops DownloadManager before connecting. The exit key starts it again when saveDir is
		// set.
		DownloadManager.stop();
		setStatusText("正在连接服务器，请稍候…");
		broken = false;

		// Any exception while creating or starting the thread is only printed, and the status
		// keeps the connecting message.
		try {
			FetchThread fetchThread = new FetchThread(this);
			fetchThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 创建并启动播放器
	 * 
	 * @return boolean
	 */
	public boolean startPlayer() {
		if (!lock) {
			return false;
		}

		EpgMainScreen.dismissLoading(this, rootPanel);

		DisplayCanvas.setOverlay(null);
		DisplayCanvas.previousScreen = null;

		interactive = false;
		
		rootPanel.setActiveChild(controlBar);

		playItem.setSelected(false);

		boolean ret = false;

		if (null == url) {
			setStatusText("url=null");
		}

		try {
			// stopPlayer does nothing while interactive is false, so the flag is raised briefly to
			// let it close the old Player.
			if (player != null) {
				interactive = true;
				stopPlayer(null);
				interactive = false;
			}

			setStatusText("正在连接服务器，请稍候…");
			// Drops queued UI events that arrived before this start.
			DisplayCanvas.pendingEvents.removeAllElements();

			if (!broken) {
				DisplayCanvas.logDebug("准备生成player");
				DisplayCanvas.logDebug("播放地址url=" + url);

				player = Manager.createPlayer(url);
				player.addPlayerListener(this);

				DisplayCanvas.logDebug("player生成成功");
			}

			DisplayCanvas.logDebug("to realize...");

			if (!broken) {
				DisplayCanvas.logDebug("to realize2...");
				player.realize();

				DisplayCanvas.logDebug("Player.realize() ok");
			}

			DisplayCanvas.logDebug("to prefetch...");

			if (!broken) {
				player.prefetch();

				DisplayCanvas.logDebug("prefetch ok");
			}

			if (!broken) {				
				// The VideoControl is fetched before start(), but its display mode is set up after
				// start().
				videoControl = null;
				videoControl = (VideoControl) player.getControl("VideoControl");
				if (!broken) {
					DisplayCanvas.logDebug("to start...");
					player.start();
					DisplayCanvas.logDebug("has start...");
				}

				if (null != videoControl) {
					videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
							WonHot.mainScreen);
					
					// 按176x144的比例计算播放窗口尺寸，高度不超过播放区域
					int w1 = 176;
					int h1 = 144;

					DisplayCanvas.logDebug("v width = " + w1);
					DisplayCanvas.logDebug("v height = " + h1);

					scaledW = rootPanel.getWidth();
					scaledH = (scaledW * h1) / w1;
					videoW = areaWidth;
					videoH = (videoW * h1) / w1;

					if (videoH > areaHeight) {
						videoH = areaHeight;
						videoW = (videoH * w1) / h1;
					}				
					setFullScreen(false);
				}
			}

			if (!broken) {
				DisplayCanvas.logDebug("isBreak=" + broken);
				playing = true;
				prepared = true;

				// Called for its side effect of syncing volumeBar and the sound icons with the
				// device level.
				getVolumeControl();

				DisplayCanvas.logDebug("iType=" + playType);

				// On-demand focuses the stop button. Live keeps the play button visible with the
				// "player_play_2" image and focuses full screen instead.
				if (0 == playType) {
					// 取消原来的activeChild的选择状态
					rootPanel.getActiveChild().setSelected(false);
					// 显示停止按钮
					playItem
							.setBackground((Image) UiConstants.imageCache
									.get("player_play"));
					playItem.setSelected(false);
					playItem.setVisible(false);
					stopItem.setVisible(true);
					stopItem.setSelected(true);
					rootPanel.setActiveChild(stopItem);
				} else {
					// 取消原来的activeChild的选择状态
					rootPanel.getActiveChild().setSelected(false);

					playItem
							.setBackground((Image) UiConstants.imageCache
									.get("player_play_2"));
					playItem.setSelected(false);
					playItem.setVisible(true);
					stopItem.setVisible(false);
					fullScreenItem.setSelected(true);
					rootPanel.setActiveChild(fullScreenItem);
				}
			}

			if ((broken == true) && (player != null)) {
				rootPanel.setActiveChild(playItem);
				playItem.setSelected(true);
			}

			ret = true;
			DisplayCanvas.logDebug("ret=" + ret);
		} catch (MediaException e) {
			DisplayCanvas.logDebug("err1:" + e.toString());
			ret = false;

			stopPlayer("媒体异常");
			return ret;
		} catch (IOException e) {
			ret = false;
			DisplayCanvas.logDebug("err2:" + e.toString());
			stopPlayer("读取数据失败");
			// 本地文件播放失败时提示文件所在位置
			if (url.startsWith("file")) {
				int k = url.indexOf("file:///");
				String fileUrl = null;
				if (k != -1) {
					fileUrl = url.substring(k + 8);
				}
				if (fileUrl == null) {
					fileUrl = url;
				}
				String m = "视频已下载。请到" + fileUrl + "选择观看节目!";

				EpgMainScreen.showMessage(rootPanel, m, "确  认", null, 0L);
			}
			return ret;
		} catch (Exception e) {
			ret = false;
			DisplayCanvas.logDebug("err3:" + e.toString());
			stopPlayer("播放媒体失败");
			return false;
		} finally {
			interactive = true;
			DisplayCanvas.flushDirtyRegions();
		}

		return ret;
	}

	/**
	 * startClockOf is the only caller shown. stopClock ends the clock by setting active to false
	 * and dropping the reference.
	 */
	private void startClock() {
		clock = new PlayerClock(this);
		clock.setOn(true);
		TaskScheduler.schedule(clock);
	}

	private void stopClock() {
		if (clock != null) {
			clock.active = false;
			clock = null;
		}
	}

	// 播放
	public void onPlay() {
		// Live always closes any Player and reconnects. On-demand restarts a prepared, unpaused
		// Player, which in MMAPI continues from where stop() left it. Anything unprepared
		// reconnects.
		if (playType == 1) {
			if (player != null) {
				stopPlayer(null);
			}

			connect();
		} else if ((null != player) && (prepared == true) && !paused) {
			try {
				player.start();
				DisplayCanvas.fillBackground(0x0);
				// 恢复至播放窗口
				setFullScreen(false);
				playing = true;
				rootPanel.getActiveChild().setSelected(false);
				playItem.setVisible(false);
				stopItem.setSelected(true);
				stopItem.setVisible(true);
				rootPanel.setActiveChild(stopItem);
			} catch (Exception e) {
				DisplayCanvas.logDebug("ex:" + e);
			}
		} else if (!paused && !prepared) {
			connect();
		}
	}

	/**
	 * Acts only when the Player is STARTED. On-demand stop() keeps prepared true so onPlay can
	 * resume, while live closes the Player through stopPlayer.
	 */
	public void onStop() {
		if ((null != player) && (prepared == true)) {
			try {
				if (player.getState() == Player.STARTED) {
					if (0 == playType) {
						player.stop();
						setStatusText("播放暂停 ...");
						if (fullScreen) {
							// 若处于全屏状态，则将状态恢复至常态
							setFullScreen(false);
						}
						playing = false;

						rootPanel.getActiveChild().setSelected(false);
						stopItem.setVisible(false);
						playItem.setVisible(true);

						playItem.setSelected(true);
						playItem.setBackground((Image) UiConstants.imageCache
								.get("player_play"));

						rootPanel.setActiveChild(playItem);
					} else if (1 == playType) {
						stopPlayer("播放停止 ...");
					}
				}
			} catch (Exception e) {
				setStatusText(e.getMessage());
			}
		}
	}

	/**
	 * Returns false without doing anything while interactive is false. Otherwise it closes the
	 * Player, clears playing, paused and prepared, leaves full screen and focuses play. It returns
	 * true even when a step throws. The finally block restores lock and stops the clock.
	 */
	private boolean stopPlayer(String info) {
		if (!interactive) {
			return false;
		}

		lock = false;
		stopItem.setVisible(false);

		try {
			if (player != null) {
				player.close();
				player = null;
			}

			if (info != null) {
				setStatusText(info);
			}

			playing = false;
			paused = false;
			prepared = false;

			if (fullScreen) {
				// 若处于全屏状态，则将状态恢复至常态
				setFullScreen(false);
			}

			rootPanel.getActiveChild().setSelected(false);
			playItem.setSelected(true);
			playItem.setBackground((Image) UiConstants.imageCache
					.get("player_play"));
			rootPanel.setActiveChild(playItem);
			playItem.setVisible(true);

			DisplayCanvas.setDirtyRegions(null);

			rootPanel.setVisible(true);
		} catch (Exception e) {
			setStatusText(info + " in cP");
			return true;
		} finally {
			lock = true;
			stopClock();
		}

		return true;
	}

	/**
	 * 静音或恢复音量
	 * 
	 * @param mute
	 */
	public void setMuted(boolean mute) {
		// Muting saves the current level, sets it to 0 and focuses sound-off. Without a
		// VolumeControl, meaning the Player is not STARTED, it only re-focuses sound-on.
		if (mute) {
			VolumeControl vc = getVolumeControl();

			if (null != vc) {
				savedVolume = vc.getLevel();
				vc.setLevel(0);

				soundOnItem.setSelected(false);
			
					soundOnItem.setVisible(false);
					soundOffItem.setVisible(true);

					soundOffItem.setSelected(true);
					rootPanel.setActiveChild(soundOffItem);

				soundOn = false;
			} else {
				soundOnItem.setSelected(true);
				soundOnItem.setVisible(true);

				rootPanel.setActiveChild(soundOnItem);
			}
		} else {
			// Unmuting needs a saved level above 0. Otherwise sound-off stays shown and focused.
			if (savedVolume > 0) {
				VolumeControl vc = getVolumeControl();

				if (null != vc) {
					vc.setLevel(savedVolume);

					soundOffItem.setSelected(false);
		
						soundOffItem.setVisible(false);
						soundOnItem.setVisible(true);

						soundOnItem.setSelected(true);
						rootPanel.setActiveChild(soundOnItem);

					soundOn = true;
				}
			} else {
					soundOffItem.setVisible(true);

					soundOffItem.setSelected(true);

				rootPanel.setActiveChild(soundOffItem);
			}
		}
	}

	/**
	 * 将音量对齐到14的整数倍，范围0至98
	 * 
	 * @param level
	 * @return int
	 */
	private int snapVolume(int level) {
		// Floors to a multiple of 14, then clamps to 0..98 (7 steps). For example, 50 gives 42, 13
		// gives 0, -14 gives 0 and 112 gives 98.
		int leverIndex = level / 14;
		leverIndex = leverIndex * 14;

		if (leverIndex < 14) {
			leverIndex = 0;
		} else {
			if (leverIndex > 98) {
				leverIndex = 98;
			}
		}

		return leverIndex;
	}

	/**
	 * @param decrease
	 *            true 减小音量，false 增大音量
	 */
	public void adjustVolume(boolean decrease) {
		VolumeControl vc = getVolumeControl();

		if (null != vc) {
			// One step is 14, and the result is then snapped. For example, 50 up gives 64, then
			// 56, and 50 down gives 36, then 28. The level is read back from the control after
			// setting it.
			int level = vc.getLevel();

			if (decrease) {
				level -= 14;
			} else {
				level += 14;
			}

			level = snapVolume(level);
			vc.setLevel(level);
			volumeLevel = vc.getLevel();
			volumeBar.setVolume(volumeLevel);

			if (volumeLevel > 0) {
				soundOnItem.setVisible(true);
				soundOffItem.setVisible(false);
				soundOn = true;
			} else {
				soundOffItem.setVisible(true);
				soundOnItem.setVisible(false);
				soundOn = false;
			}
		}
	}

	/**
	 * @param keyCode
	 *            6、-60 减小音量；1、-61 增大音量
	 */
	private void handleVolumeKey(int keyCode) {
		// Canvas.DOWN and Canvas.UP are the game-action constants 6 and 1.
		if ((keyCode == Canvas.DOWN) || (keyCode == -60)) {
			adjustVolume(true);
		} else if ((keyCode == Canvas.UP) || (keyCode == -61)) {
			adjustVolume(false);
		}
	}

	/**
	 * 音量控制
	 * 
	 * @return
	 */
	private VolumeControl getVolumeControl() {
		VolumeControl vc = null;

		try {
			// Returns null unless a Player exists and is STARTED. When a control is found, it also
			// refreshes volumeBar and picks the sound icon from the level (0 means the off icon).
			if ((player != null) && (player.getState() == Player.STARTED)) {
				vc = (VolumeControl) player.getControl("VolumeControl");

				if (vc != null) {
					volumeLevel = vc.getLevel();
					volumeBar.setVolume(volumeLevel);

					if (volumeLevel > 0) {
						soundOnItem.setVisible(true);
						soundOffItem.setVisible(false);
						soundOn = true;
					} else {
						soundOffItem.setVisible(true);
						soundOnItem.setVisible(false);
						soundOn = false;
					}
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return vc;
	}

	/**
	 * @param fullScreen
	 */
	public void setFullScreen(boolean fullScreen) {
		// The overlay and previous screen are cleared even when there is no video to move.
		DisplayCanvas.setOverlay(null);
		DisplayCanvas.previousScreen = null;

		if ((videoControl != null) && (player != null)) {
			try {
				this.fullScreen = fullScreen;

				if (fullScreen == true) {
					rootPanel.setVisible(false);

					DisplayCanvas.setDirtyRegions(null);
					DisplayCanvas.fillBackground(0x0);
					// The scaled video is centred on the 240x320 screen.
					videoControl.setDisplaySize(scaledW, scaledH);
					videoControl.setDisplayLocation((240 - scaledW) / 2,
							(320 - scaledH) / 2);
					// Full screen hides the panel, briefly shows an empty Alert with a 10 ms
					// timeout, and then puts mainScreen back in full-screen mode.
					alert.setString("");
					alert.setTimeout(10);
					WonHot.setScreen(alert);
					WonHot.mainScreen.setFullScreenMode(true);
					WonHot.setScreen(WonHot.mainScreen);
				} else {
					videoControl.setDisplaySize(videoW, videoH);
					// The video is centred in the area rectangle. For example, area (0, 30, 240,
					// 220) with a 240x196 video gives location (0, 42).
					videoControl.setDisplayLocation(areaX
							+ ((areaWidth - videoW) / 2), areaY
							+ ((areaHeight - videoH) / 2));
					rootPanel.setVisible(true);
					// bgPanel is shown for one forced repaint plus a 100 ms sleep on the calling
					// thread, then hidden again.
					bgPanel.setVisible(true);
					
					WonHot.mainScreen.serviceRepaints();
					Thread.sleep(100);

					bgPanel.setVisible(false);

					// Dirty regions are limited to two strips: from 3 px below updatePanel's top
					// to the bottom of the 240x320 screen, and the top strip one pixel shorter
					// than the title. The video area is left out.
					Vector v = new Vector();
					v.addElement(new int[] { 0, updatePanel.getTop() + 3, 240,
							320 - updatePanel.getTop() - 3 });
					v.addElement(new int[] { 0, 0, 240,
							titleLabel.getHeight() - 1 });

					DisplayCanvas.setDirtyRegions(v);
				}

				videoControl.setVisible(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 在控制栏按钮间切换焦点
	 * 
	 * @param keyCode
	 *            2 或 5
	 */
	public void handleNavigation(int keyCode) {
		// Focus cycles play/stop, full screen, sound icon, volume bar, and wraps at both ends.
		// During live playback the play/stop slot is skipped, so full screen and the volume bar
		// become neighbours. The current child is unselected before the target is chosen.
		String activeID = rootPanel.getActiveChild().getId();
		rootPanel.getActiveChild().setSelected(false);

		if (keyCode == Canvas.LEFT) {
			if (activeID.equals("playItem") || activeID.equals("stopItem")) {
				volumeBar.setSelected(true);
				rootPanel.setActiveChild(volumeBar);
			} else if (activeID.equals("fullScreenItem")) {
				if (playing) {
					if (playType == 1) {
						volumeBar.setSelected(true);
						rootPanel.setActiveChild(volumeBar);
					} else {
						stopItem.setSelected(true);
						rootPanel.setActiveChild(stopItem);
					}
				} else {
					playItem.setSelected(true);
					rootPanel.setActiveChild(playItem);
				}
			} else if (activeID.equals("soundOnItem")
					|| activeID.equals("soundOffItem")) {
				fullScreenItem.setSelected(true);

				rootPanel.setActiveChild(fullScreenItem);
			} else if (activeID.equals("soundProgress")) {
				if (soundOn) {
					soundOffItem.setVisible(false);
					soundOnItem.setVisible(true);

					soundOnItem.setSelected(true);
					rootPanel.setActiveChild(soundOnItem);
				} else {
					soundOnItem.setVisible(false);
					soundOffItem.setVisible(true);

					soundOffItem.setSelected(true);
					rootPanel.setActiveChild(soundOffItem);
				}
			}
		} else if (keyCode == Canvas.RIGHT) {
			if (activeID.equals("playItem") || activeID.equals("stopItem")) {
				fullScreenItem.setSelected(true);
				rootPanel.setActiveChild(fullScreenItem);
			} else if (activeID.equals("fullScreenItem")) {
				if (soundOn) {
					soundOffItem.setVisible(false);
					soundOnItem.setVisible(true);

					soundOnItem.setSelected(true);
					rootPanel.setActiveChild(soundOnItem);
				} else {
					soundOnItem.setVisible(false);
					soundOffItem.setVisible(true);

					soundOffItem.setSelected(true);
					rootPanel.setActiveChild(soundOffItem);
				}
			} else if (activeID.equals("soundOnItem")
					|| activeID.equals("soundOffItem")) {
				volumeBar.setSelected(true);
				rootPanel.setActiveChild(volumeBar);
			} else if (activeID.equals("soundProgress")) {
				if (playing) {
					if (playType == 1) {
						fullScreenItem.setSelected(true);
						rootPanel.setActiveChild(fullScreenItem);
					} else {
						stopItem.setSelected(true);
						rootPanel.setActiveChild(stopItem);
					}
				} else {
					playItem.setSelected(true);
					rootPanel.setActiveChild(playItem);
				}
			}
		}
	}

	/**
	 * 按键事件处理
	 */
	public void onKeyReleased(UiEvent e) {
		if (e == null)
			return;

		// The -60 and -61 keys change volume from anywhere. UP and DOWN do so only in full screen
		// or while the volume bar has focus.
		if (e.getKeyCode() == -61) {
			handleVolumeKey(e.getKeyCode());
			return;
		} else if (e.getKeyCode() == -60) {
			handleVolumeKey(e.getKeyCode());
			return;
		} else if ((e.getKeyCode() == Canvas.LEFT)
				|| (e.getKeyCode() == Canvas.RIGHT)) {
			handleNavigation(e.getKeyCode());
		} else if ((e.getKeyCode() == Canvas.DOWN)
				|| (e.getKeyCode() == Canvas.UP)) {
			if (fullScreen
					|| rootPanel.getActiveChild().getId().equals(
							volumeBar.getId())) {
				handleVolumeKey(e.getKeyCode());
			}
		} else if (e.getKeyCode() == Canvas.FIRE) {
			// In full screen, FIRE only returns to the window and focuses the full-screen button.
			// Otherwise it acts on the focused button.
			if (fullScreen) {
				setFullScreen(false);
				rootPanel.getActiveChild().setSelected(false);
				fullScreenItem.setSelected(true);
				rootPanel.setActiveChild(fullScreenItem);
			} else {
				if (rootPanel.getActiveChild().getId().equals(playItem.getId())) {
					if (!playing) {
						onPlay();
					}
				} else if (rootPanel.getActiveChild().getId().equals(
						stopItem.getId())) {
					if (playing) {
						onStop();
					}
				} else if (rootPanel.getActiveChild().getId().equals(
						fullScreenItem.getId())) {
					if (playing) {
						setFullScreen(true);
					}
				} else if (rootPanel.getActiveChild().getId().equals(
						soundOnItem.getId())) {
					setMuted(true);
				} else if (rootPanel.getActiveChild().getId().equals(
						soundOffItem.getId())) {
					setMuted(false);
				}
			}
		} else if (e.getKeyCode() == -7) {
			// 退出播放器
			if (!stopPlayer(null)) {
				return;
			}

			if (listener != null) {
				listener.showScreen();
			}

			// only a download manager that was set up (it has a folder) is started again
			if (DownloadManager.saveDir != null)
				DownloadManager.start();
			// Clears the player registration set by the constructor and restores the scheduler's
			// idle delay.
			DisplayCanvas.activePlayer = null;
			TaskScheduler.delay = TaskScheduler.idleDelay;
		} else if (e.getKeyCode() == -6) {
			// Closes rootPanel's popup only when one exists and is visible.
			if ((rootPanel.popup != null) && rootPanel.popup.isVisible()) {
				rootPanel.popup.onExit();
			}
		}
	}

	public void onKeyPressed(UiEvent e) {
	}

	/**
	 * 返回播放器界面（StateListener），重新显示并连接
	 */
	public void showScreen() {
		// Coming back to the player reconnects through resume. The old Player was closed on exit.
		resume();
	}

	/**
	 * DataCollection members with no behaviour here. getItems returns null.
	 */
	public Object[] getItems() {
		return null;
	}

	public void addItem(Object o) {
	}

	public void addLabel(String string) {
	}

	/**
	 * 设置播放状态文字
	 */
	public void setStatusText(String string) {
		// Keeps the text in statusMessage and shows it in the status bar.
		statusMessage = string;
		statusText.setCaption(statusMessage);
	}

	/**
	 * @param aPlayer
	 * @param event
	 * @param eventData
	 */
	public void playerUpdate(Player aPlayer, String event, Object eventData) {
		DisplayCanvas.logDebug("......string:" + event);

		// Every event is dropped while broken is set.
		if (broken) {
			return;
		}

		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			stopPlayer("播放结束 ...");
			// Full screen is cleared and dirty regions are reset so the whole screen repaints
			// after the end of media.
			fullScreen = false;
			DisplayCanvas.setDirtyRegions(null);
			WonHot.mainScreen.refresh();
		} else if (PlayerListener.STARTED.equals(event)) {
			setStatusText("媒体播放中 . . .");
			try {
				// Holds this callback for 3 s before refreshing the screen.
				Thread.sleep(3000);
				WonHot.mainScreen.refresh();
			} catch (InterruptedException e) {
			}
		} else if (PlayerListener.BUFFERING_STARTED.equals(event)) {
			setStatusText("数据缓冲中，请等待 . . .");
		} else if (PlayerListener.BUFFERING_STOPPED.equals(event)) {
			setStatusText("媒体播放中 . . .");
		} else if (PlayerListener.ERROR.equals(event)) {
			stopPlayer("播放出错 . . .");
			DisplayCanvas.setDirtyRegions(null);
		} else if (PlayerListener.CLOSED.equals(event)) {
			DisplayCanvas.setDirtyRegions(null);
		} else if (PlayerListener.VOLUME_CHANGED.equals(event)) {
			// Reuses getVolumeControl, which already syncs the bar and icons. The same sync is
			// then repeated with the level read here.
			VolumeControl vc = getVolumeControl();

			if (null != vc) {
				volumeLevel = vc.getLevel();

				if (null != volumeBar) {
					volumeBar.setVolume(volumeLevel);
				}

				if (volumeLevel > 0) {
					soundOnItem.setVisible(true);
					soundOffItem.setVisible(false);
					soundOn = true;
				} else {
					soundOffItem.setVisible(true);
					soundOnItem.setVisible(false);
					soundOn = false;
				}
			}
		}
	}

	/**
	 * Static accessors for private members, with the instance passed in.
	 */
	static boolean stopPlayerOf(ProgramPlayer download, String string) {
		return download.stopPlayer(string);
	}
	
	static void startClockOf(ProgramPlayer download){
		download.startClock();
	}
	
	static boolean isFullScreen(ProgramPlayer download){
		return download.fullScreen;
	}
	
	static Player getPlayer(){
		return player;
	}
}
