/**
 * Checks that DownloadManager's save directory exists; if it does not, shows a message with a
 * single confirm button on the owner's main view.
 */
class DownloadDirCheckTask implements Runnable {

    private final VideoInfoScreen owner;

    DownloadDirCheckTask(VideoInfoScreen owner) {
        this.owner = owner;
    }

    public void run() {
        if(!FileUtils.fileExists(DownloadManager.saveDir)) {
            EpgMainScreen.showMessage(VideoInfoScreen.getMainView(owner), "无法创建默认的下载文件保存目录,可能内存卡被移出,请通过选项菜单中的[本地文件],再通过选项菜单选择[更改下载目录]功能,进行手动设置", "确  认", null, 0);
            return;
        }
    }
}
