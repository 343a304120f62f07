import javax.microedition.lcdui.Canvas;

/**
 * 节目列表界面: lists the programmes of one channel (task 1 result). OK on a row fetches the
 * programme detail (task 2) and opens ProgramInfoScreen; the right soft key cancels a running
 * load or goes back to the previous screen.
 */
public class ProgramListView implements StateListener, DataCollection {
	private Panel root;
	private ScrollingLabel titleBar;
	private MenuItem backButton; // 右菜单项
	private ListView programList;
	public StateListener previousScreen;
	// 1 while task 2 is loading, 0 otherwise
	private int mode = 0;
	private Object[] args;

	public ProgramListView() {
		root = new Panel();
		root.setId("progListView");
		// 节目列表: between the title bar and the footer
		programList = new ListView();
		programList.setLeft(0);
		programList.setWidth(240);
		titleBar = MessageScreen.frame(root, "", programList);
		programList.setMode(ListView.MODE_UD);
		backButton = root.getRightCommand();

		root.setListener(this);
		root.setEnabled(true);
	}

	/**
	 * Fills the list with the channel's programmes. The title is the given text, or the channel
	 * name when that is empty.
	 */
	public void setChannel(Channel channel, String title) {
		if (title != null && title.trim().length() > 0) {
			titleBar.setCaption(title);
		} else if (channel != null && channel.name != null) {
			titleBar.setCaption(channel.name);
		}
		// 清空旧的节目项
		for (int i = 0; i < programList.children.size(); i++) {
			((Component) programList.children.elementAt(i)).release();
		}
		programList.children.removeAllElements();
		programList.focusIndex = 0;
		if (channel == null || channel.programs == null) {
			return;
		}
		// Rows are built as WonHot.buildChannelList builds its programme rows.
		for (int j = 0; j < channel.programs.length; j++) {
			ProgramInfo prog = channel.programs[j];
			if (prog == null) {
				continue;
			}
			IconTextItem item = new IconTextItem();
			if (prog.picUrl != null && prog.picUrl.length() >= 1) {
				if (UiConstants.imageCache.containsKey(prog.picUrl)) {
					item.setIconByName(prog.picUrl);
				} else {
					if (prog.picUrl.endsWith("jpg") || prog.picUrl.endsWith("png")) {
						ImageLoader task = new ImageLoader();
						task.url = prog.picUrl;
						task.addListener(item);
						ResourceCache.addResource(task);
					} else {
						item.setShowIcon(false);
					}
				}
			} else {
				item.setShowIcon(false);
			}
			item.setText(prog.programName);
			item.setCaption(prog.description);
			item.setTag(prog);
			programList.addChild(item);
			item.setId(prog.programName);
		}
	}

	/**
	 * 显示本界面: back to idle, then slides in and becomes the dispatcher listener.
	 */
	public void showScreen() {
		restoreView();
		root.setLeft(0);
		root.setMarginLeft(240);
		root.setMarginTop(0);
		root.show();
		root.setListener(this);
		TaskScheduler.schedule(root);
		DisplayCanvas.pushScreen(root);
		DisplayCanvas.previousScreen = null;
		DisplayCanvas.setOverlay(null);
	}

	// 恢复空闲状态: loading removed, back key shown again
	private void restoreView() {
		mode = 0;
		EpgMainScreen.dismissLoading(this, root);
		backButton.setCaption("返  回");
		backButton.setVisible(true);
		TaskDispatcher.listener = this;
	}

	public void onKeyReleased(UiEvent e) {
		if (e == null) {
			return;
		}
		int keyCode = e.getKeyCode();
		// A visible tip takes the key and is closed.
		if (e.getView() instanceof DialogBox) {
			e.getView().onExit();
			return;
		}
		if (keyCode == -7) {
			handleBack();
		} else if (keyCode == Canvas.FIRE && mode == 0) {
			Component view = e.getView();
			if (view instanceof IconTextItem && e.getSource() instanceof ProgramInfo) {
				ProgramInfo prog = (ProgramInfo) e.getSource();
				if (prog.dailyProgUrl == null || prog.dailyProgUrl.trim().length() < 1) {
					EpgMainScreen.showMessage(root, "节目暂时不存在", null, null, 3000);
					return;
				}
				mode = 1;
				EpgMainScreen.showLoading(this, root);
				// task 2 reads its address from getItems
				args = new String[] { prog.dailyProgUrl };
				TaskDispatcher.listener = this;
				TaskDispatcher.enqueue(2);
			}
		}
	}

	private void handleBack() {
		if (mode == 1) { // 取消正在载入的节目
			TaskDispatcher.setCancelled(true);
			restoreView();
			return;
		}
		MessageScreen.back(previousScreen, root);
	}

	public void onKeyPressed(UiEvent e) {
	}

	public Object[] getItems() {
		return args;
	}

	/**
	 * Result of task 2: a ProgramInfo opens the programme info screen, null shows the network
	 * error.
	 */
	public void addItem(Object result) {
		if (result == null) {
			restoreView();
			EpgMainScreen.showMessage(root, "网络异常，请重试", null, null, 3000);
			return;
		}
		if (result instanceof ProgramInfo) {
			restoreView();
			ProgramInfoScreen s = new ProgramInfoScreen();
			s.listener = this;
			s.renderContent((ProgramInfo) result);
			s.showScreen();
		}
	}

	public void addLabel(String label) {
	}
}
