/**
 * Puts a tip saying the phone number or content is empty into the owner screen's popup, and blocks
 * this thread for three seconds. It then releases whatever popup the screen holds at that moment.
 */
class EmptyInputTask implements Runnable {
    private final SmsComposeScreen owner;

    EmptyInputTask(final SmsComposeScreen owner) {
        this.owner = owner;
    }

    public void run() {
        SmsComposeScreen.getScreen(owner).popup = EpgMainScreen.showUserInfoTip(SmsComposeScreen.getScreen(owner), "手机号或内容为空");
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
        }
        SmsComposeScreen.getScreen(owner).popup.release();
    }
}
