/**
 * 短信发送任务: sends one SMS of SmsComposeScreen. Sent shows the sent tip (SmsSentNotifier);
 * otherwise the owner gets {code, message} through addItem.
 */
class SaveTask implements Runnable {
	private final SmsComposeScreen owner;
	private final String phone;
	private final String content;

	SaveTask(SmsComposeScreen owner, String phone, String content) {
		this.owner = owner;
		this.phone = phone;
		this.content = content;
	}

	/**
	 * Lets SmsSentNotifier reach the compose screen.
	 */
	static SmsComposeScreen getStore(SaveTask t) {
		return t.owner;
	}

	public void run() {
		// 100 sent, 101 failed, 102 not permitted
		int code = AppUtils.sendSms(phone, content);
		if (code == 100) {
			new Thread(new SmsSentNotifier(this)).start();
		} else if (code == 102) {
			owner.addItem(new String[] { "" + code, "短信发送功能没有被允许！请对万花筒接入权限进行设置。" });
		} else {
			owner.addItem(new String[] { "" + code, "短信发送失败，请稍候重试！" });
		}
	}
}
