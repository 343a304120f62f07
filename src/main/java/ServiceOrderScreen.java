import javax.microedition.lcdui.Canvas;

/**
 * 订购界面: lists the service packages of the service list (task 5). OK on a package sends the
 * order SMS through SmsResultThread; the right soft key goes back to the parent screen.
 */
public class ServiceOrderScreen implements StateListener {
	private Panel root;
	private MenuItem backButton; // 右菜单项
	private ListView packageList;
	public StateListener parentScreen;
	// 1 while the order SMS is being sent, 0 otherwise
	private int mode = 0;

	public ServiceOrderScreen() {
		root = new Panel();
		root.setId("orderView");
		// 套餐列表
		packageList = new ListView();
		packageList.setLeft(0);
		packageList.setWidth(240);
		MessageScreen.frame(root, "订  购", packageList);
		packageList.setMode(ListView.MODE_UD);
		backButton = root.getRightCommand();

		root.setListener(this);
		root.setEnabled(true);
	}

	/**
	 * One row per service: caption the name, second line the display text, tag the ServiceInfo.
	 */
	public void onServiceListLoaded(SubscriptionState state) {
		if (state == null || state.items == null) {
			return;
		}
		for (int i = 0; i < state.items.size(); i++) {
			Object o = state.items.elementAt(i);
			if (!(o instanceof ServiceInfo)) {
				continue;
			}
			ServiceInfo si = (ServiceInfo) o;
			IconTextItem item = new IconTextItem();
			item.setShowIcon(false);
			item.setCaption(si.name);
			if (si.displayText != null) {
				item.setDescription(si.displayText);
			}
			item.setTag(si);
			packageList.addChild(item);
		}
	}

	/**
	 * 显示本界面. The loading shown for task 5 is removed first.
	 */
	public void showScreen() {
		EpgMainScreen.dismissLoading(this, root);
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

	public void onKeyReleased(UiEvent e) {
		if (e == null) {
			return;
		}
		int keyCode = e.getKeyCode();
		// A visible popup (the send result) takes -6/-7/8 first.
		if (root.popup != null && root.popup.isVisible()) {
			if (keyCode == -6 || keyCode == -7 || keyCode == Canvas.FIRE) {
				root.popup.onExit();
			}
			return;
		}
		if (keyCode == Canvas.FIRE && mode == 0) {
			if (e.getView() instanceof IconTextItem && e.getSource() instanceof ServiceInfo) {
				mode = 1;
				EpgMainScreen.showLoading(this, root);
				new SmsResultThread(this, (ServiceInfo) e.getSource()).start();
			}
		} else if (keyCode == -7 && mode == 0) {
			MessageScreen.back(parentScreen, root);
		}
	}

	public void onKeyPressed(UiEvent e) {
	}

	/**
	 * Lets SmsResultThread show its message on the root panel.
	 */
	static Component getMainView(ServiceOrderScreen s) {
		return s.root;
	}

	/**
	 * Lets SmsResultThread end the send: loading removed, back key shown again.
	 */
	static void resetScreenOf(ServiceOrderScreen s) {
		s.mode = 0;
		EpgMainScreen.dismissLoading(s, s.root);
		s.backButton.setCaption("返  回");
		s.backButton.setVisible(true);
	}
}
