import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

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
		String imei = UserProfile.getInstance().imei;
		if (imei == null) {
			imei = "";
		}
		StringBuffer xmlStr = new StringBuffer();
		xmlStr.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlStr.append("<WonCallMobileRequest>");
		xmlStr.append("<product>" + AppConfig.appName + "</product>");
		xmlStr.append("<service>" + AppConfig.defaultCategory + "</service>");
		xmlStr.append("<imei>" + imei + "</imei>");
		xmlStr.append("</WonCallMobileRequest>");

		byte[] response = null;
		try {
			response = new HttpClient().post("logon.example",
					"spi/callmobile.do", AppConfig.updating, xmlStr.toString()
							.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response == null) {
			return null;
		}
		CallMobileResponse value = new CallMobileResponse();
		try {
			String xmlString = new String(response, "UTF-8").trim();
			XmlReader reader = new XmlReader(new InputStreamReader(
					new ByteArrayInputStream(xmlString.getBytes("UTF-8")),
					"UTF-8"));
			reader.next();
			reader.require(2, "WonCallMobileResponse");
			// 开始标签记下名称，紧随其后的文本存入对应字段
			String name = null;
			while (true) {
				int event = reader.next();
				if (event == 1) {
					break;
				}
				if (event == 3 && "WonCallMobileResponse".equals(reader.getName())) {
					break;
				}
				if (event == 2) {
					name = reader.getName();
				} else if (event == 4 && name != null) {
					String text = reader.getText();
					if ("retcode".equals(name)) {
						value.retCode = Integer.parseInt(text.trim());
					} else if ("mobile".equals(name)) {
						value.mobile = text;
					} else if ("content".equals(name)) {
						value.content = text;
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
