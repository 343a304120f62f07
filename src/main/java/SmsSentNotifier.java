/**
 * Shows a sent-message tip on the compose screen for the task's store, waits three seconds, then
 * releases that popup.
 */
class SmsSentNotifier implements Runnable {
	private final SaveTask task;
	
	SmsSentNotifier(SaveTask task) {
		this.task = task;
	}
	
	public void run() {
		SmsComposeScreen.getScreen(SaveTask.getStore(task)).popup = EpgMainScreen.showUserInfoTip(SmsComposeScreen.getScreen(SaveTask.getStore(task)), "短信已经发送");
		try {
			Thread.sleep(3000);
		} catch (Exception e) {
		}
		SmsComposeScreen.getScreen(SaveTask.getStore(task)).popup.release();
	}
}
