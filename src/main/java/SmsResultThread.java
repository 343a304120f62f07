/**
 * Sends the subscription SMS on its own thread, using the shared subscription title and the
 * service description, then shows a dialog chosen by the send result and resets the order screen;
 * exceptions only print a trace.
 */
class SmsResultThread extends Thread {
	SmsResultThread(ServiceOrderScreen itvscreen, ServiceInfo iinent) {
		parentScreen = itvscreen;
		iRecord = iinent;
	}

	public void run() {
	
		try {
			int ret = AppUtils.sendSms(
					SubscriptionState.getInstance().title,
					iRecord.description);
			
			System.out.println("订购短信 smsserviceid=" + SubscriptionState.getInstance().title + "  iRecord.smsins=" 
					+ iRecord.description);
			// 102 gets the message that SMS sending is not permitted, 101 the retry-later message,
			// and any other value the message that the SMS was sent.
			if(ret == 102){
				EpgMainScreen.showMessage(ServiceOrderScreen.getMainView(parentScreen),
						"短信发送功能没有被允许！请对万花筒接入权限进行设置。", "确  认", null, 0L);
			}else if(ret == 101){
				EpgMainScreen.showMessage(ServiceOrderScreen.getMainView(parentScreen),
						"订购短信发送失败，请稍候重试！", "确  认", null, 0L);
			}else{
				EpgMainScreen.showMessage(ServiceOrderScreen.getMainView(parentScreen),
						"订购短信已发送，请稍后根据短信回复提示办理。", "确  认", null, 0L);
			}
			
			ServiceOrderScreen.resetScreenOf(parentScreen);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	

		
	}

	private final ServiceInfo iRecord;
	private final ServiceOrderScreen parentScreen;
}
