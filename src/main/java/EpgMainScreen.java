/*
 * Runs the main program-guide screen: init builds the option and quit soft commands and the option
 * submenu on the shared epgMenu panel, then raises either an update prompt or a notice. Key
 * releases on the panel arrive at onKeyReleased and are split into navigation, right-soft-key,
 * left-soft-key and fire handlers, which branch on the visible popup's id ("updatetip", "exittip",
 * "playtips") or on the selected item's tag. Slow work goes through showLoading, which covers the
 * panel with a spinner overlay, and TaskDispatcher.enqueue; the task reads its arguments from
 * getItems and reports back through addItem, whose branches either open a result screen or call
 * restoreView to drop the overlay. The static loadingBar, loadingForm, epgMenu and exitTip are
 * shared with the static helpers, so one loading overlay is tracked at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class EpgMainScreen implements StateListener, ResourceCallback,
        DataCollection {
    /**
     * The shared main panel, static so the static helpers (for example the "buy" command) can put
     * a loading overlay over it; init fetches it from the registry only while it is still null.
     */
    public static Panel epgMenu = null;

    /**
     * Left soft command, a new MenuItem that copies only the position, size and fill of the
     * "optionMenu" template; buildMenus fills its submenu, and handleBack closes that submenu when
     * it is expanded.
     */
    private MenuItem optionMenu;

    /**
     * Right soft command, taken as the registry instance itself rather than a copy; showLoading
     * hides it, and restoreView makes it visible again and resets its caption.
     */
    private MenuItem quitItem;

    /**
     * Shows the text of the carousel's active item; handleNavigation updates it, and addItem
     * passes its text on as the title of the program list.
     */
    private ScrollingLabel epgTitle;

    /**
     * Carousel whose active item's text picks the sub page "sub_" + text in handleNavigation.
     */
    private static CarouselMenu channelList;

    /**
     * Last sub page found in the registry; it keeps its old value when a lookup returns null, so
     * navigation goes on with the previous page.
     */
    private ListView currentSubPage;

    /**
     * New panel that copies the bounds, background and fill of the "foot" template and is added as
     * a child of epgMenu.
     */
    private Panel footerForm;

    public static FileBrowserScreen displayManager;

    // 1 while a loading task is running, 0 otherwise
    private int mode = 0;

    /**
     * Created on the first Channel result that has programs and reused for every later one.
     */
    public ProgramListView channelListView;

    public static Panel logoForm = null;
    
    /**
     * Set only by showNotice, and only when a non-blank notice was actually shown.
     */
    public static boolean noticeShown = false;

    /**
     * Spinner of the current loading overlay, null while no overlay is up; showLoading sets it,
     * and dismissLoading and restoreView clear it.
     */
    public static LoadingSpinner loadingBar;

    /**
     * Panel that holds the spinner and a cancel right command; it is pushed as the screen while
     * loading runs.
     */
    public static Panel loadingForm;

    /**
     * Fill color that showLoading applies to the spinner as its last step.
     */
    public static int whiteColor = 0xFFFFFF;

    /**
     * Rebuilt on every showLoading call as a copy of the "exit" template, placed on side 1 with a
     * cancel caption so the right key on the overlay reaches the listener.
     */
    public static MenuItem exitMenu;
    
    /**
     * Created on the first "downloadlist" command and reused for every later one, with only its
     * listener replaced.
     */
    public static DownloadPage downloadList;

    /**
     * One dialog reused for every exit prompt; showExitTip resets all of its properties on each
     * call.
     */
    static DialogBox exitTip;

    public void init() {
        // Later calls reuse the panel already held, so layout set on it earlier stays.
        if (epgMenu == null) {
            epgMenu = (Panel) ComponentRegistry.getComponent("epgMenu");
        }
        logoForm = (Panel) ComponentRegistry.getComponent("logo");
        channelList = (CarouselMenu) ComponentRegistry.getComponent("channellist");
        epgTitle = (ScrollingLabel) ComponentRegistry.getComponent("epgtitle");
        // first menu
        MenuItem omTemplate = (MenuItem) ComponentRegistry.getComponent("optionMenu");
        // A fresh item is built instead of using the template, so the template keeps its own
        // state; only geometry and fill are carried over.
        optionMenu = new MenuItem();
        optionMenu.setLeft(omTemplate.getLeft());
        optionMenu.setTop(omTemplate.getTop());
        optionMenu.setWidth(omTemplate.getWidth());
        optionMenu.setHeight(omTemplate.getHeight());
        optionMenu.setSelected(false);
        optionMenu.setSide(0);
        optionMenu.setMode(1);
        optionMenu.setCaption("\u9009  \u9879");
        optionMenu.setFillColor(omTemplate.getFillColor());
        // second menu - quit
         quitItem = (MenuItem) ComponentRegistry.getComponent("quit");
         quitItem.setShowFrame(false);
        footerForm = new Panel();
        Panel fTemplate = (Panel) ComponentRegistry
                .getComponent("foot");
        footerForm.setLeft(fTemplate.getLeft());
        footerForm.setTop(fTemplate.getTop());
        footerForm.setWidth(fTemplate.getWidth());
        footerForm.setHeight(fTemplate.getHeight());
        footerForm.setBackground(fTemplate.getBackground());
        footerForm.setFillColor(fTemplate.getFillColor());
        // The footer is added before the soft commands are set on the panel.
        epgMenu.addChild(footerForm);
        epgMenu.setLeftCommand(optionMenu);
        epgMenu.setRightCommand(quitItem);
        // buildMenus returns at once when optionMenu is null, so it must follow the creation of
        // optionMenu above.
        buildMenus();

        // From here on, key events from epgMenu reach onKeyReleased of this object.
        epgMenu.setListener(this);
        epgMenu.setEnabled(true);
        // Focus goes to the carousel so the first navigation key reads its active item.
        epgMenu.setActiveChild(channelList);
        AppSettings appSettings = AppSettings.getInstance();
		// The trimmed URL must be longer than one character; for example "a" counts as no update
		// and the notice is shown instead. When the update prompt is shown, the notice is deferred
		// until handleBack closes the prompt.
		if (appSettings.updateUrl != null && appSettings.updateUrl.trim().length() > 1) {
			showUpdatePrompt(epgMenu);
		}else{
			showNotice();
		}
    }
    
    /**
     * Builds the "updatetip" dialog and sets it as pScreen's popup, which is how handleBack and
     * handleConfirm recognise it. With updateType 2 only a confirm text is set, so the prompt
     * offers no cancel; with 1 it offers both; any other value leaves the message unset. Centering
     * assumes a 240x320 screen: (240 - width) >> 1 halves the spare width, so a 210-pixel dialog
     * gets left 15. The footer is a throwaway Component that loads the "bot_line" image at the
     * dialog's width and footer height, only to hand that image to setFooterImage.
     */
    public void showUpdatePrompt(Component pScreen){
    	AppSettings appSettings = AppSettings.getInstance();
    	DialogBox updatetip = new DialogBox();
        updatetip.setVisible(true);
        updatetip.setId("updatetip");
        updatetip.setLeftText("\u786e  \u8ba4");
        if (appSettings.updateType ==  2){
        	updatetip.setText("您的客户端版本太旧，请升级");
        }else if (appSettings.updateType ==  1){
        	updatetip.setText("检测到新的版本，是否需要升级?");
        	updatetip.setRightText("\u53d6  \u6d88");
        }
        updatetip.setMaxWidth(210);
        updatetip.setMaxHeight(290);
        updatetip.setLeft((240 - updatetip.getWidth()) >> 1);
        updatetip.setTop((320 - updatetip.getHeight()) >> 1);
        updatetip.setFillColor(0xFFFFFF);

        Component updateForm = new Component();
        updateForm.setWidth(updatetip.getWidth());
        updateForm.setHeight(updatetip.getFooterHeight());
        updateForm.setBackgroundImage("bot_line");
        updateForm.setAlign(1);
        Image midImg = updateForm.getBackground();
        updatetip.setFooterImage(midImg);

        updatetip.setSelected(true);

        pScreen.popup = updatetip;
        updatetip.show();

    }

    /**
     * Returns to the idle state through restoreView, then repaints the dirty regions and marks the
     * app as started.
     */
    public void showScreen() {
        restoreView();
        DisplayCanvas.flushDirtyRegions();
        WonHot.started = true;
    }

    /**
     * Tears down the loading overlay and hands the screen back to pScreen. Each part is checked
     * for null, so with no overlay up only the pScreen steps run. pScreen is re-enabled, pushed
     * and given the listener again because showLoading disabled it; both static fields are then
     * nulled so the next showLoading starts from scratch.
     */
    public static void dismissLoading(StateListener listener, Panel pScreen) {
        if (loadingBar != null) {
            loadingBar.deactivate();
            loadingBar.release();
        }
        if (loadingForm != null) {
            loadingForm.removeChild(loadingBar);
            loadingForm.getRightCommand().setVisible(false);
        }
        if (pScreen != null) {
            pScreen.setEnabled(true);
            DisplayCanvas.pushScreen(pScreen);
            pScreen.setListener(listener);
        }

        loadingBar = null;
        loadingForm = null;
    }

    /**
     * pScreen must not be null, since it is disabled without a check. The spinner is 140 wide at
     * left 50, which centres it on a 240-wide screen (50 + 140 + 50), and its top is 320 - 80 - 2
     * = 238, so it ends 2 pixels above the bottom. loadingForm takes exactly the spinner's bounds
     * and is pushed on top. Its listener receives the cancel key, which for this class lands in
     * handleBack with mode 1, cancelling the task.
     */
    public static void showLoading(StateListener listener, Panel pScreen) {

        MenuItem exitTemplate = (MenuItem) ComponentRegistry.getComponent("exit");
        exitMenu = new MenuItem();
        exitMenu = (MenuItem) exitTemplate.copyStateTo(exitMenu);
        exitMenu.setVisible(true);
        exitMenu.setSide(1);
        exitMenu.setCaption("\u53d6  \u6d88");

        // Clears any overlay first so it is not drawn above the loading panel.
        DisplayCanvas.setOverlay(null);
        pScreen.setEnabled(false);

        loadingBar = new LoadingSpinner();
        loadingBar.setText("\u8f7d\u5165\u4e2d...");
        loadingBar.setLeft(50);
        loadingBar.setWidth(140);
        loadingBar.setHeight(80);
        loadingBar
                .setTop(320 - loadingBar.getHeight() - 2);
        // The cached "loading_1" image is cut into animation frames for the spinner.
        Image[] imgs = ImageUtil
                .splitFrames((Image) UiConstants.imageCache
                        .get("loading_1"));
        loadingBar.setFrames(imgs);
        loadingBar.setAlign(1);
        loadingForm = new Panel();

        loadingForm.setLeft(loadingBar.getLeft());
        loadingForm.setTop(loadingBar.getTop());
        loadingForm.setWidth(loadingBar.getWidth());
        loadingForm.setHeight(loadingBar.getHeight());
        loadingForm.setFillColor(0xFFFFFF);
        loadingForm.setSelected(false);

        loadingForm.addChild(loadingBar);
        loadingForm.setRightCommand(exitMenu);
        loadingForm.setListener(listener);

        DisplayCanvas.pushScreen(loadingForm);
        // Scheduling the spinner starts its animation; dismissLoading later deactivates and
        // releases it.
        TaskScheduler.schedule(loadingBar);
        // The soft commands of the underlying screen are hidden; restoreView makes them visible again
        // only for epgMenu.
        if (pScreen.getLeftCommand() != null) {
            pScreen.getLeftCommand().setVisible(false);
        }
        if (pScreen.getRightCommand() != null) {
            pScreen.getRightCommand().setVisible(false);
        }

        loadingBar.setFillColor(whiteColor);
    }

    /**
     * Order matters: mode goes back to 0 first so a later right key no longer cancels a task,
     * dismissLoading then removes the overlay and pushes epgMenu, and only afterwards are the soft
     * commands that showLoading hid made visible again. TaskDispatcher's listener is pointed back
     * at this screen, since other screens may have replaced it.
     */
    private void restoreView() {
        setMode(0);
        epgMenu.setEnabled(true);
        dismissLoading(this, epgMenu);
        optionMenu.setVisible(true);
        optionMenu.setSelected(false);
        quitItem.setSelected(false);
        quitItem.setCaption("\u9000  \u51fa");
        quitItem.setVisible(true);
        epgMenu.setListener(this);
        TaskDispatcher.listener = this;
        DisplayCanvas.pushScreen(epgMenu);
        loadingBar = null;
    }

    /**
     * The title follows the carousel only when the key matches its orientation: LEFT or RIGHT on a
     * LEFT_RIGHT carousel, UP or DOWN on an UP_DOWN one; for example UP on a LEFT_RIGHT carousel
     * changes nothing. Until some "sub_" page has been found in the registry, the method returns
     * before touching the title.
     */
    public void handleNavigation(UiEvent event) {
        if (event == null) {
            return;
        }
        StateImageView sourceItem = (StateImageView) channelList.getActiveChild();
        ListView subPage = (ListView) ComponentRegistry
                .getComponent("sub_" + sourceItem.getText());

        if (subPage != null) {
            currentSubPage = subPage;
        }
        if (currentSubPage == null) {
            return;
        }

        if (event.getKeyCode() == Canvas.LEFT || event.getKeyCode() == Canvas.RIGHT) {
            if (channelList.getOrientation() == CarouselMenu.LEFT_RIGHT) {
                if (sourceItem != null && epgTitle != null) {
                    epgTitle.setCaption(sourceItem.getText());
                }
            }
        }
        if (event.getKeyCode() == Canvas.UP || event.getKeyCode() == Canvas.DOWN) {
            if (channelList.getOrientation() == CarouselMenu.UP_DOWN) {
                if (sourceItem != null && epgTitle != null) {
                    epgTitle.setCaption(sourceItem.getText());
                }
            }
        }
    }

    /**
     * Right soft key, checked in priority order: a running task (mode 1) is cancelled and the view
     * restored; otherwise an expanded option menu is closed; otherwise a visible popup is
     * dismissed according to its id; only when none of these apply, and the event's view has no
     * owner, is the exit prompt shown.
     */
    private void handleBack(UiEvent event) {
        if (quitItem != null) {
            quitItem.focused = false;

        }

        if (mode == 1) {
            TaskDispatcher.setCancelled(true);
            restoreView();
        } else if (optionMenu != null && optionMenu.isExpanded()) {
            optionMenu.onExit();
        } else if (epgMenu.popup != null && epgMenu.popup.isVisible()) {
            // After the update prompt is dismissed, the deferred notice from init is shown only
            // when its trimmed text is longer than one character.
            if (epgMenu.popup.getId().equals("updatetip")) {
                epgMenu.popup.onExit();
                AppSettings appSettings = AppSettings.getInstance();
                if (appSettings.noticeText != null
                        && appSettings.noticeText.trim().length() > 1) {
                    showNotice();
                } else {
                    epgMenu.popup.onExit();
                }
            }else if (epgMenu.popup.getId().equals("playtips")) {
                epgMenu.popup.onExit();
                Object obj = epgMenu.popup.getTag();
                if (obj != null && obj instanceof ProgramInfo) {
                    playChannel((ProgramInfo) obj);
                }
            }else{
            	epgMenu.popup.onExit();
            	}
        } else if (event.getView() != null
                && event.getView().getOwner() == null) {

            showExitTip(epgMenu);
        }

    }

    /**
     * Left soft key: acts only while a popup is visible, branching on its id. The exit prompt is
     * not dismissed first, because the app exits.
     */
    public void handleConfirm(UiEvent event) {
        if (epgMenu.popup != null && epgMenu.popup.isVisible()) {
            if (epgMenu.popup.getId().equals("updatetip")) {
                epgMenu.popup.onExit();
                WonHot.checkUpdate();         	
            }
            else if (epgMenu.popup.getId().equals("exittip")) {
                WonHot.exitApp();
            }else if (epgMenu.popup.getId().equals("playtips")) {
                // Confirming the pay tip closes it and runs the "buy" command, which shows the
                // loading overlay and queues task 5.
                epgMenu.popup.onExit();
                MenuItem buyMenu = (MenuItem) ComponentRegistry.getComponent("buy");
                // As for the option entry, mode 1 lets the right key cancel the buy task.
                setMode(1);
                handleMenuCommand(this, buyMenu);
            }
            else
            	{
            	epgMenu.popup.onExit();
            	}
        }
    }

    /**
     * Fire key. A MenuItem source runs its command; "buy" sets mode 1 first so the right key can
     * cancel the purchase task. Otherwise the tag of an IconTextItem decides: a ProgramInfo plays,
     * or first shows the pay tip when a non-blank token is set and the user's coins are null,
     * empty or exactly "0"; a SubChannel loads its channel through task 1; an untagged or
     * other-tagged item is matched by id.
     */
    private void handleItemSelected(UiEvent event) {
        Object itemObject = event.getSource();
        if (itemObject != null && itemObject instanceof MenuItem) {
            MenuItem item = (MenuItem) itemObject;
            if (item.getId().equals("buy")) {
                setMode(1);
            }
             handleMenuCommand(this, item);
        } else {
            Component source = event.getView();
            if (source != null && source instanceof IconTextItem) {
                IconTextItem cellItem = (IconTextItem) source;
                Object obj = cellItem.getTag();
                if (obj != null) {
                    if (obj instanceof ProgramInfo) {
                        ProgramInfo program = (ProgramInfo) obj;
                        boolean isShowTip = false;
                        AppSettings appSettings = AppSettings.getInstance();
                        if (appSettings.token != null
                                && appSettings.token.trim().length()>0) {
                            UserProfile user = UserProfile.instance;
                            
                            if(user.coins == null || user.coins.length() == 0 || user.coins.equals("0"))
                                isShowTip =true;
                        }
                        if (isShowTip) {
                            // The token string itself is passed as the dialog text, and the
                            // program travels as the dialog's tag.
                            showPlayTip(epgMenu, appSettings.token,
                            program);
                        }
                        else
                        {
	                        playChannel(program);
                        }
                    } else if (obj instanceof SubChannel) {
                        SubChannel sub = (SubChannel) obj;
                        setMode(1);
                        showLoading(this, epgMenu);
                        TaskDispatcher.listener = this;

                        // The channel id is stored before the task is queued, since the task reads
                        // its arguments through getItems; the result comes back to addItem.
                        Object[] p = new String[1];
                        p[0] = sub.channelId;
                        pendingArgs = p;
                        TaskDispatcher.enqueue(1);
                    } else {
                        String itemName = cellItem.getId();

                        if (itemName != null
                                && itemName.equalsIgnoreCase("mychannel")) {
                            ChannelFilterScreen myChannels = new ChannelFilterScreen();
                            myChannels.listener = this;
                            myChannels.showScreen();
                        } else if (itemName != null
                                && itemName.equalsIgnoreCase("animation")) {
                            // Toggles the shared flag, swaps the check icon to match and saves the
                            // user profile so the choice persists.
                            AppSettings.flag = !AppSettings.flag;
                            if (AppSettings.flag) {
                                cellItem.setIconByName("checked2");
                            } else {
                                cellItem.setIconByName("checked1");
                            }
                            UserProfile.saveInstance();
                        }
                    }
                }
            }
        }
    }

    public void playChannel(ProgramInfo program) {
        if (program.progUrl == null || program.progUrl.trim().length() < 1) {
            program.progUrl = program.hlUrl;
        }
        if (program.progUrl != null && program.progUrl.trim().length() >= 1) {
            setMode(1);
            showLoading(this, epgMenu);

            // The player gets this screen as listener, and the loading overlay shown above stays
            // up while it starts.
            ProgramPlayer player = new ProgramPlayer();
            player.listener = this;
            // any scheme other than rtsp is replaced by rtsp
            int i = program.progUrl.indexOf("://");
            if (i > 0
                    &&  !program.progUrl.substring(0, i).trim().equalsIgnoreCase("RTSP"))
            {
	            program.progUrl = program.progUrl.substring(i+3, program.progUrl.length());
            	program.progUrl = "rtsp://"+program.progUrl;
            
            }
            player.setProgram(program);
            player.setPlayType(1);
            player.play();
        } else {
            showMessage(epgMenu, "\u8282\u76ee\u6682\u65f6\u4e0d\u5b58\u5728",
                    null, null, 3000L);
        }
    }

    /**
     * Builds the "playtips" dialog at a fixed 230x220 with left 5, leaving 5 pixels on each side
     * of a 240-wide screen, and top (320 - 220) >> 1 = 50. itemObject is stored as the tag so that
     * both soft-key handlers can later play it.
     */
    public static void showPlayTip(Component screen,
                                         String showTip, Object itemObject) {

        String confirm = "\u786e  \u8ba4";
        String cancel = "\u53d6  \u6d88";
        DialogBox info = new DialogBox();
        info.setVisible(true);
        info.setId("playtips");
        info.setText("   " + showTip);
        info.setMaxWidth(210);
        info.setMaxHeight(290);
        info.setWidth(230);
        info.setHeight(220);
        info.setLeft(5);
        info.setTop((320 - info.getHeight()) >> 1);

        info.setFillColor(0xFFFFFF);
        info.setLeftText("\u786e  \u8ba4");
        info.setRightText("\u53d6  \u6d88");

        // bottom_line
        Component bottom = new Component();
        bottom.setWidth(info.getWidth());
        bottom.setHeight(info.getFooterHeight());
        bottom.setBackgroundImage("bot_line");
        bottom.setAlign(1);
        Image midImg = bottom.getBackground();
        info.setFooterImage(midImg);

        info.setSelected(true);
        Object args = null;

        screen.popup = info;
        info.setTag(itemObject);
        info.show();
    }

    /**
     * Static dispatcher shared with other screens: it branches on the item's id and passes
     * listener to any screen it opens; unknown ids do nothing. "buy" does not set mode itself, so
     * callers that want the right key to cancel the task must set it first. "commend" and
     * "contentSend" preload the SMS text from the item's tag.
     */
    public static void handleMenuCommand(StateListener listener, MenuItem item) {
        if (item.getId().equals("help")) {
            MessageScreen help = new MessageScreen(
                    "\u5e2e  \u52a9",
                    "-\u6309\u952e\u64cd\u4f5c\u8bf4\u660e-\n1.\u5de6\u53f3\u65b9\u5411\u952e\uff1a\u7ffb\u9875\u3001\u5207\u6362\u9891\u9053\u6216\u8005\u8282\u76ee\u5185\u5bb9;\n2.\u4e0a\u4e0b\u65b9\u5411\u952e\uff1a\u5411\u4e0a\u6216\u5411\u4e0b\u6eda\u52a8;\n3.OK\u952e\uff1a\u8fdb\u5165\u84dd\u8272\u6846\u9009\u4e2d\u8282\u76ee;\n4.\u5de6\u8f6f\u952e\uff1a\u9009\u62e9\u8fdb\u5165\u76f8\u5e94\u5c4f\u5e55\u5de6\u4e0b\u89d2\u663e\u793a\u529f\u80fd\uff0c\u6bd4\u5982\u9009\u9879\u3001\u7535\u8bdd\u8584\u3001\u8ba2\u8d2d\u7b49;\n5.\u53f3\u8f6f\u952e\uff1a\u9009\u62e9\u8fdb\u5165\u76f8\u5e94\u5c4f\u5e55\u53f3\u4e0b\u89d2\u663e\u793a\u529f\u80fd\uff0c\u6bd4\u5982\u9000\u51fa\u3001\u8fd4\u56de\u3001\u53d6\u6d88\u7b49;");
            help.listener = listener;
            help.showScreen();
        } else if (item.getId().equals("about")) {
            MessageScreen about = new MessageScreen(
                    "\u5173  \u4e8e",
                    "Wonhot 02.52\n\u7248\u6743\u6240\u6709:\u793a\u4f8b\u5f00\u53d1\u5546 Copyright 2007-2010\n\u4e1a\u52a1\u8d44\u8d28:\u4e07\u82b1\u7b52\u7531\u793a\u4f8b\u8fd0\u8425\u5546\u8d1f\u8d23\u624b\u673a\u5e7f\u64ad\u7535\u89c6\u4e1a\u52a1\u96c6\u6210\u64ad\u63a7\uff0c\u53ca\u89c6\u97f3\u9891\u8282\u76ee\u5185\u5bb9\u7684\u5408\u6cd5\u5408\u89c4\u6027\u5ba1\u6838 (\u793a\u4f8b\u8fd0\u8425\u5546\u62e5\u6709\u56fd\u5bb6\u5e7f\u7535\u603b\u5c40\u9881\u53d1\u7684\u300a\u4fe1\u606f\u7f51\u7edc\u4f20\u64ad\u89c6\u542c\u8282\u76ee\u8bb8\u53ef\u8bc1\u300b\uff0c\u8bb8\u53ef\u8bc1\u53f7:0102004 \uff0c\u793a\u4f8b\u5f00\u53d1\u5546\u589e\u503c\u4e1a\u52a1\u7ecf\u8425\u8bb8\u53ef\u8bc1\u53f7:B2-20070285)\u3002\n\u8b66\u544a:\u672c\u4ea7\u54c1\u53d7\u4e2d\u534e\u4eba\u6c11\u5171\u548c\u56fd\u7248\u6743\u6cd5\u53ca\u56fd\u9645\u7248\u6743\u6761\u7ea6\u548c\u5176\u4ed6\u77e5\u8bc6\u4ea7\u6743\u6cd5\u53ca\u6761\u7ea6\u7684\u4fdd\u62a4\u3002\u7528\u6237\u4ec5\u83b7\u5f97\u672c\u8f6f\u4ef6\u4ea7\u54c1\u7684\u4f7f\u7528\u6743\u3002  \n\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\nWeb\u7f51\u7ad9\uff1awww.portal.example");
            about.listener = listener;
            about.showScreen();
        } else if (item.getId().equals("buy")) {
            showLoading(listener, epgMenu);
            TaskDispatcher.enqueue(5);
        } else if (item.getId().equals("quit")) {
            showExitTip(epgMenu);
        } else if (item.getId().equals("commend")) {
            SmsComposeScreen m = new SmsComposeScreen();
            Object obj = item.getTag();
            if (obj != null) {
                m.setContent(obj.toString());
            }
            m.listener = listener;
            m.showScreen();
        } else if (item.getId().equals("contentSend")) {
            SmsComposeScreen m = new SmsComposeScreen();
            m.setTitle("\u5185\u5bb9\u8f6c\u53d1");
            Object obj = item.getTag();
            if (obj != null) {
                m.setContent(obj.toString());
            }
            m.listener = listener;
            m.showScreen();
        } else 	if (item.getId().equals("downloadlist")) {
        	// The download manager is initialised and started only when it is not already running,
        	// so repeated commands do not restart it.
        	if(! DownloadManager.running) {
        		DownloadManager.initialize();
        		DownloadManager.start();
        	}
        	if(downloadList==null) {
        		downloadList = new DownloadPage();
        	}
        	downloadList.listener = listener;
    		downloadList.showScreen();
    		
    	} else 	if (item.getId().equals("fileSystem")) {
    		// The file browser is opened on a new thread through ShowPanelTask, so this call
    		// returns at once.
    		new Thread(new ShowPanelTask(listener)).start();

		}
    }

    public void onKeyPressed(UiEvent event) {
    }

    /**
     * Every key is handled on release; the four direction keys share one handler, and keys other
     * than these six are ignored.
     */
    public void onKeyReleased(UiEvent event) {
        if (event == null)
            return;
        DisplayCanvas.logDebug(event.toString());
        int keyCode = event.getKeyCode();
        if (keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT
                || keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
            handleNavigation(event);
        } else if (keyCode == -7) {
            // right soft key
            handleBack(event);
        } else if (keyCode == -6) {
            // left soft key
            handleConfirm(event);
        } else if (keyCode == Canvas.FIRE) {
            handleItemSelected(event);
        }
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Builds an "userinfotip" dialog centred like the update prompt, with no soft-key texts; both
     * soft-key handlers reach their generic branch and simply close it. The dialog is returned so
     * the caller can change it further.
     */
    public static DialogBox showUserInfoTip(Component screen,
                                          String showTip) {
        DialogBox info = new DialogBox();
        info.setVisible(true);
        info.setId("userinfotip");
        info.setText("   " + showTip);
        info.setMaxWidth(210);
        info.setMaxHeight(290);
        info.setLeft((240 - info.getWidth()) >> 1);
        info.setTop((320 - info.getHeight()) >> 1);
        info.setFillColor(0xFFFFFF);

        Component bottom = new Component();
        bottom.setWidth(info.getWidth());
        bottom.setHeight(info.getFooterHeight());
        bottom.setBackgroundImage("bot_line");
        bottom.setAlign(1);
        Image midImg = bottom.getBackground();
        info.setFooterImage(midImg);

        info.setSelected(true);

        screen.popup = info;
        info.show();
        return info;

    }
    
    /**
     * Shown only when the trimmed notice text is not empty; the title is joined straight onto the
     * text with no separator.
     */
    public void showNotice( ) {

        AppSettings appSettings = AppSettings.getInstance();
		if (appSettings.noticeText != null
                && appSettings.noticeText.trim().length() > 0) {
			MessageScreen about = new MessageScreen("\u516c\u544a", appSettings.noticeTitle + appSettings.noticeText);
			about.listener = this;
			about.showScreen();
	        noticeShown = true;
		}
    }

    /**
     * Returns at once: DelayedMessageTask runs on its own thread and gets the text, the screen,
     * the optional command captions and the timeout in milliseconds.
     */
    public static void showMessage(Component screen,
                                         final String showTip, final String commandLeft, final String commandRight, final long timeout) {

        new Thread(new DelayedMessageTask( showTip,  screen,  commandLeft,  commandRight,  timeout)).start();
    }

    public void onValueChanged(String name, String value) {
    }

    /**
     * Reuses the one exitTip dialog but sets every property again and rebuilds its footer on each
     * call. As the screen's popup, confirming it exits the app and the right key closes it through
     * handleBack's generic branch.
     */
    public static Component showExitTip(Component screen) {
        if(exitTip==null) {
        	exitTip = new DialogBox();
        }

        exitTip.setVisible(true);
        exitTip.setId("exittip");
        exitTip.setLeftText("\u786e  \u8ba4");
        exitTip.setRightText("\u53d6  \u6d88");
        exitTip.setText("您确认要退出万花筒吗? 欢迎访问: http://wap.portal.example");
        exitTip.setMaxWidth(210);
        exitTip.setMaxHeight(290);
        exitTip.setLeft((240 - exitTip.getWidth()) >> 1);
        exitTip.setTop((320 - exitTip.getHeight()) >> 1);
        exitTip.setFillColor(0xFFFFFF);

        Component bottom = new Component();
        bottom.setWidth(exitTip.getWidth());
        bottom.setHeight(exitTip.getFooterHeight());
        bottom.setBackgroundImage("bot_line");
        bottom.setAlign(1);
        Image midImg = bottom.getBackground();
        exitTip.setFooterImage(midImg);

        exitTip.setSelected(true);

        screen.popup = exitTip;
        exitTip.show();

        return exitTip;
    }

    public void addLabel(String msg) {
    }

    public void onImageReady(ImageLoader loader, Image img) {
    }

    /**
     * Returns without effect when optionMenu is null, so it must run after init has created it.
     * Every entry gets the same styling and is registered under its id, which lets handleConfirm
     * fetch "buy" by id. The submenu order is about, help, local files, buy, recommend.
     */
    public void buildMenus() {
        if (optionMenu == null)
            return;

        optionMenu.setHighlight(true);

        // second quit menu
        MenuItem en = new MenuItem();
        en.setMode(0);
        en.setBackgroundImage("menu_bar");
        en.setAlignFromString("BOTTOM");
        en.setTextColor(0);
        en.setFillColor(0xFFFFFF);
        en.setDrawBorder(true);
        en.setFocusColor(0xFFFFFF);
        en.setShowFrame(false);
        en.setCaption("\u9000    \u51fa");
        en.setId("quit");

        // first  
        MenuItem enAbout = new MenuItem();
        enAbout.setMode(0);
        enAbout.setBackgroundImage("menu_bar");
        enAbout.setAlignFromString("BOTTOM");
        enAbout.setTextColor(0);
        enAbout.setFillColor(0xFFFFFF);
        enAbout.setDrawBorder(true);
        enAbout.setFocusColor(0xFFFFFF);
        enAbout.setShowFrame(false);
        enAbout.setCaption("\u5173    \u4e8e");
        enAbout.setId("about");
        optionMenu.addChild(enAbout);
        ComponentRegistry.registerComponent(enAbout.getId(), enAbout);

        MenuItem enHelp = new MenuItem();
        enHelp.setMode(0);
        enHelp.setBackgroundImage("menu_bar");
        enHelp.setAlignFromString("BOTTOM");
        enHelp.setTextColor(0);
        enHelp.setFillColor(0xFFFFFF);
        enHelp.setDrawBorder(true);
        enHelp.setFocusColor(0xFFFFFF);
        enHelp.setShowFrame(false);
        enHelp.setCaption("\u5e2e    \u52a9");
        enHelp.setId("help");
        optionMenu.addChild(enHelp);
        ComponentRegistry.registerComponent(enHelp.getId(), enHelp);

        MenuItem fileSystemItem = new MenuItem();
        fileSystemItem.setId("fileSystem");
        fileSystemItem.setMode(0);
        fileSystemItem.setBackgroundImage("menu_bar");
        fileSystemItem.setAlignFromString("BOTTOM");
        fileSystemItem.setTextColor(0);
        fileSystemItem.setFillColor(0xFFFFFF);
        fileSystemItem.setDrawBorder(true);
        fileSystemItem.setFocusColor(0xFFFFFF);
        fileSystemItem.setShowFrame(false);
        fileSystemItem.setCaption("本地文件");
        optionMenu.addChild(fileSystemItem);
        ComponentRegistry.registerComponent(fileSystemItem.getId(), fileSystemItem);

        MenuItem enBuy = new MenuItem();
        enBuy.setMode(0);
        enBuy.setBackgroundImage("menu_bar");
        enBuy.setAlignFromString("BOTTOM");
        enBuy.setTextColor(0);
        enBuy.setFillColor(0xFFFFFF);
        enBuy.setDrawBorder(true);
        enBuy.setFocusColor(0xFFFFFF);
        enBuy.setShowFrame(false);
        enBuy.setCaption("\u8ba2    \u8d2d");
        enBuy.setId("buy");
        optionMenu.addChild(enBuy);
        ComponentRegistry.registerComponent(enBuy.getId(), enBuy);

        MenuItem enCommend = new MenuItem();
        enCommend.setMode(0);
        enCommend.setBackgroundImage("menu_bar");
        enCommend.setAlignFromString("BOTTOM");
        enCommend.setTextColor(0);
        enCommend.setFillColor(0xFFFFFF);
        enCommend.setDrawBorder(true);
        enCommend.setFocusColor(0xFFFFFF);
        enCommend.setShowFrame(false);
        enCommend.setCaption("好友推荐");
        enCommend.setId("commend");
        // The recommendation entry's tag becomes the SMS text: the configured recommendText when
        // it is non-blank, otherwise the fixed default.
        AppSettings appSettings = AppSettings.getInstance();
		if (appSettings.recommendText != null
                && appSettings.recommendText.trim().length() > 0) {
			enCommend.setTag(appSettings.recommendText);			
		}else{
			enCommend.setTag("移动万花筒好看又好玩，快来注册吧！");
		}
        optionMenu.addChild(enCommend);
        ComponentRegistry.registerComponent(enCommend.getId(), enCommend);

            MenuItem contentSend = new MenuItem();
            contentSend.setId("contentSend");
            contentSend.setMode(0);
            contentSend.setBackgroundImage("menu_bar");
            contentSend.setAlignFromString("BOTTOM");
            contentSend.setTextColor(0);
            contentSend.setFillColor(0xFFFFFF);
            contentSend.setDrawBorder(true);
            contentSend.setFocusColor(0xFFFFFF);
            contentSend.setShowFrame(false);
            contentSend.setCaption("\u5185\u5bb9\u8f6c\u53d1");
            // contentSend is only registered, not added to the submenu, so it is reachable through
            // registry lookup.
            ComponentRegistry.registerComponent(contentSend.getId(), contentSend);
    }

    /**
     * Arguments for the next queued task, handed out by getItems; the SubChannel branch fills it
     * with a one-element array holding the channel id.
     */
    private Object[] pendingArgs;

    public Object[] getItems() {
        return pendingArgs;
    }

    /**
     * Result callback for queued tasks. A null result means the request failed: the view is
     * restored and a message shown for 3000 ms. A Channel with programs opens the reused
     * ProgramListView, with this screen as the way back; a ServiceListResponse with result code 0
     * opens a ServiceOrderScreen fed from the SubscriptionState singleton, and any other code
     * restores the view with an error message. A result of any other type changes nothing, so the
     * overlay stays up.
     */
    public void addItem(Object arg) {
        if (arg == null) {
            restoreView();
            EpgMainScreen.showMessage(EpgMainScreen.epgMenu, "网络异常，请重试", null, null, 3000L);
            return;
        }
        if (arg instanceof Channel) {
            Channel channel = (Channel) arg;
            if (channel.subchannels != null) {
                // Only the subchannel count is logged; the subchannels themselves are not used
                // here.
                DisplayCanvas
                        .logDebug("channel.subs.size=" + channel.subchannels.length);
            }
            if (channel.programs != null) {
                if (channelListView == null) {
                    channelListView = new ProgramListView();
                }
                channelListView.previousScreen = this;
                channelListView.setChannel(channel, epgTitle.getText());
                channelListView.showScreen();
            } else {
                // a channel without programs opens nothing: the screen goes back to idle
                restoreView();
            }
        } else if (arg instanceof ServiceListResponse) {
            ServiceListResponse result = (ServiceListResponse) arg;
            DisplayCanvas.logDebug("取服务列表返回码:" + result.resultCode);
            if (0 == result.resultCode) {
                DisplayCanvas.logDebug("正确取到服务列表结果");
    			ServiceOrderScreen subPackageHostSessionListView =new ServiceOrderScreen();
    			subPackageHostSessionListView.parentScreen = this;
				SubscriptionState pitem = SubscriptionState.getInstance();
				subPackageHostSessionListView.onServiceListLoaded(pitem);
				subPackageHostSessionListView.showScreen();

            } else {
                restoreView();
                EpgMainScreen.showMessage(EpgMainScreen.epgMenu, "获取订购套餐失败，请稍候重试！", null,
						null, 3000L);
			}
		}
	}

}
