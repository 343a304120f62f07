/*
 * Gets the SMS number and text for the phone-number lookup. fetch calls ask with the stored imei,
 * then fills retCode through code and copies mobile and content from the reply table. ask puts
 * product, service and imei into a UTF-8 XML request and posts it to logon.example at the given
 * path. It then reads the child elements of the response into a table.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * 取号接口 (spi/callmobile.do) 的结果：返回码、短信目的号码和短信内容。
 */
public class CallMobileResponse {
	public int retCode = -1;
	// 短信目的号码
	public String mobile;
	// 短信内容
	public String content;

	/**
	 * 没有回应时返回 null；回应解析失败时 retCode 保持 -1。
	 */
	public static CallMobileResponse fetch() {
		Hashtable reply = ask("spi/callmobile.do", "WonCallMobileRequest",
				"WonCallMobileResponse", UserProfile.getInstance().imei);
		if (reply == null) {
			return null;
		}
		CallMobileResponse value = new CallMobileResponse();
		// An empty table from a failed parse gives -1 here, and leaves mobile and content null.
		value.retCode = code(reply);
		value.mobile = (String) reply.get("mobile");
		value.content = (String) reply.get("content");
		return value;
	}

	/**
	 * 以 imei 发出请求 request，回应 response 的各子元素文本按名称放入表中 (取号和取 uid 共用)。
	 * 没有回应时返回 null；回应解析失败时表为空。
	 */
	static Hashtable ask(String path, String request, String response, String imei) {
		// Without this, string concatenation would write the text "null" inside the imei element.
		if (imei == null) {
			imei = "";
		}
		StringBuffer xmlStr = new StringBuffer();
		xmlStr.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlStr.append("<" + request + ">");
		xmlStr.append("<product>" + AppConfig.product + "</product>");
		xmlStr.append("<service>" + AppConfig.service + "</service>");
		xmlStr.append("<imei>" + imei + "</imei>");
		xmlStr.append("</" + request + ">");

		try {
			byte[] reply = new HttpClient().post("logon.example", path,
					AppConfig.useGateway, xmlStr.toString().getBytes("UTF-8"));
			if (reply == null) {
				return null;
			}
			// The reply is trimmed before parsing, so whitespace around the XML document is
			// dropped.
			String xmlString = new String(reply, "UTF-8").trim();
			XmlReader reader = new XmlReader(new InputStreamReader(
					new ByteArrayInputStream(xmlString.getBytes("UTF-8")),
					"UTF-8"));
			reader.next();
			reader.require(2, response);
			return reader.readLeaves(response);
		} catch (Exception e) {
			e.printStackTrace();
			return new Hashtable();
		}
	}

	/**
	 * retcode 的值；没有或不是数字时 -1。
	 */
	static int code(Hashtable reply) {
		try {
			// A missing retcode makes the cast give null and trim throw. That case and a
			// non-numeric value are both caught and give -1.
			return Integer.parseInt(((String) reply.get("retcode")).trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
