/*
 * Starts a connection attempt: connect stores the listener, has a new Timer run CancelTimerTask
 * after TIMEOUT (15 s), and runs ConnectTask on its own thread.
 */
import java.util.Timer;

/**
 * 网络测试：直连请求登录服务器，超时或失败通知 notifyStatus，成功通知 notifyObject。
 */
public class NetworkConnector {
	// 登录服务器地址，JAD 的 logonServer 会覆盖
	public static String serverAddress = "http://logon.example/";
	// 超时 15 秒（大于 7 秒的提示时间）
	static final long TIMEOUT = 15000L;

	private ChannelListener listener;
	Timer timer;

	public NetworkConnector() {
	}

	/**
	 * 启动超时定时器和测试线程。
	 */
	public void connect(ChannelListener listener) {
		this.listener = listener;
		// Each call creates a new Timer and replaces the field.
		timer = new Timer();
		timer.schedule(new CancelTimerTask(this, timer), TIMEOUT);
		new Thread(new ConnectTask(this, listener)).start();
	}

	/**
	 * Gives other classes the listener stored by a given connector.
	 */
	static ChannelListener getListener(NetworkConnector connector) {
		return connector.listener;
	}
}
