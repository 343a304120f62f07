/**
 * 初始化信息（任务 3）。没有地方排入任务 3，load 返回 null。
 */
public class InitInfo {
	public static InitInfo load() {
		return null;
	}
}
