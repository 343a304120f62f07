/*
 * Builds and drives a detail screen for one video: a title bar, a footer with option and back
 * commands, and a scrolling info panel holding an image plus play and download buttons.
 * loadVideoInfo takes a ChannelInfo, rewrites its play URL to rtsp and its download URL to http,
 * derives a local file name, checks whether that file exists, and fills the panel text; if
 * DownloadManager.tasks lists a task for the same file, that task's callback is pointed at this
 * screen. Key releases arrive through onKeyReleased and are routed to play, download, back or menu
 * handling. Download progress and completion come back through onRange and onEvent, which rewrite
 * the status line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class VideoInfoScreen implements StateListener,DataCollection,EventListener{
	private Panel mainView;
	private MenuItem optionCommand;
	private MenuItem backCommand;
	private Panel footer;
	private ScrollingLabel titleBar;
	/**
	 * handleBack treats 1 and 3 as cancellable busy states; resetView puts it back to 0.
	 */
	private int viewState = 0;
	/**
	 * Shown again by handleBack when no menu is open.
	 */
	public StateListener previousScreen;
	
	ScrollPanel infoPanel;
	MenuItem playButton,downloadButton,feedbackItem;
    
	/**
	 * Per-video values filled by loadVideoInfo and emptied by clearPlayInfo; downloaded records
	 * whether localPath held an existing file at the last check or a download has since finished.
	 */
	String downloadUrl = "";
	String localPath = "";
	String playUrl = "";
	String statusText = "";
	String descriptionText = "";
	String fileName = "";
	String videoTitle = "";
	boolean downloaded = false;
	
	/**
	 * Returned by getItems; clearPlayInfo is the only place in this class that assigns it, setting
	 * it to null.
	 */
	Object [] pendingArgs;
	
	/**
	 * Lays out a 240 by 320 view whose title bar, footer and two commands are copies of shared
	 * registry components with this screen's own settings.
	 */
	public VideoInfoScreen()
	{
		mainView = new Panel();
		mainView.setId("videoInfoView");
		mainView.setLeft(0);
		mainView.setTop(0);
		mainView.setWidth(240);
		mainView.setHeight(320);
		
		ScrollingLabel titlebar = (ScrollingLabel)ComponentRegistry.getComponent("epgtitle");
		Panel reskAreaStripe = (Panel)ComponentRegistry.getComponent("foot");
		MenuItem sampleMenuItem = (MenuItem)ComponentRegistry.getComponent("optionMenu");
		MenuItem backMenuItem = (MenuItem)ComponentRegistry.getComponent("exit");

		this.titleBar = new ScrollingLabel();
    	this.titleBar = (ScrollingLabel) titlebar.copyStateTo(this.titleBar);
        this.titleBar.setBackgroundImage("bot_line");
        this.titleBar.setAlign(1);        
        this.titleBar.addChild(EpgMainScreen.logoForm);
		this.mainView.addChild(this.titleBar);		
		
		this.footer = new Panel();
		this.footer = (Panel)reskAreaStripe.copyStateTo(this.footer);
        this.footer.setBackgroundImage("bot_line");
        this.footer.setAlign(1);
        
        this.footer.setDrawBorder(true);
		this.mainView.addChild(this.footer);
		
		this.optionCommand = new MenuItem();
		this.optionCommand = (MenuItem)sampleMenuItem.copyStateTo(this.optionCommand);
		// The copied option command is emptied so buildMenu can fill it with this screen's
		// entries.
		this.optionCommand.children.removeAllElements();				
		this.optionCommand.setMode(1);          
		this.optionCommand.setVisible(true);
		this.optionCommand.setSide(0);
		this.optionCommand.setCaption("选  项");
		this.mainView.setLeftCommand(this.optionCommand);
		this.backCommand = new MenuItem();
		this.backCommand = (MenuItem)backMenuItem.copyStateTo(this.backCommand);         
		this.backCommand.setVisible(true);
		this.backCommand.setSide(1);
		this.backCommand.setCaption("返  回");
		this.mainView.setRightCommand(this.backCommand);
		
		// Must follow setLeftCommand: buildMenu reads the left command back and returns early
		// without it.
		buildMenu();
				
		this.mainView.setListener(this);
		this.mainView.setEnabled(true);
		playButton = new MenuItem();
		playButton.setId("bt_play");
		playButton.setWidth(80);
		playButton.setHeight(UiConstants.smallFont.getHeight()+4);
		playButton.setFocusColor(0xff);
		playButton.setTextColor(0xffffff);
		playButton.setFillColor(0xaaaaaa);
		playButton.setDrawBorder(true);
        playButton.setBackgroundImage("bot_line");
        playButton.setAlign(1); 
        playButton.setCaption("在线观看");
        playButton.setLeft((240-playButton.getWidth())>>1);
        // Places the play button 3 pixels above the footer.
        playButton.setTop(320-this.footer.getHeight()-playButton.getHeight()-3);
		
		downloadButton = new MenuItem();
		downloadButton.setId("bt_download");
		downloadButton.setWidth(80);
		downloadButton.setHeight(UiConstants.smallFont.getHeight()+4);
		downloadButton.setFocusColor(0xff);
		downloadButton.setTextColor(0xffffff);
		downloadButton.setFillColor(0xaaaaaa);
		downloadButton.setDrawBorder(true);
        downloadButton.setBackgroundImage("bot_line");
        downloadButton.setAlign(1); 
        downloadButton.setCaption("下载视频");
        downloadButton.setLeft((240-downloadButton.getWidth())>>1);
        // Sits 3 pixels above the play button, so the play button's top must already be set.
        downloadButton.setTop(playButton.getTop()-3-downloadButton.getHeight());
        
        infoPanel = new ScrollPanel();
        infoPanel.setLeft(1);
        infoPanel.setTop(this.titleBar.getTop()+this.titleBar.getHeight()+2);
        infoPanel.setWidth(238);
        // Height runs from the panel's top down to the top of the footer.
        infoPanel.setHeight(320-this.footer.getHeight()-infoPanel.getTop());
        infoPanel.setTextColor(0x000000);
        infoPanel.setDrawBorder(true);
        infoPanel.setSelected(true);
        this.mainView.addChild(infoPanel);   
        Image cat = (Image)UiConstants.imageCache.get("ppcat");
        infoPanel.addImage(cat);
        infoPanel.addChild(playButton);
        infoPanel.addChild(downloadButton);
        // The play button starts as the panel's focused child.
        infoPanel.setActiveChild(playButton);
	}
	
	public void loadVideoInfo(ChannelInfo channelInfo)
	{
		String description = channelInfo.description;
		videoTitle = channelInfo.channelName;
		downloadUrl = channelInfo.downloadUrl;
		this.playUrl = channelInfo.channelUrl;
		if(description != null)
			feedbackItem.setTag(description);
		
		if(playUrl != null && playUrl.trim().length() > 1)
		{
			// replace the scheme with rtsp
			int end = playUrl.indexOf("://");
			if(end >= 0 && playUrl.length() > end)
			{
				playUrl = playUrl.substring(end, playUrl.length());
				playUrl = "rtsp" + playUrl;
			}
		}
		if (videoTitle != null)
			titleBar.setCaption(videoTitle);
        if(downloadUrl != null)
        {
        	DisplayCanvas.logDebug("dlurl1=" + downloadUrl);
        	 int end = downloadUrl.indexOf("://");
        	 if(end >= 0 && downloadUrl.length() > end)
     		{
        		downloadUrl = downloadUrl.substring(end, downloadUrl.length());
        		downloadUrl = "http" + downloadUrl;
        		
     		}
        	 DisplayCanvas.logDebug("dlurl2=" + downloadUrl);
        }
        else
        	DisplayCanvas.logDebug("downloadUrl = null!!!");
        fileName = downloadUrl;
        localPath = "";
        if(downloadUrl != null && downloadUrl.trim().length() > 1)
        {
        	int queryIndex = fileName.indexOf('?');
        	if(queryIndex < 0)
        		queryIndex = fileName.length();
        	fileName = fileName.substring(fileName.lastIndexOf('/', queryIndex)+1, queryIndex);
        	// the name the download gets (DownloadTask.getVideoFileName)
        	if(fileName.indexOf(".3gp") < 0 && fileName.indexOf(".mp4") < 0)
        		fileName += ".3gp";
            localPath = DownloadManager.saveDir +fileName;
            localPath = localPath.trim();
        }
        // localPath stays empty unless a usable download URL was given, and the condition below
        // also requires a path longer than one character.
        boolean isFileExist = FileUtils.fileExists(localPath);
        if(localPath != null && localPath.trim().length() > 1 && isFileExist)
		{
        	statusText = "下载状态： [ 已下载 ]\n";
        	// An existing file switches the play button to immediate local playback.
        	playButton.setCaption("马上播放");
        	downloaded = true;
		}
		else
		{
			statusText = "下载状态： [ 未下载 ]\n";
			playButton.setCaption("在线播放");
			downloaded = false;
		}
        if(description != null)
        	descriptionText = " \n文字说明： \n"+description;
		// The leading blank line is what places the status at the index onRange later replaces.
		StringBuffer text = new StringBuffer();
        text.append(" \n");
        text.append(statusText);
        text.append(descriptionText);
				
		infoPanel.setBodyText(text.toString());
		text.setLength(0);
		text = null;
		
		// 验证是否下载中
		if(fileName != null)
		{
			Vector tasks = DownloadManager.tasks;
			if(tasks != null && tasks.size() > 0)
			{
				for(int i=0; i<tasks.size(); i++)
				{
					DownloadTask task = (DownloadTask)tasks.elementAt(i);
					if(task != null)
					{
						String name = task.getVideoFileName();
						// Points the first task with the same file name at this screen as its
						// callback and stops searching.
						if(name != null && name.trim().equals(fileName))
						{
							task.callback = this;
							return;
						}
					}
				}
			}
		}
	}
	
	public void setViewState(int state)
    {
		this.viewState = state;
    }   
    
	/**
	 * Fills the option command with shared registry items, the feedback item and a new
	 * download-management entry whose mode is copied from the buy item. The feedback tag is the
	 * settings' recommend text, or a fixed string when that text is null or blank.
	 */
	private void buildMenu()
    {
    	if(this.mainView == null)
    		return;
    	MenuItem temp = this.mainView.getLeftCommand();
    	if(temp == null)
    		return;
    	temp.setHighlight(true);
        temp.addChild((MenuItem)ComponentRegistry.getComponent("about"));
        temp.addChild((MenuItem)ComponentRegistry.getComponent("help"));
        temp.addChild((MenuItem)ComponentRegistry.getComponent("fileSystem"));
        MenuItem buyMenu = (MenuItem)ComponentRegistry.getComponent("buy");
        temp.addChild(buyMenu);
        
        AppSettings settings = AppSettings.getInstance();
        this.feedbackItem = (MenuItem)ComponentRegistry.getComponent("contentSend");
        if(settings.recommendText != null && settings.recommendText.trim().length() > 0)
        	this.feedbackItem.setTag(settings.recommendText);
        else
        	this.feedbackItem.setTag("移动万花筒好看又好玩，快来注册吧！");
        temp.addChild(this.feedbackItem);
        
        MenuItem downloadList = new MenuItem();
        downloadList.setId("downloadlist");
        downloadList.setCaption("下载管理");
        downloadList.setMode(buyMenu.getMode());
        downloadList.setBackgroundImage("menu_bar");
        downloadList.setAlignFromString("BOTTOM");
        downloadList.setTextColor(0x000000);
        downloadList.setFillColor(0xFFFFFF);
        downloadList.setDrawBorder(true);
        downloadList.setFocusColor(0xFFFFFF);
        downloadList.setShowFrame(false);
        temp.addChild(downloadList);
    }
    
    public void onKeyReleased(UiEvent e)
    {
    	if(e == null)
    		return;
    	
    	int keyCode = e.getKeyCode();
    	// Arrow keys are swallowed; -7 goes to back handling, -6 to focus-lost handling, and FIRE
    	// to the button handler.
    	if(keyCode == Canvas.LEFT || keyCode == Canvas.DOWN ||
    			keyCode == Canvas.RIGHT || keyCode == Canvas.UP)
    		handleIgnored(e);
    	else if(keyCode == -7)    		
    		handleBack(e);
    	else if(keyCode == -6)
    		handleFocusLost(e);
    	else if(keyCode == Canvas.FIRE)
    	{
    		handleButtonClick(e);
    	}
    }
    
    private void handleButtonClick(UiEvent e)
    {
    	Object source = e.getSource();
    	if(source == null || !(source instanceof MenuItem))
    		return;
    	MenuItem clickedButton = (MenuItem)source;
    	if(clickedButton == playButton)
    	{
    		ProgramPlayer player = new ProgramPlayer();
    		player.listener = this;
    		player.titleLabel.setTextFitted(this.titleBar.getTextString(),true);
    		// A downloaded file plays from localPath; otherwise the rtsp playUrl is streamed, and
    		// an empty one shows a message pointing to the download button instead.
    		if(downloaded)
    		{
    			player.setUrl(localPath);
    			DisplayCanvas.logDebug("this.localUrl="+localPath);
    			player.setPlayType(0);
    			player.play();
    		}
    		else
    		{
    			if(playUrl == null || playUrl.trim().length() < 1)
    			{
    				DisplayCanvas.logDebug("playUrl="+playUrl);
    				EpgMainScreen.showMessage(mainView, "请选择[下载视频]观看节目", "确  认", null, 0);
    				return;
    			}
    			player.setUrl(playUrl);
    			player.setPlayType(0);
    			player.play();
    		}
    	}
    	else if(clickedButton == downloadButton)
    	{
    		// Download re-checks the file on disk rather than reading downloaded, then refuses
    		// with a message when no save directory is set.
    		boolean isFileExist = FileUtils.fileExists(localPath);
    		if(isFileExist)   	
    		{
    			EpgMainScreen.showMessage(mainView, "该视频已下载，您可以选择[马上观看]欣赏视频，或者进入[本地文件]管理视频。", "确  认", null, 0);
    			return;    			
    		}
    		else
    		{
	    		if(DownloadManager.saveDir == null)
	    		{
	    			EpgMainScreen.showMessage(mainView, "无法创建默认的下载文件保存目录，请通过选项菜单中的[本地文件]再通过选项菜单选择[更改下载目录]功能，进行手动设置", "确  认", null, 0);
	    			return;
	    		}
	    		// The directory check and the download request run on separate threads started
	    		// back to back; this handler returns without waiting for either.
	    		Thread test = new Thread(new DownloadDirCheckTask(this));  
	    		test.start();
	    		String url = downloadUrl;
	    		new Thread(new AddDownloadTask(this,url,this)).start();
    		}	    	
    	}
    	else
    	{
    		// Any other MenuItem source, such as an option-menu entry, is passed to the shared
    		// menu handler.
    		EpgMainScreen.handleMenuCommand(this, (MenuItem)source);
    	}
    		
    }
    
    private void handleFocusLost(UiEvent e)
    {
    	Component root = e.getView();
    	// Only a DialogBox view is closed; any other view leaves the event without effect.
    	if(root instanceof DialogBox)
    		root.onExit();
    }
    
    /**
     * Returns to state 0, dismisses any loading indicator, restores both commands' visibility,
     * caption and empty background, and makes this screen the TaskDispatcher listener.
     */
    private void resetView()
    {
    	setViewState(0);
		EpgMainScreen.dismissLoading(this, mainView);
    	Image icon = null;
    	mainView.getLeftCommand().setVisible(true);
    	mainView.getLeftCommand().setDrawBorder(false);
    	mainView.getLeftCommand().setBackground(icon);
    	mainView.getRightCommand().setDrawBorder(false);
    	mainView.getRightCommand().setCaption("返  回");
    	mainView.getRightCommand().setVisible(true);
    	mainView.getRightCommand().setBackground(icon);
    	
    	TaskDispatcher.listener = this;
    }
    
    private void handleBack(UiEvent e)
    {
    	// Back works in layers: in state 1 or 3 it cancels the running TaskDispatcher work, else
    	// it closes an expanded option menu, else it closes a visible popup and returns to
    	// previousScreen.
    	if(viewState == 1 || viewState == 3)
    	{
    		TaskDispatcher.setCancelled(true);
    		
    		setViewState(0);
    		resetView();
    	}
    	else
    	{
    		if(mainView.getLeftCommand() != null && mainView.getLeftCommand().isExpanded())
    		{
    			mainView.getLeftCommand().onExit();
    		}
            else
            {
            	if(mainView.popup != null && mainView.popup.isVisible())
            		mainView.popup.onExit();

            	if(previousScreen != null)
            	{
            		previousScreen.showScreen();
            		// Going back to EpgMainScreen clears the overlay, moves this view to x 240
            		// with zero margins, and schedules it with TaskScheduler.
            		if(previousScreen instanceof EpgMainScreen){
            			DisplayCanvas.setOverlay(null);
            			mainView.setMarginLeft(0);
            			mainView.setMarginTop(0);            			
            			mainView.setLeft(240);
            			mainView.onExit();
            			TaskScheduler.schedule(mainView);            			
            		}
            		// Per-video values are cleared only when a previous screen was shown.
            		clearPlayInfo();
            		
            	}		
            }
    	}
    }
    
    public void clearPlayInfo()
    {
    	downloadUrl = "";
    	localPath = "";
    	playUrl = "";
    	statusText = "";
    	descriptionText = "";
    	pendingArgs = null;
    }
    
    private void handleIgnored(UiEvent e)
    {
    	return;
    }
    
	public void onKeyPressed(UiEvent e)
	{
	}
	
	public void showScreen()
    {
		// Places the view at x 0 with a left margin of 240 before showing and scheduling it, then
		// pushes it onto the display and clears the display's previous screen and overlay.
		resetView();
		
		if(mainView != null){		
			TaskDispatcher.listener = this;
			mainView.setLeft(0);
			mainView.setMarginLeft(240);
			mainView.setMarginTop(0);			
			mainView.show();
			mainView.setListener(this);
			backCommand.setCaption("返  回");
			TaskScheduler.schedule(mainView);
			DisplayCanvas.pushScreen(mainView);
			DisplayCanvas.previousScreen = null;
			DisplayCanvas.setOverlay(null);
		}
    }

	
	public Object[] getItems() {
		
		return pendingArgs;
	}

	public void addItem(Object anItem) 
	{
		// Only a ServiceListResponse is handled: result code 0 opens a ServiceOrderScreen parented
		// to this screen, and any other code resets the view and shows a failure message.
		if(anItem instanceof ServiceListResponse)
		{
			if(0 == ((ServiceListResponse)anItem).resultCode)
			{
				DisplayCanvas.logDebug("正确取到服务列表结果");
				ServiceOrderScreen screen = new ServiceOrderScreen();
				screen.parentScreen = this;
				screen.onServiceListLoaded(SubscriptionState.getInstance());
				screen.showScreen();
			}
			else
			{
				resetView();
				EpgMainScreen.showMessage(mainView, "获取订购套餐失败，请稍候重试！", null, null, 3000);
			}
			
				
		}
	}

	public void addLabel(String aText) {}

	public void onEvent(byte type, String param) 
	{
		try
		{
        	// Type 0 marks the download complete: the param text is shown, the button and status
        	// switch to downloaded, and localPath is rebuilt from the save directory and fileName;
        	// other types do nothing, and any exception is caught and dropped.
        	if(type == 0)
        	{
        		EpgMainScreen.showMessage(mainView,param, null, null, 3000);
        		playButton.setCaption("马上播放");
            	statusText = "下载状态： [ 已下载 ]\n";
            	StringBuffer text = new StringBuffer();
                text.append("\n");
                text.append(statusText);
                text.append(descriptionText);
				
				infoPanel.setBodyText(text.toString());
				text.setLength(0);
				text = null;
				downloaded = true;
				localPath = DownloadManager.saveDir +fileName;
    			DisplayCanvas.flushDirtyRegions();
        	}
        }
		catch(Exception e)
		{
		}
		
	}

	public void onRange(long length, long total) 
	{
		try
		{
		StringBuffer text = new StringBuffer();
		
		// Both values -1 mark an aborted download; otherwise counts are divided by 1000 with
		// integer division, so 1536000 of 3072000 reads 1536 / 3072 KB.
		if((length == -1 && total == -1))
		{
			text.append("下载状态： [ 已中止 ]\n");
		}	
		else
		{
			text.append("正在下载:"+(length/1000)+" / "+(total/1000)+" KB");
		}
		statusText = text.toString();
		// the status line is the second line of the info panel
		if(infoPanel != null)
		{
			Vector lines= infoPanel.lines;
			if(lines != null && lines.size() > 1)
			{
				// Swaps only the element at index 1 of the panel's lines, leaving the blank line
				// and the description untouched.
				lines.removeElementAt(1);
				lines.insertElementAt(statusText,1);
			}
		}
		
		DisplayCanvas.flushDirtyRegions();
		}
		catch(Exception e){}
		
	}

	/**
	 * 静态访问器：取得界面的根面板（AddDownloadTask、DownloadDirCheckTask 用）
	 */
	static Component getMainView(VideoInfoScreen o) {
		return o.mainView;
	}
}
