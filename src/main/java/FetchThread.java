/**
 * 下载线程
 * 
 */
class FetchThread extends Thread {
	private final ProgramPlayer owner;

	FetchThread(ProgramPlayer owner) {
		this.owner = owner;
	}

	public void run() {
		// 判断是不是当前屏上的任务
		if (DisplayCanvas.getCurrentScreen() != owner.rootPanel) {
			// Runs only while the owner's root panel is the current screen.
			return;
		}
		owner.paused = true;
		boolean result = owner.startPlayer();
		TaskScheduler.delay = TaskScheduler.activeDelay;
		owner.paused = false;
		// Failure stops the player and success starts its clock; neither happens once broken is
		// set.
		if (!result) { // 下载结果处理，如果下载失败
			if (!owner.broken) {
				ProgramPlayer.stopPlayerOf(owner, "格式不支持或网络连接失败");
			}
		} else if (!owner.broken) { // 如果下载成功
			ProgramPlayer.startClockOf(owner);
		}
	}

}
