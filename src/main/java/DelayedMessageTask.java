/**
 * Shows a popup tip on the target component, using a fixed failure text when the message is null
 * or blank, and sets the popup's left and right labels when action or subtitle are non-null. When
 * delayMillis is positive, the running thread sleeps three seconds and then releases the popup;
 * otherwise the popup stays open.
 */
final class DelayedMessageTask implements Runnable {
    private final String message;
    private final Component target;
    private final String action;
    private final String subtitle;
    private final long delayMillis;

    DelayedMessageTask(String message, Component target, String action, String subtitle, long delayMillis) {
        this.message = message;
        this.target = target;
        this.action = action;
        this.subtitle = subtitle;
        this.delayMillis = delayMillis;
    }

    public void run() {
        String text = message;
        if(text == null || text.trim().length() <= 0)
            text = "操作失败";
        target.popup = EpgMainScreen.showUserInfoTip(target, text);
        if(action != null)
            target.popup.setLeftText(action);
        if(subtitle != null)
            target.popup.setRightText(subtitle);
        if(delayMillis > 0) {
            try {
                Thread.sleep(3000L);
            }catch(Exception e) {}
            target.popup.release();
        }
    }

}
