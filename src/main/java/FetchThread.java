/**
 * 下载线程
 * 
 */
class FetchThread extends Thread {
	private final ProgramPlayer this0;

	FetchThread(ProgramPlayer task2) {
		this0 = task2;
	}

	public void run() {
		// 判断是不是当前屏上的任务
		if (DisplayCanvas.getCurrentScreen() != this0.rootPanel) {
			return;
		}
		this0.paused = true;
		boolean result = this0.startPlayer();
		// The scheduler delay becomes activeDelay after every download, whether it succeeded or
		// not.
		TaskScheduler.delay = TaskScheduler.activeDelay;
		this0.paused = false;
		if (!result) { // 下载结果处理，如果下载失败
			if (!this0.broken) {
				ProgramPlayer.stopPlayerOf(this0, "格式不支持或网络连接失败");
			}
		} else if (!this0.broken) { // 如果下载成功
			ProgramPlayer.startClockOf(this0);
		}
	}

}
