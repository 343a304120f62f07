class MessageDisplayTask implements Runnable {
    private final String[] args;
    private final SmsComposeScreen owner;

    MessageDisplayTask(final SmsComposeScreen owner, final String[] args) {
        this.owner = owner;
        this.args = args;
    }

    public void run() {
        // Blocks this thread for 3 s while args[1] is shown. args needs at least two entries.
        SmsComposeScreen.getScreen(owner).popup = EpgMainScreen.showUserInfoTip(SmsComposeScreen.getScreen(owner), args[1]);
        try {
            Thread.sleep(3000);
        } catch (Exception e) {
        }
        SmsComposeScreen.getScreen(owner).popup.release();
    }

}
