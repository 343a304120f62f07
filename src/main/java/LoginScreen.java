/*
 * Builds the startup screen and drives login, with a spinner, a version label and a cancel
 * command. startLogin loads the profile and skin, then derives a guest id from the MD5 of the
 * device IMEI. It then either enqueues task 4 as a guest or starts a network test with this object
 * as listener. The first test result, guarded by testDone, calls logon, which enqueues task 4 for
 * a stored number or task 6 to fetch one. Replies come back through addItem, which stores 11-digit
 * ids, wakes waiters on the static lock, and chains a logon reply into task 0 and the programme
 * list load.
 */
import javax.microedition.lcdui.Image;

public class LoginScreen implements ChannelListener, StateListener,
		DataCollection {
	private Panel screen;
	private LoadingSpinner loadingView;
	private Image loginImage;
	private Image loadingFrame1;
	private Image loadingFrame2;
	private Image loadingFrame3;

	/*****************************************************************************
	 * 未登录用户的统一手机号
	 ****************************************************************************/
	public static String guestNumber;

	private MenuItem cancelButton;

	/**
	 * Shared by every instance and handed out by getLock. addItem calls notifyAll on it after a
	 * uid or status reply, so threads waiting there resume even when no id was accepted.
	 */
	private static final Object lock = new Object();
	/**
	 * Becomes true only when a reply carries an 11-character, digits-only id. Nothing in this
	 * class resets it, and other classes read it through isUidReceived.
	 */
	private boolean uidReceived;
	/**
	 * addItem clears this at the start of every call. If it is still false at the end, the timeout
	 * caption and an exit caption are shown.
	 */
	private boolean responseReceived;
	/**
	 * This field and pendingMessage are only written and read through the static accessors at the
	 * end of the class.
	 */
	private int stateCode;
	private String pendingMessage;

	int mode = 0;

	/**
	 * After a success report this is true and AppConfig.useGateway is false. A failure handled
	 * first sets this false and useGateway true.
	 */
	public static boolean reLogin = false;
	public static boolean testDone = false;



	/*****************************************************************************
	 * 登录主函数
	 * 
	 * 1. 初始化UI
	 ****************************************************************************/
	public void startLogin() {
		UserProfile iUser = UserProfile.getInstance();
		// Incremented on every startLogin call.
		iUser.version++;

		UserProfile.loadFilters();
		// "default" maps to an empty prefix, so the image path becomes "/login.png". A skin "blue"
		// would give "/bluelogin.png".
		if (iUser.skin.equals("default"))
			iUser.skin = "";

		UiConstants.skinPrefix = iUser.skin;
		WonHot.instance.loadImages();

 

		screen = new Panel();
		screen.setId("fv");
		screen.setListener(this);

		loginImage = AppUtils.loadImage("/" + UiConstants.skinPrefix
				+ "login.png");
		loadingView = new LoadingSpinner();

		screen.setLeft(0);
		screen.setTop(0);
		screen.setFillColor(0x0D0D0D0D);
		screen.setWidth(240);
		screen.setHeight(320);
		screen.setBackground(loginImage);

		loadingFrame1 = AppUtils.loadImage("/circle1.png");
		loadingFrame2 = AppUtils.loadImage("/circle2.png");
		loadingFrame3 = AppUtils.loadImage("/circle3.png");

		// The spinner is configured and scheduled only when all three frames loaded. It is still
		// added to the screen below, unconfigured.
		if (loadingFrame1 != null && loadingFrame2 != null
				&& loadingFrame3 != null) {
			loadingView.setCaption("正在初始化,请稍候");
			loadingView.setLeft(40);
			loadingView.setWidth(165);
			loadingView.setHeight(60);
			loadingView.setTop(214);
			// Each image is listed twice, so it stays on screen for two of the six animation
			// steps.
			loadingView.setFrames(new Image[] { loadingFrame1, loadingFrame1,
					loadingFrame2, loadingFrame2, loadingFrame3, loadingFrame3 });
			loadingView.setMode(0);
			loadingView.setTextColor(0xFFFFFF);
			loadingView.setFont(UiConstants.smallFont);
			TaskScheduler.schedule(loadingView);
		}

		cancelButton = new MenuItem();
		cancelButton.setCaption("取  消");
		cancelButton.setDrawBorder(false);
		cancelButton.setHeight(32);
		cancelButton.setWidth(50);
		// The button sits in the bottom-right corner of the 240x320 screen, at left 190 and top
		// 288.
		cancelButton.setLeft(240 - cancelButton.getWidth());
		cancelButton.setTop(320 - cancelButton.getHeight());
		cancelButton.setTextColor(0xFFFFFF);
		cancelButton.setFont(UiConstants.smallFont);

		TextPanel versionLabel = new TextPanel();
		versionLabel.setTextColor(0xFFFFFF);
		versionLabel.setFont(UiConstants.smallFont);
		versionLabel.setLeft(16);
		versionLabel.setTop(0);
		versionLabel.setWidth(240);
		// The shift doubles the small font height, which leaves room for two text lines.
		versionLabel.setHeight(UiConstants.smallFont.getHeight() << 1);
		versionLabel.setCaption("Ver 02.52");

		screen.addChild(loadingView);
		screen.setRightCommand(cancelButton);

		screen.addChild(versionLabel);

		DisplayCanvas.pushScreen(screen);
		
		screen.setListener(this);
		

		String imei = UserProfile.readImei();
		DisplayCanvas.logDebug("取手机串号" + imei);

		AppSettings settings = AppSettings.getInstance();
		settings.imei = imei;
		// readImei can return null. A generated random number is then used as the imei, so the MD5
		// below and later logon calls get a non-null value.
		if (null == imei)
			settings.imei = AppUtils.generateRandomNumber();

		// "73," plus characters 8 to 23 of the MD5 text, 16 characters in all. The hash text must
		// be at least 24 long. logon treats the "73," prefix as the mark of a guest id.
		guestNumber = "73,"
				+ Md5Hasher.md5(AppSettings.getInstance().imei).substring(8,
						24);
		TaskDispatcher.startLoaders();

		
		// Without the test flag, the guest id goes straight into the profile and task 4 runs. With
		// the flag, NetworkConnector reports back through notifyStatus, notifyObject and
		// notifyText.
		if (!AppConfig.testNetwork) {
			
			iUser.userId = guestNumber;
			TaskDispatcher.enqueue(4);
			
			
		} else {
			NetworkConnector network = new NetworkConnector();
			network.connect(this);
		}

		DisplayCanvas.flushDirtyRegions();
	}

	public void release() {
		// startLogin must have run first, because loadingView, cancelButton and screen are used
		// here without null checks. After this call the instance can't be shown again.
		loadingView.deactivate();
		cancelButton.setCaption("");
		cancelButton.release();
		cancelButton = null;
		screen.release();
		screen = null;
		loadingFrame1 = null;
		loadingFrame2 = null;
		loadingView = null;
		loginImage = null;
		System.gc();

	}


	public Object[] getItems() {
		// This collection never supplies items; it only receives them through addItem.
		return null;
	}


	/*****************************************************************************
	 * 处理网络返回的结果
	 ****************************************************************************/
	public void addItem(Object item) {
		// Each reply type is checked in turn. A reply that matches no accepted case leaves this
		// false and falls through to the timeout handling at the end.
		responseReceived = false;
		String netWorkTimeOut = "网络连接超时，请稍后重试";

		// A null item is handled as a timeout. It returns before the exit-caption change at the
		// end, so the cancel caption stays as it is.
		if (item == null) {

			if (null != loadingView) {
				loadingView.setCaption(netWorkTimeOut);
				loadingView.deactivate();
			}
			DisplayCanvas.flushDirtyRegions();
			return;
		}

		if (item instanceof EpgMenu) {
			EpgMenu epgMenuList = (EpgMenu) item;
			// The reply is accepted only when the static channel array is non-empty. Loading then
			// continues with scheduleLoad(2).
			if (epgMenuList != null && EpgMenu.channels != null
					&& EpgMenu.channels.length > 0) {
				loadingView.setCaption("更新节目单");
				responseReceived = true;
				WonHot.instance.scheduleLoad((byte)2);
				

			}

		} else if (item instanceof UidResponse) {
			UidResponse uidResponse = (UidResponse) item;
			if (null != uidResponse && 0 == uidResponse.code) {
				UserProfile iUser = UserProfile.getInstance();
				// Only code 0 with an 11-digit, digits-only uid replaces userId. For example
				// "12345678901" is taken, while a 10-digit value or one with letters leaves userId
				// unchanged.
				if (null != uidResponse.uid && 11 == uidResponse.uid.length()
						&& AppUtils.isDigitsOnly(uidResponse.uid)) {
					iUser.userId = uidResponse.uid;
					uidReceived = true;
				}
			}

			// This is set even when the code is non-zero or the uid is rejected, so a refused uid
			// doesn't show the timeout caption.
			responseReceived = true;
			synchronized (lock) {
				lock.notifyAll();
			}
		} else if (item instanceof CallMobileResponse) {
			CallMobileResponse callMobileResponse = (CallMobileResponse) item;
			if (callMobileResponse == null)
				DisplayCanvas.logDebug("callMobileResponse is null");
			else
				DisplayCanvas.logDebug("成功取得 callMobileResponse ");

			if (callMobileResponse.retCode == 0)
				DisplayCanvas.logDebug("返回码为0，成功");
			else
				DisplayCanvas.logDebug("返回码不为0，失败");

			// Return code 0 hands the reply to a DialTask thread. Any other code logs on at once
			// with the guest id through task 4.
			if (null != callMobileResponse && 0 == callMobileResponse.retCode) {
				// 返回码为0时才向服务器提交phone
				new Thread(new DialTask(this, callMobileResponse)).start();
			} else {
				DisplayCanvas.logDebug("访问取号接口不成功，直接登陆");
				// 没有取到时用唯一GUID号登陆
				UserProfile iUser = UserProfile.getInstance();
				iUser.userId = guestNumber;
				TaskDispatcher.enqueue(4);
			}

			responseReceived = true;
		} else if (item instanceof ResponseStatus) {

			if (item != null) {
				ResponseStatus status = (ResponseStatus) item;

				// This applies the same 11-digit rule as the uid reply, but takes the id from the
				// message text.
				if (0 == status.code) {
					UserProfile iUser = UserProfile.getInstance();
					if (null != status.message
							&& 11 == status.message.length()
							&& AppUtils
									.isDigitsOnly(status.message)) {
						iUser.userId = status.message;
						uidReceived = true;
					}
				}
			}

			responseReceived = true;
			synchronized (lock) {
				lock.notifyAll();
			}
		} else if (item instanceof LogonResponse) {

			LogonResponse response = (LogonResponse) item;

			DisplayCanvas.logDebug("取到登陆结果,welcome处理  logon.iUserInf.status="
					+ response.account.logonStatus);
			// Status 0 is a user login and 1005 to 1012 is a guest login; both are accepted. For
			// example 1008 is accepted as a guest, while 1013 or -1 leaves responseReceived false
			// and leads to the timeout path.
			if (null != response && 0 <= response.account.logonStatus) {
				if (0 == response.account.logonStatus) {
					if (null != loadingView) {
						loadingView.setCaption("用户登录"); // 登录成功
					}
					// This is a reference comparison, so saving is skipped only while userId is
					// the same string object that was assigned from guestNumber.
					if (UserProfile.getInstance().userId != guestNumber) {
						UserProfile.saveInstance();
					}
					responseReceived = true;
				} else if (1005 <= response.account.logonStatus
						&& 1012 >= response.account.logonStatus) {
					if (null != loadingView) {
						loadingView.setCaption("游客登录"); // 登录成功
					}
					if (UserProfile.getInstance().userId != guestNumber) {
						UserProfile.saveInstance();
					}
					responseReceived = true;
				}
			}

			if (responseReceived == true) {
				DisplayCanvas.logDebug("准备取节目单");
				TaskDispatcher.enqueue(0);
			}

		}

		// When nothing was accepted, the spinner stops on the timeout caption and the cancel
		// button reads exit. Key -7 leaves the app either way.
		if (!responseReceived) {
			if (null != loadingView) {
				loadingView.setCaption(netWorkTimeOut);
				loadingView.deactivate();
			}
			if (null != cancelButton) {
				cancelButton.setCaption("退  出");
			}
		}

		DisplayCanvas.flushDirtyRegions();
	}

	public void addLabel(String label) {
		// loadingView must still exist; after release this call fails.
		loadingView.setCaption(label);
	}

	public void onKeyReleased(UiEvent evt) {
		// Only the release of key code -7 acts: it exits the application.
		if (evt != null && evt.getKeyCode() == -7)
			WonHot.exitApp();
	}


	public void onKeyPressed(UiEvent evt) {
	}
	public void showScreen() {
	}
	/*****************************************************************************
	 * Cmnet测试失败时执行
	 ****************************************************************************/
	public void notifyStatus(Object obj) {
		// A failure report turns useGateway on and reLogin off before it logs on.
		DisplayCanvas.logDebug("测试失败");
		// testDone lets only the first test result call logon. A later failure is ignored.
		if (testDone) {
			DisplayCanvas.logDebug("己处理过，略不处理");
			return;
		}
		testDone = true;
		reLogin = false;
		AppConfig.useGateway = true;
		logon(UserProfile.getInstance(), AppSettings.getInstance().imei);

	}
	/*****************************************************************************
	 * Cmnet测试成功时执行
	 ****************************************************************************/

	public void notifyObject(Object object) {
		// A success report that comes after the first result only updates the flags; it doesn't
		// start a second logon.
		if (testDone) {
			DisplayCanvas.logDebug("己处理过，重新登陆");
			reLogin = true;
			AppConfig.useGateway = false;
			return;
		}
		testDone = true;		
		DisplayCanvas.logDebug("Cmnet测试成功");
		reLogin = true;
		AppConfig.useGateway = false;
		logon(UserProfile.getInstance(), AppSettings.getInstance().imei);

	}
	public void notifyText(String text) {
		// Progress texts replace the spinner caption only until the first test result has been
		// handled.
		if (testDone)
			return;
		if (text != null)
			loadingView.setCaption(text);
	}

	// 已有手机号时直接登陆，否则去取号
	public void logon(UserProfile iUser, String imei) {

		DisplayCanvas.logDebug("logon(): iUser.uid=" + iUser.userId
				+ " GUEST_NUMBER=" + guestNumber);
		// A non-empty id without the "73," guest prefix is treated as a stored phone number and
		// logs on via task 4. Otherwise the imei is stored and task 6 fetches a number.
		if (null != iUser.userId && 0 != iUser.userId.length()
				&& !iUser.userId.startsWith("73,")) {
			DisplayCanvas.logDebug("上次己存有信息，直接登陆，手机号："
					+ iUser.userId);
			// For example, a stored userId of "12345678901" takes this branch. The guestNumber
			// assigned in startLogin starts with "73,", so it goes to the else branch.
			TaskDispatcher.enqueue(4);
		} else {
			DisplayCanvas.logDebug("测试CMnet结束，去取号");
			iUser.imei = imei;
			TaskDispatcher.enqueue(6);
		}

	}

	static boolean isUidReceived(LoginScreen screen) {
		return screen.uidReceived;
	}

	static Object getLock() {
		return lock;
	}

	/**
	 * Both setters return the value they assigned.
	 */
	static int setStateCode(LoginScreen screen, int code) {
		return screen.stateCode = code;
	}

	static String setPendingMessage(LoginScreen screen, String message) {
		return screen.pendingMessage = message;
	}

	static String getPendingMessage(LoginScreen screen) {
		return screen.pendingMessage;
	}

	static int getStateCode(LoginScreen screen) {
		return screen.stateCode;
	}
}
