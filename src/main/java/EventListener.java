/**
 * 下载任务回调接口：下载状态事件与下载进度（DownloadTask.callback，VideoInfoScreen 实现）
 */
public interface EventListener {
	/**
	 * 下载状态事件，type 0 = 下载完成
	 */
	void onEvent(byte type, String param);

	/**
	 * 下载进度，length 已下载字节数，total 总字节数；均为 -1 表示已中止
	 */
	void onRange(long length, long total);
}
