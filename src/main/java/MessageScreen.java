/**
 * 文本显示界面 (help, about, notice): a title, the scrolling text and a back key. The screen is its
 * own root panel; the right soft key returns to listener through ResetTask.
 */
public class MessageScreen extends Panel implements StateListener {
	public StateListener listener;
	private ScrollingLabel titleBar;
	private Panel footer;
	private ScrollPanel textView;
	private MenuItem backButton; // 右菜单项

	public MessageScreen(String title, String text) {
		super();
		setLeft(0);
		setTop(0);
		setWidth(240);
		setHeight(320);
		setDrawBorder(true);
		setFillColor(0xffffff);

		ScrollingLabel base = (ScrollingLabel) ComponentRegistry
				.getComponent("epgtitle");
		Panel base2 = (Panel) ComponentRegistry.getComponent("foot");
		MenuItem rightBase = (MenuItem) ComponentRegistry.getComponent("exit");

		// 顶部title
		titleBar = new ScrollingLabel();
		titleBar = (ScrollingLabel) base.copyStateTo(titleBar);
		titleBar.setBackgroundImage("bot_line");
		titleBar.setAlign(1);
		titleBar.setCaption(title);
		titleBar.addChild(EpgMainScreen.logoForm);
		addChild(titleBar);

		// 底栏
		footer = new Panel();
		footer = (Panel) base2.copyStateTo(footer);
		footer.setBackgroundImage("bot_line");
		footer.setAlign(1);
		footer.setDrawBorder(true);
		addChild(footer);

		// 文本区: geometry first, setText2 wraps at the current width
		textView = new ScrollPanel();
		textView.setLeft(1);
		textView.setTop(titleBar.getHeight2());
		textView.setWidth(238);
		textView.setHeight(320 - footer.getHeight2() - textView.getTop());
		textView.setTextColor(0x000000);
		textView.setText2(text);
		textView.setSelected(true);
		addChild(textView);

		// 右菜单项
		backButton = new MenuItem();
		backButton = (MenuItem) rightBase.copyStateTo(backButton);
		backButton.setVisible(true);
		backButton.setSide(1);
		backButton.setCaption("返  回");
		setRightCommand(backButton);

		setListener(this);
		setActiveChild(textView);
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
	public void clearItems() {
		setLeft(0);
		setMarginLeft(240);
		setMarginTop(0);
		show();
		TaskScheduler.schedule(this);
		DisplayCanvas.pushScreen(this);
	}

	public void onItemAdded(UiEvent e) {
		if (e == null) {
			return;
		}
		// 1/6 scroll inside the ScrollPanel and never get here.
		if (e.getKeyCode() == -7) {
			new Thread(new ResetTask(this)).start();
		}
	}

	public void onItemRemoved(UiEvent e) {
	}
}
