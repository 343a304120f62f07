/**
 * While the dispatcher runs, ticks downloads every half second whenever WonHot.started is set.
 */
final class TimedPollTask implements Runnable {
	public void run() {
		while (TaskDispatcher.started) {
			try {
				if (WonHot.started) {
					DownloadManager.tick();
				}
				Thread.sleep(500L);
			} catch (Exception e) {
			}
		}
	}
}
