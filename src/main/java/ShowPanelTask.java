/**
 * Starts DownloadManager if it is not running, creates the shared FileBrowserScreen on first use,
 * sets task as its return target, then pauses and shows that screen.
 */
final class ShowPanelTask implements Runnable {
    private final StateListener task;

    ShowPanelTask(StateListener task) {
        this.task = task;
    }

    public void run() {
        if(!DownloadManager.running) {
            DownloadManager.initialize();
            DownloadManager.start();
        }
        if(EpgMainScreen.displayManager == null)
            EpgMainScreen.displayManager = new FileBrowserScreen();
        EpgMainScreen.displayManager.returnTarget = task;
        EpgMainScreen.displayManager.onPause();
        EpgMainScreen.displayManager.showScreen();
    }

}
