/*
 * MIDlet entry point that sets up shared static screens and state, then starts login and
 * background loading. The constructor stores the instance and Display and shows a DisplayCanvas.
 * It reads JAD properties into config, starts the scheduler, makes the login screen the dispatcher
 * listener and starts a level-1 ActionTask thread. switchToMain later builds the channel carousel
 * from EpgMenu.channels, gives the dispatcher listener to the EPG main screen and releases the
 * login screen. exitApp stops the scheduler, saves download tasks and ends the MIDlet; checkUpdate
 * resets the stored version, opens the update URL and exits.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class WonHot extends MIDlet{
	
	/**
	 * Set in the constructor; exitApp and checkUpdate depend on it being set.
	 */
	public static WonHot instance;
	public static Display display;
	
	public static DisplayCanvas mainScreen;

	/**
	 * Holds the last screen passed to setScreen; startApp shows it again when the MIDlet is
	 * resumed.
	 */
	public static Displayable currentScreen;
	
	/**
	 * 登录加载画面
	 * */
	public static LoginScreen loader;
	public static EpgMainScreen menuScreen;
	
	public static boolean started = false;
	
	public static int retryCount = 0;
	public static int pendingCount = 0;
	
	/**
	 * Order matters: display and mainScreen must exist before setScreen, and loader must exist
	 * before readAppProperties calls startLogin on it.
	 */
	public WonHot(){
		instance = this;
		display = Display.getDisplay(this);
		mainScreen = new DisplayCanvas();
		mainScreen.refresh();
		currentScreen = mainScreen;
		UserProfile.getInstance();
		loader = new LoginScreen();
		readAppProperties();
		setScreen(currentScreen);
	}
	
	public static void initialize(){
		
	}	

	protected void startApp() {
		if(currentScreen != null){
			setScreen(currentScreen);
		}
	}

	protected void pauseApp() {
		
	}

	protected void destroyApp(boolean unconditional) {
		
	}
	
	/**
	 * Each trimmed name is loaded from "/" + skinPrefix + name + ".png" and cached under the
	 * trimmed name. Example: " logo" with prefix "s/" loads "/s/logo.png" under "logo". Names
	 * whose image comes back null are not cached.
	 */
	public void loadImages(){
		for(int i=0; i<UiConstants.imageNames.length; i++){
			String name = UiConstants.imageNames[i].trim();
			Image image = AppUtils.loadImage("/"+UiConstants.skinPrefix+name+".png");
			if(image != null){
				UiConstants.imageCache.put(name, image);
			}
		}
	}
	
	public static void setScreen(Displayable scr){
		currentScreen = scr;
		display.setCurrent(currentScreen);
	}
	
	/**
	 * logonServer is taken whenever it is non-null, even if empty. SERVICE must be non-empty, and
	 * PRODUCT must be non-blank after trimming, though it is stored untrimmed.
	 */
	public void readAppProperties() {
			String url = getAppProperty("logonServer");
			if(url != null)
				NetworkConnector.serverAddress = url;
			
			String service = getAppProperty("SERVICE");
			if(service != null && service.length() > 0){
				AppConfig.service = service;
			}
			
			String productCode = getAppProperty("PRODUCT");
			if(productCode != null && productCode.trim().length() > 0){
				AppConfig.product = productCode;
			}
			TaskScheduler.start();
			
			loader.startLogin();
			// From here on, dispatched events go to the login screen until switchToMain hands them
			// to menuScreen.
			TaskDispatcher.listener = loader;
			
			menuScreen = new EpgMainScreen();
			
			scheduleLoad((byte)1);
	}
	
	/**
	 * Each call runs the task at once on its own thread, off the caller's thread; the thread ends
	 * with the task.
	 */
	public void scheduleLoad(byte level){
		new Thread(new ActionTask(this, level)).start();
	}
	
	public void loadEpg(){
		InputStream is = null;
		try{
				is = getClass().getResourceAsStream("/"+UiConstants.skinPrefix+"epg.xml");
				byte [] buf=new byte[is.available()];
				is.read(buf);
				String text = new String(buf, "utf-8");
				EpgMenu.parseMenu(text);
		}catch(Exception ex){
			
		}finally{
			if(is != null){
				try{
					is.close();
				}catch(Exception e){}
			}
		}
	}
	
	public void switchToMain(){
		// The channel list is built before menuScreen is made the listener and initialised. The
		// main screen is shown only if the notice has not been shown yet.
		buildChannelList();
		
		if(menuScreen == null){
			menuScreen = new EpgMainScreen();
		}
		
		TaskDispatcher.listener = menuScreen;
		menuScreen.init();
		
		if(!EpgMainScreen.noticeShown){
			menuScreen.showScreen();
		}
		
		// loader is nulled after release, so a later call skips this step.
		if(loader != null){
			loader.release();
			loader = null;
		}
	}
	
	/**
	 * Every exception during shutdown is swallowed, so a failure in one step skips the steps after
	 * it.
	 */
	public static void exitApp(){
		try{
			TaskScheduler.stop();
			
			DownloadManager.saveTaskList();
			
			instance.notifyDestroyed();
			instance.destroyApp(true);
			
		}catch(Exception ex){
			
		}
	}
	
	/**
	 * Requires the "channellist" and "subchannel" components to be registered. The "subchannel"
	 * panel only supplies the bounds for each per-channel list; it stays registered, so the list
	 * can be built again after the channel filter is saved.
	 */
	public static void buildChannelList() {
		Channel[] channels = EpgMenu.channels;
		
		if(channels == null || channels.length < 0){
			return ;
		}
		 
		CarouselMenu channelList = (CarouselMenu)ComponentRegistry.getComponent("channellist");
		
		channelList.setSelected(true);
		
		Panel channelSub = (Panel)ComponentRegistry.getComponent("subchannel");
		
		channelSub.setVisible(false);
		
		// Clears earlier items so that a rebuild does not duplicate entries.
		channelList.children.removeAllElements();
		
		for(int i=0; i<channels.length; i++){
			Channel node = channels[i];
			
			if(node == null){
				continue;
			}
			
			StateImageView channelItem = new StateImageView();
			
			channelItem.setShowText(false);
			channelItem.setId(node.name);
			channelItem.setText(node.name);
			
			// Channel icons are keyed by engName. Uncached ones show the "default" image and are
			// loaded in the background only if engName starts with "http" or ends with ".png" or
			// ".jpg".
			if (UiConstants.imageCache.containsKey(node.engName)) { //防止重复加载
				channelItem.setBackgroundImage(node.engName);
			} else {
				channelItem.setBackgroundImage("default");
				// 加载图片
				if (node.engName.startsWith("http") || node.engName.endsWith(".png") || node.engName.endsWith(".jpg")) {
					ImageLoader task = new ImageLoader();
					task.url = node.engName;
					task.addListener(channelItem);
					ResourceCache.addResource(task);
				}
			}
			
			
			// A channel whose id is in filterWords is left out of the carousel, but its sub list
			// is still built and registered. A channel with a null id is always added.
			if(node.id == null || !UserProfile.filterWords.contains(node.id)){
				channelList.addChild(channelItem);
			}
			
			// Each list takes its geometry from the subchannel panel. Only the first channel's
			// list starts selected.
			ListView list = new ListView();
			
			list.setId("sub_"+node.name);
			
			list.setWidth(channelSub.getWidth());
			list.setHeight(channelSub.getHeight());
			list.setLeft(channelSub.getLeft());
			list.setTop(channelSub.getTop());
			list.setMode(ListView.MODE_UD);
			if(i==0){
				list.setSelected(true);
			}
			
			if(node.subchannels != null && node.subchannels.length>0){
				for(int j = 0; j<node.subchannels.length; j++){
					SubChannel sub = node.subchannels[j];
					if(sub == null){
						continue;
					}
					IconTextItem item = new IconTextItem();
					item.setText(sub.name);
					item.setCaption(sub.name);
					item.setDescription(sub.desc);
					item.setTag(sub);
					item.setId(sub.name);
					// An icon is used from the cache if present. Otherwise a URL ending in jpg or
					// png, with the dot not checked, is loaded in the background, and any other
					// URL hides the icon.
					if(sub.iconUrl != null && sub.iconUrl.length() >= 1){
						if(UiConstants.imageCache.containsKey(sub.iconUrl)){
							item.setIconByName(sub.iconUrl);
						}
						else{
							if(sub.iconUrl.endsWith("jpg") || sub.iconUrl.endsWith("png")){
								ImageLoader task = new ImageLoader();
								task.url = sub.iconUrl;
								task.addListener(item);
								ResourceCache.addResource(task);
							}
							else{
								item.setShowIcon(false);
							}
						}
					}
					else{
						item.setShowIcon(false);
					}
					
					list.addChild(item);
				}
			}
			
			if(node.programs != null && node.programs.length>0){
				for(int j = 0; j<node.programs.length; j++){
					ProgramInfo prog = node.programs[j];
					if(prog == null){
						continue;
					}
					
					IconTextItem item = new IconTextItem();
					
					if(prog.picUrl != null && prog.picUrl.length() >=1){
						if(UiConstants.imageCache.containsKey(prog.picUrl)){
							item.setIconByName(prog.picUrl);
						}
						else{
							if(prog.picUrl.endsWith("jpg") || prog.picUrl.endsWith("png")){
								ImageLoader task = new ImageLoader();
								task.url = prog.picUrl;
								task.addListener(item);
								ResourceCache.addResource(task);
							}
							else{
								item.setShowIcon(false);
							}
						}
					}
					else{
						item.setShowIcon(false);
					}
					
					item.setText(prog.programName);
					item.setCaption(prog.description);
					item.setTag(prog);
					
					list.addChild(item);
					item.setId(prog.programName);
				}
			}
			
			ComponentRegistry.registerComponent(list.getId(), list);
			
			channelItem.addChild(list);
		}
		
		//add "my channel".
		StateImageView mychannel = new StateImageView();
		
		mychannel.setShowText(false);
		mychannel.setId("我的万花筒");
		mychannel.setText("我的万花筒");
		
		mychannel.setBackgroundImage("wonhot");
		
		ListView list = new ListView();
		
		list.setSelected(true);
		
		list.setId("sub_"+mychannel.getText());
		
		list.setLeft(channelSub.getLeft());
		list.setTop(channelSub.getTop());
		list.setWidth(channelSub.getWidth());
		list.setHeight(channelSub.getHeight());
		list.setMode(ListView.MODE_UD);
		
		IconTextItem myChannel = new IconTextItem();
		myChannel.setId("mychannel");
		myChannel.setIconByName("wonhot");
		myChannel.setCaption("我的频道");
		myChannel.setDescription("添加或删除您的频道");
		myChannel.setTag("mychannel");
		
		list.addChild(myChannel);
		
		IconTextItem animItem = new IconTextItem();
		
		animItem.setId("animation");
		animItem.setCaption("动画效果");
		animItem.setDescription("按OK键打开/关闭动画效果");
		
		// The animation item's checkbox icon reflects AppSettings.flag at build time.
		if(AppSettings.flag){
			animItem.setIconByName("checked2");
		}
		else{
			animItem.setIconByName("checked1");
		}
		
		
		animItem.setTag("animation");
		
		list.addChild(animItem);
		ComponentRegistry.registerComponent(list.getId(), list);
		
		mychannel.addChild(list);
		channelList.addChild(mychannel);
		
		channelSub.release();
		channelSub = null;
		
		// The epgtitle label shows the text of the carousel's active item, if both exist.
		StateImageView selImg = (StateImageView)channelList.getActiveChild();
		ScrollingLabel title = (ScrollingLabel)ComponentRegistry.getComponent("epgtitle");
		if(selImg != null && title != null)
		title.setCaption(selImg.getText());
	}

	/**
	 * The stored version is reset to 0 and saved before the update URL is opened. After a
	 * one-second pause the app exits, and it also exits on any exception.
	 */
	public static void checkUpdate(){
		try{
			AppSettings settings = AppSettings.getInstance();

			UserProfile.instance.version = 0;
			
			UserProfile.saveInstance();
			
			if(null != settings.updateUrl && settings.updateUrl.trim().length() > 0){
				instance.platformRequest(settings.updateUrl);
			}
			Thread.sleep(1000);
			exitApp();
		}catch(Exception ex){
			ex.printStackTrace();
			exitApp();
		}
		
	}
	
}
