class DownloadLauncher implements Runnable {

    private final StateListener previousScreen;
    private final ChannelInfo channel;
    private final ProgramInfoScreen parent;

    DownloadLauncher(ProgramInfoScreen parent, StateListener previousScreen, ChannelInfo channel) {
        this.parent = parent;
        this.previousScreen = previousScreen;
        this.channel = channel;
    }

    public void run() {
        // Starts DownloadManager once if it is not running, then opens video info with
        // previousScreen as the screen to return to.
        if(!DownloadManager.running) {
            DownloadManager.initialize();
            DownloadManager.start();
        }
        VideoInfoScreen videoInfoScreen = new VideoInfoScreen();
        videoInfoScreen.previousScreen = previousScreen;
        videoInfoScreen.loadVideoInfo(channel);
        videoInfoScreen.showScreen();
    }
}
