/**
 * 文本显示界面 (help, about, notice): a title, the scrolling text and a back key. The screen is its
 * own root panel; the right soft key returns to listener through ResetTask.
 */
public class MessageScreen extends Panel implements StateListener {
	public StateListener listener;
	private ScrollingLabel titleBar;
	private ScrollPanel textView;

	public MessageScreen(String title, String text) {
		super();
		// 文本区: geometry first, setBodyText wraps at the current width
		textView = new ScrollPanel();
		textView.setLeft(1);
		textView.setWidth(238);
		titleBar = frame(this, title, textView);
		textView.setTextColor(0x000000);
		textView.setBodyText(text);
		setListener(this);
	}

	/**
	 * 全屏界面外框 (also for ProgramListView and ServiceOrderScreen): screen becomes a white
	 * 240x320 panel with copies of the layout's title, footer and back key (right command), and
	 * content is placed between title and footer, selected, with the keys. Returns the title.
	 */
	static ScrollingLabel frame(Panel screen, String title, Component content) {
		screen.setLeft(0);
		screen.setTop(0);
		screen.setWidth(240);
		screen.setHeight(320);
		screen.setDrawBorder(true);
		screen.setFillColor(0xffffff);

		ScrollingLabel base = (ScrollingLabel) ComponentRegistry
				.getComponent("epgtitle");
		Panel footTemplate = (Panel) ComponentRegistry.getComponent("foot");
		MenuItem rightBase = (MenuItem) ComponentRegistry.getComponent("exit");

		// 顶部title
		ScrollingLabel titleBar = new ScrollingLabel();
		titleBar = (ScrollingLabel) base.copyStateTo(titleBar);
		titleBar.setBackgroundImage("bot_line");
		titleBar.setAlign(1);
		titleBar.setCaption(title);
		titleBar.addChild(EpgMainScreen.logoForm);
		screen.addChild(titleBar);

		// 底栏
		Panel footer = new Panel();
		footer = (Panel) footTemplate.copyStateTo(footer);
		footer.setBackgroundImage("bot_line");
		footer.setAlign(1);
		footer.setDrawBorder(true);
		screen.addChild(footer);

		content.setTop(titleBar.getHeight());
		content.setHeight(320 - footer.getHeight() - content.getTop());
		content.setSelected(true);
		screen.addChild(content);

		// 右菜单项
		MenuItem backButton = new MenuItem();
		backButton = (MenuItem) rightBase.copyStateTo(backButton);
		backButton.setVisible(true);
		backButton.setSide(1);
		backButton.setCaption("返  回");
		screen.setRightCommand(backButton);
		screen.setActiveChild(content);
		return titleBar;
	}

	/**
	 * 返回上一界面 (ProgramListView, ServiceOrderScreen): the previous screen shows itself; over
	 * the main screen this screen slides out.
	 */
	static void back(StateListener previous, Panel screen) {
		if (previous != null) {
			previous.showScreen();
			if (previous instanceof EpgMainScreen) {
				screen.setMarginLeft(0);
				screen.setMarginTop(0);
				screen.setLeft(240);
				screen.setTop(0);
				screen.onExit();
				TaskScheduler.schedule(screen);
			}
		}
	}

	/**
	 * ResetTask moves and schedules the root panel, which is this screen.
	 */
	public static MessageScreen getRoot(MessageScreen s) {
		return s;
	}

	/**
	 * 显示本界面
	 */
	public void showScreen() {
		setLeft(0);
		setMarginLeft(240);
		setMarginTop(0);
		show();
		TaskScheduler.schedule(this);
		DisplayCanvas.pushScreen(this);
	}

	public void onKeyReleased(UiEvent e) {
		if (e == null) {
			return;
		}
		// 1/6 scroll inside the ScrollPanel and never get here.
		if (e.getKeyCode() == -7) {
			new Thread(new ResetTask(this)).start();
		}
	}

	public void onKeyPressed(UiEvent e) {
	}
}
