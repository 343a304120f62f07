class DownloadLauncher implements Runnable {

    private final StateListener task;
    private final ChannelInfo listener;
    private final ProgramInfoScreen parent;

    DownloadLauncher(ProgramInfoScreen parent, StateListener task, ChannelInfo listener) {
        this.parent = parent;
        this.task = task;
        this.listener = listener;
    }

    public void run() {
        // Starts DownloadManager once if it is not running, then opens video info with task as the
        // screen to return to.
        if(!DownloadManager.running) {
            DownloadManager.initialize();
            DownloadManager.start();
        }
        VideoInfoScreen videoInfoScreen = new VideoInfoScreen();
        videoInfoScreen.previousScreen = task;
        videoInfoScreen.loadVideoInfo(listener);
        videoInfoScreen.showScreen();
    }
}
