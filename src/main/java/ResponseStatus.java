/**
 * 接口返回状态：返回码和消息（LoginScreen 中保留的分支使用）。
 */
public class ResponseStatus {
	/**
	 * Starts at -1 until a code is assigned.
	 */
	public int code = -1;
	public String message;
}
