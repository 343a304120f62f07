/**
 * 发送取号短信，然后轮询 uid；取不到时用游客号，最后排入登录任务 4。
 */
class DialTask implements Runnable {
	// 轮询次数
	static final int TRIES = 3;
	// 每次轮询间隔 (毫秒)
	static final long WAIT = 10000L;

	private final LoginScreen screen;
	private final CallMobileResponse call;

	DialTask(LoginScreen screen, CallMobileResponse call) {
		this.screen = screen;
		this.call = call;
	}

	public void run() {
		LoginScreen.setPendingMessage(screen, call.content);
		// 100 发送成功，101 失败，102 未授权
		int code = AppUtils.sendSms(call.mobile, LoginScreen
				.getPendingMessage(screen));
		LoginScreen.setStateCode(screen, code);

		// The uid is polled only after the SMS was sent, with up to TRIES fetches. The loop breaks
		// before waiting on the last try, so there are two waits of WAIT, at most 20 s in all, and
		// a notify on the lock cuts a wait short.
		if (code == 100) {
			for (int i = 0; i < TRIES; i++) {
				UidResponse r = UidResponse.fetch(UserProfile.getInstance().imei);
				if (r != null) {
					screen.addItem(r);
				}
				if (LoginScreen.isUidReceived(screen) || i == TRIES - 1) {
					break;
				}
				synchronized (LoginScreen.getLock()) {
					try {
						LoginScreen.getLock().wait(WAIT);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// 没有取到号码时用游客号登录（同一字符串对象，不会被保存）
		if (!LoginScreen.isUidReceived(screen)) {
			UserProfile.getInstance().userId = LoginScreen.guestNumber;
		}
		// Login task 4 is queued on every path, with either the polled uid or the guest number.
		TaskDispatcher.enqueue(4);
	}
}
