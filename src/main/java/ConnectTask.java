/**
 * 网络测试线程：请求 NetworkConnector.serverAddress，并把结果通知给界面。
 */
class ConnectTask implements Runnable {
	final ChannelListener screen;
	private final NetworkConnector connector;

	ConnectTask(NetworkConnector connector, ChannelListener screen) {
		this.connector = connector;
		this.screen = screen;
	}

	public void run() {
		// 7 秒后提示"正在连接服务器"
		Thread notifier = new Thread(new ConnectingNotifier(this));
		notifier.start();

		// 去掉协议头，在第一个 "/" 处分成主机和路径
		String address = NetworkConnector.serverAddress;
		if (address == null) {
			address = "";
		}
		int index = address.indexOf("://");
		if (index != -1) {
			address = address.substring(index + 3);
		}
		String host = address;
		String path = "";
		index = address.indexOf("/");
		if (index != -1) {
			host = address.substring(0, index);
			path = address.substring(index + 1);
		}

		// 测试总是直连
		byte[] reply = new HttpClient().request(host, path, false);

		// The notifier and the connector's timer are both stopped before the screen gets the
		// result, on success and on failure alike.
		notifier.interrupt();
		if (connector.timer != null) {
			connector.timer.cancel();
		}

		if (reply != null) {
			screen.notifyObject(reply);
		} else {
			screen.notifyStatus(null);
		}
	}
}
