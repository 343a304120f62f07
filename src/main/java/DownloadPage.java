/*
 * Screen that lists download tasks and lets the user start, pause or delete one task or all of
 * them. buildUi builds a 240x320 panel with a title, a footer, a list and soft-key menus from
 * registry templates. refreshList rebuilds one list item per DownloadManager task, and a periodic
 * ticker keeps running while the screen is open. onKeyReleased performs menu actions; a delete
 * first stops the manager, stores the pending action and asks for confirmation in a dialog, and
 * the dialog's keys then carry out the delete or restart the manager.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class DownloadPage implements StateListener, DataCollection {

	private Panel screen;
	public StateListener listener;
	public ListView list;

	ScrollingLabel title;
	Panel foot;

	MenuItem optionMenu;
	MenuItem startButton;
	MenuItem startAllButton;
	MenuItem pauseButton;
	MenuItem pauseAllButton;
	MenuItem deleteButton;
	MenuItem deleteAllButton;
	MenuItem exitButton;

	/**
	 * Turned on in showScreen and off when the exit button is used.
	 */
	private PeriodicTrigger ticker = new PeriodicTrigger(this);

	String defaultName = "new directory";

	private Image loadingIcon;
	private Image waitingIcon;
	private Image pausedIcon;
	private Image failedIcon;

	/**
	 * Action waiting for the dialog's answer: 1 removes pendingTask, 2 shuts the manager down, 0
	 * means none.
	 */
	private byte pendingAction;
	private DownloadTask pendingTask;

	public DownloadPage() {
		super();
		loadingIcon = AppUtils.loadImage("/download_loading.png");
		waitingIcon = AppUtils.loadImage("/download_waiting.png");
		pausedIcon = AppUtils.loadImage("/download_paused.png");
		failedIcon = AppUtils.loadImage("/download_failed.png");
		buildUi();

	}

	public void buildUi() {

		screen = new Panel();
		screen.setId("explorer");
		screen.setLeft(0);
		screen.setTop(0);
		screen.setWidth(240);
		screen.setHeight(320);

		// Each template from the registry is copied into a fresh instance with copyStateTo, so
		// changing the caption or background here leaves the template unchanged.
		ScrollingLabel titleTemplate = (ScrollingLabel) ComponentRegistry
				.getComponent("title");
		title = new ScrollingLabel();
		title = (ScrollingLabel) titleTemplate.copyStateTo(title);
		title.setBackgroundImage("bot_line");
		title.setAlign(1);
		title.setCaption("下载管理");

		Panel footTemplate = (Panel) ComponentRegistry
				.getComponent("foot");
		foot = new Panel();
		foot = (Panel) footTemplate.copyStateTo(foot);
		foot.setBackgroundImage("bot_line");
		foot.setAlign(1);
		foot.valid = false;

		MenuItem exitTemplate = (MenuItem) ComponentRegistry
				.getComponent("exit");
		exitButton = new MenuItem();
		exitButton = (MenuItem) exitTemplate.copyStateTo(exitButton);
		exitButton.setSideByName("RIGHT");
		exitButton.setCaption("返  回");

		screen.addChild(title);
		screen.addChild(foot);

		screen.setListener(this);
		list = new ListView();
		list.setId("downloadList");
		list.setDrawBorder(false);
		list.setLeft(0);
		list.setTop(title.getHeight());
		list.setWidth(240);
		// The list fills the space between the title and the footer, so the title and footer must
		// already have their heights.
		list.setHeight(320 - foot.getHeight() - title.getHeight());
		list.setMode(ListView.MODE_UD);
		list.setAlignFromString("CENTER");
		screen.addChild(list);
		list.setSelected(true);
		list.setTextColor(0xffffff);

		MenuItem mviCommand = (MenuItem) ComponentRegistry
				.getComponent("optionMenu");
		// The options menu takes its geometry, side, caption, mode, border and text colour from
		// the template one getter at a time instead of through copyStateTo.
		optionMenu = new MenuItem();
		optionMenu.setLeft(mviCommand.getLeft());
		optionMenu.setTop(mviCommand.getTop());
		optionMenu.setWidth(mviCommand.getWidth());
		optionMenu.setHeight(mviCommand.getHeight());
		optionMenu.setSide(mviCommand.getSide());
		optionMenu.setCaption(mviCommand.getTextString());
		optionMenu.setMode(mviCommand.getMode());
		optionMenu.setDrawBorder(mviCommand.isDrawBorder());
		optionMenu.setTextColor(mviCommand.getTextColor());

		MenuItem mi = new MenuItem();
		startButton = mi;
		mi.setMode(0);
		mi.setBackgroundImage("menu_bar");
		mi.setAlignFromString("BOTTOM");
		mi.setTextColor(0);
		mi.setFillColor(0xffffff);
		mi.setDrawBorder(true);
		mi.setFocusColor(0xffffff);
		mi.setShowFrame(false);
		mi.setCaption("开  始");
		mi.setId("start");

		mi = new MenuItem();
		startAllButton = mi;
		mi.setMode(0);
		mi.setBackgroundImage("menu_bar");
		mi.setAlignFromString("BOTTOM");
		mi.setTextColor(0);
		mi.setFillColor(0xffffff);
		mi.setDrawBorder(true);
		mi.setFocusColor(0xffffff);
		mi.setShowFrame(false);
		mi.setCaption("全部开始");
		mi.setId("startAll");

		mi = new MenuItem();
		pauseButton = mi;
		mi.setMode(0);
		mi.setBackgroundImage("menu_bar");
		mi.setAlignFromString("BOTTOM");
		mi.setTextColor(0);
		mi.setFillColor(0xffffff);
		mi.setDrawBorder(true);
		mi.setFocusColor(0xffffff);
		mi.setShowFrame(false);
		mi.setCaption("暂  停");
		mi.setId("pause");

		mi = new MenuItem();
		pauseAllButton = mi;
		mi.setMode(0);
		mi.setBackgroundImage("menu_bar");
		mi.setAlignFromString("BOTTOM");
		mi.setTextColor(0);
		mi.setFillColor(0xffffff);
		mi.setDrawBorder(true);
		mi.setFocusColor(0xffffff);
		mi.setShowFrame(false);
		mi.setCaption("全部暂停");
		mi.setId("cmd_pauseAll");

		mi = new MenuItem();
		deleteButton = mi;
		mi.setMode(0);
		mi.setBackgroundImage("menu_bar");
		mi.setAlignFromString("BOTTOM");
		mi.setTextColor(0);
		mi.setFillColor(0xffffff);
		mi.setDrawBorder(true);
		mi.setFocusColor(0xffffff);
		mi.setShowFrame(false);
		mi.setCaption("删  除");
		mi.setId("del");

		mi = new MenuItem();
		deleteAllButton = mi;
		mi.setMode(0);
		mi.setBackgroundImage("menu_bar");
		mi.setAlignFromString("BOTTOM");
		mi.setTextColor(0);
		mi.setFillColor(0xffffff);
		mi.setDrawBorder(true);
		mi.setFocusColor(0xffffff);
		mi.setShowFrame(false);
		mi.setCaption("全部删除");
		mi.setId("cmd_delAll");

		// These become the entries of the options menu on the left soft key; onKeyReleased matches
		// each one by identity.
		optionMenu.addChild(deleteAllButton);
		optionMenu.addChild(pauseAllButton);
		optionMenu.addChild(startAllButton);
		optionMenu.addChild(deleteButton);
		optionMenu.addChild(pauseButton);
		optionMenu.addChild(startButton);
		screen.setLeftCommand(optionMenu);

		screen.setRightCommand(exitButton);
	}

	/**
	 * Opens the screen. It rebuilds the list, starts the ticker, pushes the
	 * panel and becomes the TaskDispatcher listener. The back path in onKeyReleased sets the
	 * opposite margin and left values.
	 */
	public void showScreen() {
		refreshList();
		ticker.setOn(true);
		TaskScheduler.schedule(ticker);
		screen.setMarginLeft(240);
		screen.setMarginTop(0);
		screen.setLeft(0);
		screen.setTop(0);
		screen.show();
		TaskScheduler.schedule(screen);
		DisplayCanvas.pushScreen(screen);
		TaskDispatcher.listener = this;
		return;
	}

	/**
	 * Each task becomes an item tagged with its DownloadTask. Status values 1 to 4 each pick an
	 * icon and a label prefix followed by formatProgress; any other status leaves the item without
	 * an icon or description. With no tasks, a single placeholder item without a tag is added.
	 */
	public void refreshList() {
		list.children.removeAllElements();
		DownloadTask[] tasks = DownloadManager.getTasks();
		synchronized (list) {
			if (tasks != null && tasks.length > 0) {
				for (int i = 0; i < tasks.length; i++) {
					IconTextItem ri = new IconTextItem();
					ri.setCaption(tasks[i].getVideoFileName());
					ri.setTag(tasks[i]);
					if (tasks[i].getStatus() == 1) {
						ri.setIcon(loadingIcon);
						ri.setDescription("下载中. . . "
								+ formatProgress(tasks[i].getSize(),
										tasks[i].getDownloadedBytes()));
					} else if (tasks[i].getStatus() == 2) {
						ri.setIcon(waitingIcon);
						ri.setDescription("等待中. . . "
								+ formatProgress(tasks[i].getSize(),
										tasks[i].getDownloadedBytes()));
					} else if (tasks[i].getStatus() == 3) {
						ri.setIcon(pausedIcon);
						ri.setDescription("已暂停. . . "
								+ formatProgress(tasks[i].getSize(),
										tasks[i].getDownloadedBytes()));
					} else if (tasks[i].getStatus() == 4) {
						ri.setIcon(failedIcon);
						ri.setDescription("已中断. . . "
								+ formatProgress(tasks[i].getSize(),
										tasks[i].getDownloadedBytes()));
					}

					list.addChild(ri);
				}
			} else {
				IconTextItem ri = new IconTextItem();
				ri.setCaption("[下载列表为空]");
				list.addChild(ri);
			}
		}
	}

	/**
	 * Any open popup is released first. The dialog is centred on the 240x320 screen using its own
	 * size, and a throwaway Component of the dialog's width and footer height stretches the
	 * "bot_line" image into the footer image. selectMode 2 shows two buttons, 1 shows only the
	 * right one.
	 */
	private DialogBox createDialog(Component screen, String content,
			byte selectMode) {
		closeDialog();

		DialogBox dialog = new DialogBox();

		dialog.setVisible(true);
		dialog.setId("userinfotip");
		dialog.setText("   " + content);
		dialog.setMaxWidth(210);
		dialog.setMaxHeight(290);
		dialog.setLeft(240 - dialog.getWidth() >> 1);
		dialog.setTop(320 - dialog.getHeight() >> 1);

		dialog.setFillColor(0xffffff);
		Component topLine = new Component();
		topLine.setWidth(dialog.getWidth());
		topLine.setHeight(dialog.getFooterHeight());
		topLine.setBackgroundImage("bot_line");
		topLine.setAlign(1);

		dialog.setFooterImage(topLine.getBackground());
		dialog.setSelected(true);

		if (selectMode == 2) {
			dialog.setLeftText("确定");
			dialog.setRightText("取消");
		} else if (selectMode == 1) {
			dialog.setRightText("确定");
		}

		screen.popup = dialog;
		dialog.show();
		return dialog;

	}

	private void closeDialog() {
		if (screen.popup != null) {
			screen.popup.release();
			screen.popup = null;
		}
	}

	/**
	 * When the event comes from the dialog, -6 confirms the pending action and clears it, and -7
	 * restarts the manager that was stopped before the question was asked. Either key closes the
	 * dialog. A thrown exception is shown in a one-button dialog, using toString when the message
	 * is null.
	 */
	public void onKeyReleased(UiEvent e) {

		if (e == null)
			return;
		if (e.getView() instanceof DialogBox) {
			try {
				if (e.getKeyCode() == -6) {
					if (pendingAction == 1)
						DownloadManager.removeTask(pendingTask);
					else if (pendingAction == 2)
						DownloadManager.shutdown();

					pendingAction = 0;
				} else if (e.getKeyCode() == -7) {
					if (pendingAction == 1 || pendingAction == 2)
						DownloadManager.start();
				}

				closeDialog();
			} catch (Exception ex) {
				if (ex.getMessage() == null) {
					screen.popup = createDialog(screen, ex
							.toString(), (byte) 1);
				} else {
					screen.popup = createDialog(screen, ex.getMessage(),
							(byte) 1);
				}
			}
			return;
		}

		// The right soft key first collapses an open options menu; otherwise the exit button stops
		// the ticker and shows the listener's screen. For an EpgMainScreen listener, this panel is
		// also moved to left 240 and scheduled for its exit.
		if (e.getKeyCode() == -7) {
			if (optionMenu.isExpanded()) {

				optionMenu.onExit();
				return;
			}

			if (e.getSource() instanceof MenuItem) {
				if (e.getSource() == exitButton) {

					ticker.setOn(false);
					listener.showScreen();

					if (listener instanceof EpgMainScreen) {
						screen.setMarginLeft(0);
						screen.setMarginTop(0);
						screen.setLeft(240);
						screen.setTop(0);

						screen.onExit();
						TaskScheduler.schedule(screen);
					}

				}
			}
		} else if (e.getKeyCode() == Canvas.FIRE) {
			if (e.getSource() instanceof MenuItem) {
				MenuItem src = (MenuItem) e.getSource();
				// The placeholder item of an empty list carries no tag, so no action runs for it.
				DownloadTask task = (DownloadTask) list.getActiveChild().getTag();

				if (task != null) {
					if (src == startButton) {
						DownloadManager.resumeTask(task);
					} else if (src == pauseButton) {
						DownloadManager.pauseTask(task);
					} else if (src == deleteButton) {
						// The manager is stopped before the confirmation dialog appears; the
						// dialog's keys decide whether the delete happens and when the manager is
						// started again.
						DownloadManager.stop();
						pendingTask = task;
						pendingAction = 1;
						// File names of 18 characters or more are cut to their first 18 characters
						// plus "...".
						screen.popup = createDialog(screen, "删除下载任务 " + 
								(task.getVideoFileName().length() < 18 ? task.getVideoFileName() : 
									(task.getVideoFileName().substring(0, 18) + "...")) + 
							" ！ 是否继续？", (byte) 2);
					} else if (src == startAllButton) {
						DownloadManager.resumeAll();
					} else if (src == pauseAllButton) {
						DownloadManager.pauseAll();
					} else if (src == deleteAllButton) {
						DownloadManager.stop();
						pendingAction = 2;
						screen.popup = createDialog(screen, "删除所有下载任务！ 是否继续？", (byte) 2);
					}

					reloadList();
				}
			} else if (e.getSource() instanceof ResourceEntry) {
			}
		}
	}

	public void onKeyPressed(UiEvent e) {
	}

	public void addLabel(String label) {

	}

	public Object[] getItems() {
		return null;
	}

	/**
	 * Rebuilds the items while holding the list lock and then restores the focus index and scroll
	 * offset, so the selection does not jump back to the top.
	 */
	public void reloadList() {
		synchronized (list) {
			int focusIndex = list.getFocusIndex();
			int scrollOffset = list.getScrollOffset();

			refreshList();
			list.setFocusAndOffset(focusIndex, scrollOffset);
		}
	}

	public void addItem(Object item) {

	}

	/**
	 * Works in tenths of a percent: 15 of 2000 gives 7, printed as "0.7%", and 1234 of 10000 gives
	 * 123, printed as "12.3%". A zero size or zero progress gives "0.0%". A negative size or
	 * progress beyond the size gives kilobytes instead, so 5000 gives "5KB".
	 */
	public static String formatProgress(long totalSize, long progress) {
		if (totalSize == 0 || progress == 0)
			return "0.0%";

		if ((totalSize < 1 && progress > 0) || progress > totalSize)
			return (progress / 1000) + "KB";

		long percent = progress * 1000 / totalSize;

		if (percent > 9) {
			return (percent / 10) + "." + (percent % 10) + "%";
		} else {
			return "0." + percent + "%";
		}
	}

}
