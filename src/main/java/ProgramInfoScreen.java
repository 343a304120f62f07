/*
 * Builds a 240x320 programme detail screen with parts copied from registry templates. It has a
 * title bar with the logo, a footer, an option command, a back command and a tab bar filling the
 * space between. renderContent walks the programme items and adds text, picture and video tabs by
 * type. Key releases are routed here: FIRE runs a menu command or plays the chosen video, either
 * directly or through a purchase tip. Key -6 answers dialogs and key -7 backs out in stages.
 * addItem takes service-list results and opens the order screen when the result code is 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class ProgramInfoScreen implements StateListener, DataCollection {
	private Panel screen;
	private MenuItem optionMenu;
	private MenuItem exitMenu;
	/**
	 * This is the registry's "contentSend" item. initMenu gives it a default tag, and addTextItem
	 * replaces that tag with the text shown, so the last text item wins.
	 */
	MenuItem contentSendField;

	private Panel footer;

	private ScrollingLabel titleBar;

	/**
	 * onBack treats 1 and 3 as a running transfer that must be cancelled first. restoreView sets
	 * it back to 0.
	 */
	private int mode = 0;
	/**
	 * onBack shows this screen again when leaving. If it is an EpgMainScreen, the overlay is also
	 * cleared and this screen is moved off to x 240.
	 */
	public StateListener listener;

	private TabBar tabContainer;

	ScrollPanel textView;
	ListView videoList;
	PictureViewer pictureView;
	/**
	 * getItems returns this; nothing in this class assigns it.
	 */
	Object[] args;

	public ProgramInfoScreen() {
		screen = new Panel();
		screen.setLeft(0);
		screen.setTop(0);
		screen.setWidth(240);
		screen.setHeight(320);

		screen.setId("progInfoView");

		ScrollingLabel templateTitle = (ScrollingLabel) ComponentRegistry.getComponent("epgtitle");
		Panel templateFoot = (Panel) ComponentRegistry.getComponent("foot");

		MenuItem templateOptionMenu = (MenuItem) ComponentRegistry.getComponent("optionMenu");
		MenuItem templateExitMenu = (MenuItem) ComponentRegistry.getComponent("exit");

		titleBar = new ScrollingLabel();
		// The template's state is copied into new components, so later changes here don't alter
		// the registry templates.
		titleBar = (ScrollingLabel) templateTitle.copyStateTo(titleBar);
		titleBar.setBackgroundImage("bot_line");
		titleBar.setAlign(1);

		titleBar.addChild(EpgMainScreen.logoForm);
		screen.addChild(titleBar);

		footer = new Panel();
		footer = (Panel) templateFoot.copyStateTo(footer);
		footer.setBackgroundImage("bot_line");
		footer.setAlign(1);
		footer.setDrawBorder(true);

		screen.addChild(footer);

		// create, initialize and add softkeys to panel object:

		optionMenu = new MenuItem();
		optionMenu = (MenuItem) templateOptionMenu.copyStateTo(optionMenu);
		// The option menu starts with no child items; initMenu then adds its entries.
		optionMenu.children.removeAllElements();
		optionMenu.setMode(1);
		optionMenu.setVisible(true);
		optionMenu.setSide(0);
		optionMenu.setCaption("选  项");
		screen.setLeftCommand(optionMenu);

		exitMenu = new MenuItem();
		exitMenu = (MenuItem) templateExitMenu.copyStateTo(exitMenu);
		exitMenu.setVisible(true);
		exitMenu.setSide(1);
		exitMenu.setCaption("返  回");
		screen.setRightCommand(exitMenu);

		// initMenu reads the left command from screen, so it must run after setLeftCommand, or it
		// returns without adding items.
		initMenu();

		screen.setListener(this);
		screen.setEnabled(true);

		tabContainer = new TabBar();
		tabContainer.setId("tab");
		tabContainer.setLeft(0);
		tabContainer.setTop(titleBar.getHeight());
		tabContainer.setWidth(240);
		// The tab bar fills the space between title and footer. With a 30-pixel title and a
		// 30-pixel footer it is 320 - 30 - 30 = 260 high.
		tabContainer.setHeight(320 - footer.getHeight() - titleBar.getHeight());

		tabContainer.setTextColor(0xFF);

		tabContainer.setSelected(true);
		tabContainer.focused = true;

		screen.addChild(tabContainer);

	}

	public void addTextItem(SetDescriptor item) {

		// The last set with a non-blank description replaces item.desc. For example, descriptions
		// {null, "A", "  "} give "A". If no text is left, no text tab is added.
		String contentStr = item.desc;
		if (item.sets != null && item.sets.length > 0) {
			for (int i = 0; i < item.sets.length; i++) {
				ChannelInfo info = item.sets[i];

				if (info == null)
					continue;
				if (info.description == null || info.description.trim().length() <= 0)
					continue;
				contentStr = info.description;
			}
		}
		if (contentStr == null || contentStr.length() < 1)
			return;

		textView = new ScrollPanel();
		textView.setLeft(1);
		textView.setTop(titleBar.getTop() + titleBar.getHeight() + 3);
		textView.setWidth(238);
		// The view ends 5 pixels above the footer.
		textView.setHeight(320 - footer.getHeight() - textView.getTop() - 5);
		textView.setTextColor(0x000000);

		textView.setSelected(true);
		textView.setDrawBorder(true);

		textView.setBodyText(contentStr);

		contentSendField.setTag(contentStr);

		tabContainer.addTab("文字", textView);

	}

	public void addPictureItem(SetDescriptor item) {
		pictureView = new PictureViewer();
		pictureView.setLeft(1);
		pictureView.setTop(titleBar.getTop() + titleBar.getHeight() + 3);
		pictureView.setWidth(238);
		pictureView.setHeight(320 - footer.getHeight() - pictureView.getTop() - 5);
		pictureView.setTextColor(0x000000);

		pictureView.setSelected(true);
		pictureView.focused = true;
		pictureView.setDrawBorder(true);

		pictureView.setPlaceholderImage("pic_loading");
		// The tab appears only when sets exist, but pictureView is still replaced. onBack later
		// releases its images.
		if (item.sets != null && item.sets.length > 0)
			tabContainer.addTab("图片", pictureView);

		// Entries without a non-blank URL get no image; an item without sets adds none.
		for (int i = 0; item.sets != null && i < item.sets.length; i++) {
			if (item.sets[i] == null || item.sets[i].channelUrl == null
					|| item.sets[i].channelUrl.trim().length() < 1)
				continue;

			StateImageView iconItem = new StateImageView();
			iconItem.stateImagesEnabled = false;
			iconItem.setImageUrl(item.sets[i].channelUrl);

			pictureView.addItem(iconItem);
		}

	}

	public void addVideoItem(SetDescriptor item) {

		// An item without sets leaves videoList as it was and adds no tab.
		if (item.sets == null || item.sets.length < 1)
			return;

		videoList = new ListView();
		videoList.setId("videoList");

		videoList.setLeft(0);
		// The list starts below both the title bar and the tab strip.
		videoList.setTop(titleBar.getTop() + titleBar.getHeight() + tabContainer.tabHeight);
		videoList.setWidth(240);
		videoList.setHeight(320 - footer.getHeight() - videoList.getTop() - 2);

		videoList.setMode(ListView.MODE_UD);
		videoList.setTextColor(0x000000);
		videoList.setDrawBorder(true);
		videoList.setSelected(true);

		for (int i = 0; i < item.sets.length; i++) {

			if (item.sets[i] == null)
				continue;
			IconTextItem videoItem = new IconTextItem();
			videoItem.setCaption(item.sets[i].channelName);
			if (item.sets[i].description != null)
				videoItem.setDescription(item.sets[i].description);
			// Only entries with a URL get a tag. handleItemSelect returns on a null tag, so
			// selecting an entry without a URL does nothing.
			if (item.sets[i].channelUrl != null)
				videoItem.setTag(item.sets[i]);
			videoItem.setIconByName("ppcat");

			videoList.addChild(videoItem);

		}

		// The tab is added only if at least one non-null entry became a list item.
		if (videoList.children.size() > 0)
			tabContainer.addTab("视频", videoList);

	}

	public void onTalk() {

	}

	public void onVote() {

	}

	public void renderContent(ProgramInfo programInfo) {
		if (programInfo.programName != null)
			titleBar.setCaption(programInfo.programName);

		SetDescriptor item;
		// programInfo.items and each item's type must be non-null. Types are matched
		// case-insensitively, and unknown types are skipped.
		for (int i = 0; i < programInfo.items.size(); i++) {

			item = (SetDescriptor) programInfo.items.elementAt(i);
			if (item == null)
				continue;

			if (item.type.equalsIgnoreCase("text"))
				addTextItem(item);
			else if (item.type.equalsIgnoreCase("pic"))
				addPictureItem(item);
			else if (item.type.equalsIgnoreCase("video"))
				addVideoItem(item);
			else if (item.type.equalsIgnoreCase("vote"))
				onVote();
			else if (item.type.equalsIgnoreCase("talk"))
				onTalk();
		}
	}

	public void setMode(int aMode) {
		this.mode = aMode;
	}

	private void initMenu() {
		if (screen == null)
			return;

		MenuItem options = screen.getLeftCommand();
		if (options == null)
			return;

		options.setHighlight(true);
		// The option menu gets about, help, fileSystem, buy, commend and contentSend in that
		// order. Each is taken from ComponentRegistry.
		options.addChild((MenuItem) ComponentRegistry.getComponent("about"));
		options.addChild((MenuItem) ComponentRegistry.getComponent("help"));
		options.addChild((MenuItem) ComponentRegistry.getComponent("fileSystem"));
		options.addChild((MenuItem) ComponentRegistry.getComponent("buy"));

		MenuItem commend = (MenuItem) ComponentRegistry.getComponent("commend");
		AppSettings settings = AppSettings.getInstance();
		// A blank or null recommendText falls back to the fixed invitation text as the commend
		// tag.
		if (settings.recommendText != null && settings.recommendText.trim().length() > 0)
			commend.setTag(settings.recommendText);
		else
			commend.setTag("移动万花筒好看又好玩，快来注册吧！");

		options.addChild(commend);

		contentSendField = (MenuItem) ComponentRegistry
				.getComponent("contentSend");

		
		contentSendField.setTag("移动万花筒好看又好玩，快来注册吧！");

		options.addChild(contentSendField);

	}

	public void onKeyReleased(UiEvent evt) {
		if (evt == null)
			return;
		int code = evt.getKeyCode();
		// Arrow keys go to a handler that does nothing.
		if (code == Canvas.LEFT || code == Canvas.DOWN || code == Canvas.RIGHT || code == Canvas.UP) {
			onCommandIgnored(evt);
		} else if (code == -7) {
			onBack(evt);
		} else if (code == -6) {
			handleTipDismiss(evt);
		} else if (code == Canvas.FIRE) {

			handleItemSelect(evt);
		}
	}

	/**
	 * Called when an item selected.
	 * 
	 * @param evt
	 */
	private void handleItemSelect(UiEvent evt) {
		// A menu command goes to EpgMainScreen. Otherwise something happens only when the active
		// tab is the video list.
		Object obj = evt.getSource();
		if (obj instanceof MenuItem) {
			MenuItem currentCommand = (MenuItem) obj;
			EpgMainScreen.handleMenuCommand(this, currentCommand);
		} else if (tabContainer.getActiveChild() == videoList) {
			IconTextItem videoItem = (IconTextItem) videoList.getActiveChild();
			if (videoItem == null)
				return;
			Object tag = videoItem.getTag();
			if (tag == null)
				return;
			ChannelInfo info = (ChannelInfo) tag;

			boolean buy = false;
			AppSettings settings = AppSettings.getInstance();
			// The purchase tip is shown only with a non-blank token and coins that are null, empty
			// or "0". For example, coins "5" or a blank token start the download thread directly.
			if (settings.token != null && settings.token.trim().length() > 0) {
				UserProfile user = UserProfile.instance;
				DisplayCanvas
						.logDebug("user.userlevel=" + user.coins);
				if (user.coins != null && user.coins.length() != 0) {
					if (user.coins.equals("0")) {
						buy = true;
					}
				} else {
					buy = true;
				}
			}

			if (buy) {
				EpgMainScreen.showPlayTip(this.screen, settings.token, info);
			} else {
				new Thread(new DownloadLauncher(this, this, info)).start();
			}
		}

	}

	private void handleTipDismiss(UiEvent evt) {
		// Only DialogBox views are handled. A "playtips" dialog first runs the registry "buy"
		// command, then closes like any other dialog.
		Component dialog = evt.getView();
		if (dialog == null || !(dialog instanceof DialogBox))
			return;
		String dialogId = ((DialogBox) dialog).getId();
		if (dialogId.equals("playtips")) {
			EpgMainScreen.handleMenuCommand(this, (MenuItem) ComponentRegistry.getComponent("buy"));
		}

		dialog.onExit();
	}

	/**
	 * Resets mode, removes the loading view and restores the plain look and captions of both
	 * commands. It then makes this screen the TaskDispatcher listener again.
	 */
	private void restoreView() {
		setMode(0);
		EpgMainScreen.dismissLoading(this, this.screen);

		Image img = null;
		screen.getLeftCommand().setVisible(true);
		screen.getLeftCommand().setDrawBorder(false);
		screen.getLeftCommand().setBackground(img);
		screen.getRightCommand().setDrawBorder(false);
		screen.getRightCommand().setCaption("\u8FD4  \u56DE");
		screen.getRightCommand().setVisible(true);
		screen.getRightCommand().setBackground(img);

		TaskDispatcher.listener = this;
	}

	private void onBack(UiEvent evt) {

		// 下载文件中，需要先中断url连接
		if (mode == 1 || mode == 3) {
			// The cancel flag is set on TaskDispatcher, and the screen stays open in its normal
			// state.
			TaskDispatcher.setCancelled(true);
			
			setMode(0);
			restoreView();
			return;
		}

		// 当点击了软键之后，点击后退按钮，需要隐藏出只有单个软键的界面
		if (this.screen.getLeftCommand() != null && this.screen.getLeftCommand().isExpanded()) {
			this.screen.getLeftCommand().onExit();
			return;
		}

		if (this.screen.popup != null && this.screen.popup.isVisible()) {
			String popupId = this.screen.popup.getId();

			Object source = this.screen.popup.getTag();
			this.screen.popup.onExit();

			// Closing the play tip with this key starts the download for the channel stored in the
			// tip's tag, without going to purchase.
			if (popupId != null && popupId.equals("playtips") && source != null) {

				ChannelInfo item = (ChannelInfo) source;
				new Thread(new DownloadLauncher(this, this, item)).start();
			}

			return;
		}

		if (listener != null) {
			listener.showScreen();
			if (listener instanceof EpgMainScreen) {
				DisplayCanvas.setOverlay(null);
				this.screen.setMarginLeft(0);
				this.screen.setMarginTop(0);

				// The screen is moved to x 240 and handed to TaskScheduler after onExit.
				this.screen.setLeft(240);

				this.screen.onExit();
				TaskScheduler.schedule(this.screen);

			}
		}

		// 释放picturesView中的图片
		if (pictureView != null && pictureView.children.size() > 0) {

			for (int i = 0; i < pictureView.children.size(); i++) {

				((StateImageView) pictureView.children.elementAt(i)).release();
			}
			pictureView.children.removeAllElements();
		}

		// The screen is released even when no listener is set.
		this.screen.release();
		System.gc();

	}

	private void onCommandIgnored(UiEvent evt) {

	}

	public void onKeyPressed(UiEvent evt) {
	}

	public void showScreen() {
		// restoreView runs before the null check and calls screen.getLeftCommand(), so screen must
		// still exist here.
		restoreView();
		if (this.screen != null) {

			TaskDispatcher.listener = this;

			screen.setLeft(0);
			// The left margin of 240 puts the content off to the right when the screen is first
			// scheduled.
			screen.setMarginLeft(240);
			screen.setMarginTop(0);
			screen.show();
			screen.setListener(this);

			exitMenu.setCaption("返  回");
			TaskScheduler.schedule(screen);

			DisplayCanvas.pushScreen(screen);

			DisplayCanvas.previousScreen = null;
			DisplayCanvas.setOverlay(null);
		}

	}

	public Object[] getItems() {
		return args;
	}

	public void addItem(Object obj) {

		// A null result is a network failure: the view is restored and a message shows for 3000
		// ms.
		if (obj == null) {
			this.restoreView();
			EpgMainScreen.showMessage(screen, "网络异常，请重试", null, null, 3000);
			return;
		}
		if (obj instanceof ServiceListResponse) {
			ServiceListResponse sls = (ServiceListResponse) obj;
			if (0 == sls.resultCode) {
				DisplayCanvas.logDebug("正确取到服务列表结果");
				// 取到服务列表结果，显示订购屏幕
				ServiceOrderScreen oos = new ServiceOrderScreen();
				oos.parentScreen = this;
				// The order screen is filled from the shared SubscriptionState singleton, not from
				// the response object.
				oos.onServiceListLoaded(SubscriptionState.getInstance());
				oos.showScreen();
				return;
			} else {
				this.restoreView();
				EpgMainScreen.showMessage(screen, "获取订购套餐失败，请稍候重试！", null, null, 3000);
			}
		}
	}

	public void addLabel(String label) {

	}

}
