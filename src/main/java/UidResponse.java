import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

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
		if (imei == null) {
			imei = "";
		}
		StringBuffer xmlStr = new StringBuffer();
		xmlStr.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlStr.append("<WonGetUidRequest>");
		xmlStr.append("<product>" + AppConfig.appName + "</product>");
		xmlStr.append("<service>" + AppConfig.defaultCategory + "</service>");
		xmlStr.append("<imei>" + imei + "</imei>");
		xmlStr.append("</WonGetUidRequest>");

		byte[] response = null;
		try {
			response = new HttpClient().post("logon.example", "spi/getuid.do",
					AppConfig.updating, xmlStr.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response == null) {
			return null;
		}
		UidResponse value = new UidResponse();
		try {
			String xmlString = new String(response, "UTF-8").trim();
			XmlReader reader = new XmlReader(new InputStreamReader(
					new ByteArrayInputStream(xmlString.getBytes("UTF-8")),
					"UTF-8"));
			reader.next();
			reader.require(2, "WonGetUidResponse");
			// 开始标签记下名称，紧随其后的文本存入对应字段
			String name = null;
			while (true) {
				int event = reader.next();
				if (event == 1) {
					break;
				}
				if (event == 3 && "WonGetUidResponse".equals(reader.getName())) {
					break;
				}
				if (event == 2) {
					name = reader.getName();
				} else if (event == 4 && name != null) {
					String text = reader.getText();
					if ("retcode".equals(name)) {
						value.code = Integer.parseInt(text.trim());
					} else if ("uid".equals(name)) {
						value.uid = text;
					}
					name = null;
				} else {
					name = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
