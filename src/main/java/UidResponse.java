/*
 * Asks the getuid service for the uid tied to an IMEI and returns the reply's return code and uid,
 * or null when no reply arrives.
 */
import java.util.Hashtable;

/**
 * 取 uid 接口 (spi/getuid.do) 的结果：返回码和手机号。
 */
public class UidResponse {
	public int code = -1;
	public String uid;

	/**
	 * 没有回应时返回 null；回应解析失败时保留已读到的字段。
	 */
	public static UidResponse fetch(String imei) {
		Hashtable reply = CallMobileResponse.ask("spi/getuid.do",
				"WonGetUidRequest", "WonGetUidResponse", imei);
		if (reply == null) {
			return null;
		}
		UidResponse value = new UidResponse();
		value.code = CallMobileResponse.code(reply);
		value.uid = (String) reply.get("uid");
		return value;
	}
}
