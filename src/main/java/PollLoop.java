/**
 * While TaskDispatcher.started holds, runs the next task, flushes saves and sleeps half a second;
 * errors are ignored.
 */
final class PollLoop implements Runnable {
	public void run() {
		while (TaskDispatcher.started) {
			try {
				TaskDispatcher.runNext();
				TaskDispatcher.flushSaves();
				Thread.sleep(500L);
			} catch (Exception e) {
			}
		}
	}
}
