/**
 * Creates a download task for the given url on the thread that runs it, and reports the outcome on
 * the owner's main view. Constructing DownloadTask registers it with DownloadManager. A
 * CodedException shows its message, with a second button only when its code is 1, and returns
 * before the confirmation message is shown.
 */
class AddDownloadTask implements Runnable {

    private final VideoInfoScreen owner;
    private final String url;
    private final EventListener listener;

    AddDownloadTask(VideoInfoScreen owner, String url, EventListener listener) {
        this.owner = owner;
        this.url = url;
        this.listener = listener;
    }

    public void run() {
        try {
            DisplayCanvas.logDebug("............downloadUrl = " +url);
            new DownloadTask(url, false, listener);
        } catch(CodedException ex) {
            if(ex.getCode() == 1)
                EpgMainScreen.showMessage(VideoInfoScreen.getMainView(owner), ex.getMessage(), "确定", "取消", 0);
            else
                EpgMainScreen.showMessage(VideoInfoScreen.getMainView(owner), ex.getMessage(), "确定", null, 0);
            return;
        }
        EpgMainScreen.showMessage(VideoInfoScreen.getMainView(owner), "已添加下载任务！您可以选择选项菜单中的[下载管理]查看", "确  认", null, 0);
    }
}
