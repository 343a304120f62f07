/*
 * Builds a 240x320 panel listing every channel in EpgMenu.channels as a checkable item, where FIRE
 * toggles an item, key -6 saves and key -7 goes back. A channel whose id is in
 * UserProfile.filterWords starts unchecked, and saving rewrites filterWords from the unchecked
 * items' tags. Saving sets state to 1, shows a loading view and starts a WorkerThreadTask, and
 * while state is nonzero all three key actions are ignored. exitScreen puts state back to 0,
 * restores the listener's screen and releases the panel; closeFrom lets other code call it.
 */
import javax.microedition.lcdui.Canvas;

/**
 * 频道过滤界面
 * 
 */
public class ChannelFilterScreen implements StateListener {
	private Panel screen;
	private ListView channelList;
	private ScrollingLabel titleBar;
	private Panel footer;
	private MenuItem saveButton; // 左菜单项
	private MenuItem backButton; // 右菜单项
	public StateListener listener;
	/**
	 * 0 means idle; onSave sets 1 while the background save runs, blocking toggle, save and back
	 * until exitScreen resets it.
	 */
	private int state = 0;
	/**
	 * Set by any FIRE toggle, even one that restores an item's first value; while false, save only
	 * exits and leaves filterWords untouched.
	 */
	private boolean changed = false; // 是否有变更

	public ChannelFilterScreen() {
		// 界面
		screen = new Panel();
		screen.setLeft(0);
		screen.setTop(0);
		screen.setId("filterView");
		screen.setWidth(240);
		screen.setHeight(320);
		screen.setDrawBorder(true);
		screen.setFillColor(0xffffff);

		// Position, size and colours of the title, footer and both menu items are taken from these
		// registered components.
		ScrollingLabel base = (ScrollingLabel) ComponentRegistry
				.getComponent("epgtitle");
		Panel footTemplate = (Panel) ComponentRegistry.getComponent("foot");
		MenuItem leftBase = (MenuItem) ComponentRegistry
				.getComponent("optionMenu");
		MenuItem rightBase = (MenuItem) ComponentRegistry.getComponent("exit");

		// 顶部title
		titleBar = new ScrollingLabel();
		// The returned copy becomes the title bar, so the instance created above only serves as
		// the copy target.
		titleBar = (ScrollingLabel) base.copyStateTo(titleBar);
		titleBar.setBackgroundImage("bot_line");
		titleBar.setAlign(1);
		titleBar.setCaption("我的频道");

		titleBar.addChild(EpgMainScreen.logoForm);
		screen.addChild(titleBar);

		// 底栏
		footer = new Panel();
		footer = (Panel) footTemplate.copyStateTo(footer);
		footer.setBackgroundImage("bot_line");
		footer.setAlign(1);
		footer.setDrawBorder(true);
		screen.addChild(footer);

		// 左菜单项
		saveButton = new MenuItem();
		saveButton.setCaption("保  存");
		saveButton.setMode(0);
		saveButton.setVisible(true);
		saveButton.setSide(0);
		saveButton.setLeft(leftBase.getLeft());
		saveButton.setTop(leftBase.getTop());
		saveButton.setWidth(leftBase.getWidth());
		saveButton.setHeight(leftBase.getHeight());
		saveButton.setBackground(leftBase.getBackground());
		saveButton.setTextColor(leftBase.getTextColor());
		saveButton.setDrawBorder(false);
		screen.setLeftCommand(saveButton);

		// 右菜单项
		backButton = new MenuItem();
		backButton = (MenuItem) rightBase.copyStateTo(backButton);
		backButton.setVisible(true);
		backButton.setSide(1);
		backButton.setCaption("返  回");
		screen.setRightCommand(backButton);

		// 频道列表项
		channelList = new ListView();
		channelList.setLeft(0);
		// The list fills the space between title and footer: with a title 30 high and a footer 30
		// high it starts at 30 and is 320 - 30 - 30 = 260 high.
		channelList.setTop(titleBar.getHeight());
		channelList.setWidth(240);
		channelList.setHeight(320 - footer.getHeight()
				- channelList.getTop());
		channelList.setMode(ListView.MODE_UD);
		channelList.setSelected(true);

		// loadChannels fills channelList, so it must run after the list is created.
		this.loadChannels();
		screen.addChild(channelList);
		screen.setListener(this); // 设置监听器
		screen.setActiveChild(channelList);
		channelList.setSelected(true);
		screen.setEnabled(true);
	}

	/**
	 * 重新显示本界面
	 */
	public void showScreen() {
		// Puts the panel at left 0 with marginLeft 240 and hands it to TaskScheduler, which keeps
		// calling its reset while isOn is true; it then becomes the current screen with no
		// previous screen or overlay.
		if (screen != null) {
			screen.setLeft(0);
			screen.setMarginLeft(240);
			screen.setMarginTop(0);
			screen.show();
			screen.setListener(this);
			TaskScheduler.schedule(screen);
			DisplayCanvas.pushScreen(screen);
			DisplayCanvas.previousScreen = null;
			DisplayCanvas.setOverlay(null);
		}// end if
	}

	/**
	 * 加载所有频道项列表
	 */
	public void loadChannels() {
		// Appends without clearing the list; the channel id kept as each item's tag is what onSave
		// writes back into filterWords.
		for (int i = 0; i < EpgMenu.channels.length; i++) {
			IconTextItem checkItem = new IconTextItem();
			checkItem.setShowIcon(true);
			checkItem.setTag(EpgMenu.channels[i].id);
			checkItem.setCaption("频道："+EpgMenu.channels[i].name);
			// A filtered channel starts unchecked with icon checked1, every other starts checked
			// with checked2, the same pairing onCheckToggle uses.
			if (UserProfile.filterWords.contains(EpgMenu.channels[i].id)) {
				checkItem.setIconByName("checked1");
				checkItem.setChecked(false);
			} else {
				checkItem.setIconByName("checked2");
				checkItem.setChecked(true);
			}
			channelList.addChild(checkItem);
		}
	}

	public void onKeyReleased(UiEvent e) {
		if (e == null)
			return;
		int keyCode = e.getKeyCode();
		// Only key releases act, since onKeyPressed is empty; codes other than these three are
		// ignored.
		if (keyCode == -7) {
			handleBack(e);
		} else if (keyCode == -6) {
			onSave(e);
		} else if (keyCode == Canvas.FIRE) {
			onCheckToggle(e);
		}
	}

	// 改变复选框的显示
	private void onCheckToggle(UiEvent e) {
		if (e == null) {
			return;
		}
		if (state != 0) {
			return;
		}
		// Set before the view check, so FIRE on a view that is not an item still counts as a
		// change.
		changed = true;
		Component view = e.getView();
		if (view != null && view instanceof IconTextItem) {
			IconTextItem item = (IconTextItem) view;
			item.setChecked(!item.isChecked());
			if (item.isChecked()) {
				item.setIconByName("checked2");
			} else {
				item.setIconByName("checked1");
			}
		}// end if
	}// end private void onCheckToggle(UiEvent e)

	private void onSave(UiEvent e) {
		if (state != 0) { // 延时处理状态
			return;
		}
		if (!changed) {
			exitScreen();
			return;
		}
		// filterWords is rebuilt from unchecked items only, skipping null tags; every child is
		// cast to IconTextItem, so the list must hold only those.
		UserProfile.filterWords.removeAllElements();
		for (int i = 0; i < this.channelList.children.size(); i++) {
			IconTextItem item = (IconTextItem) channelList.children.elementAt(i);
			if (!item.isChecked()) {
				if(item.getTag()!=null)
					UserProfile.filterWords.addElement(item.getTag());
			}// end if			
		}// end for
		// State is raised before the loading view and the thread start, so keys arriving meanwhile
		// are ignored.
		state = 1; // 进入延时处理状态
		EpgMainScreen.showLoading(this, screen);
		this.startTask(); // 启动后台任务
	}

	/**
	 * 开启任务
	 */
	public void startTask() {
		new Thread(new WorkerThreadTask(this)).start();
	}//end public void startTask()

	private void handleBack(UiEvent e) {
		if (state != 0) { // 如果处于延时状态，则不处理动作
			return;
		}
		exitScreen(); // 退出界面
	}// end private void handleBack(UiEvent e)

	private void exitScreen() { // 退出界面
		// Clears the busy state and loading view even when exit comes straight from back or an
		// unchanged save.
		state = 0;
		EpgMainScreen.dismissLoading(this, screen);
		// With no listener nothing is restored and the panel is not released.
		if (listener != null) { // 非空，恢复前一个主界面
			listener.showScreen(); // 恢复上一界面
			if(this.listener instanceof EpgMainScreen) { //如果上一级窗口是主界面，则重置下
				DisplayCanvas.setOverlay(null);
				// For the main screen the panel is repositioned, exited and handed to
				// TaskScheduler again before release.
				screen.setMarginLeft(0);
				screen.setMarginTop(0);
				screen.setLeft(240);
				screen.onExit();
				TaskScheduler.schedule(screen); //调用定时线程来移动界面
			}
			screen.release(); // 释放内存
		}// end if
	}// end private void exitScreen()
	
 
	public void onKeyPressed(UiEvent e) {}

	static void closeFrom(ChannelFilterScreen filterScreen) {
		filterScreen.exitScreen();
	}
}// end class ChannelFilterScreen
