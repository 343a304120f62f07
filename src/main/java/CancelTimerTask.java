/*
 * Fires once as a timeout: cancels the timer it was given, drops that reference, then tells the
 * connector's listener with a null status.
 */
import java.util.Timer;
import java.util.TimerTask;

/**
 * 取消定时器任务
 * 
 */
class CancelTimerTask extends TimerTask {
	Timer timer;
	private final NetworkConnector connector;

	public CancelTimerTask(NetworkConnector connector, Timer timer) {
		this.connector = connector;
		this.timer = timer;
	}

	public void run() {
		timer.cancel();
		timer = null;
		NetworkConnector.getListener(connector).notifyStatus(null); // 超时后通知监听器
	}
}
