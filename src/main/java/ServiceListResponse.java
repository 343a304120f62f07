/*
 * Builds a list-service XML request for the current user, posts it with HttpClient and parses the
 * UTF-8 reply with XmlReader into the shared SubscriptionState singleton. parseServiceList resets
 * that state, copies header fields into it and appends one ServiceInfo per service element via
 * parseService, returning the retcode value or -1. fetchServiceList returns a response whose
 * resultCode stays 1008 when there is no user id, no reply or an exception, and otherwise holds
 * the parse result.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * 服务列表应答
 */
public class ServiceListResponse {
	/**
	 * Stays 1008 unless a reply arrives and is parsed.
	 */
	public int resultCode = 1008; // 请求结果

	static Hashtable serviceCache = new Hashtable();

	/**
	 * 解析服务列表应答内容
	 * 
	 * @param reader
	 *            读对象
	 * @return 结果码
	 */
	public static int parseServiceList(XmlReader reader) {
		// Stays -1 unless a retcode element is parsed. A non-numeric value or any other exception
		// stops parsing and returns -1, as the shared state is then only partly filled.
		int resultCode = -1;
		try {
			reader.nextEvent();
			reader.expect(2, "WonListServiceResponse");

			SubscriptionState state = SubscriptionState.getInstance();
			// Reset per parse and written by each field below, so callers read the parsed data
			// from SubscriptionState rather than from the return value.
			state.reset();

			int ev = reader.nextEvent();
			// Loops until event 3, skipping event 4 without reading a name; for a known element
			// one nextEvent precedes reading its text, and an unknown one gets a single nextEvent.
			while (ev != 3) {
				if (ev == 4) {
					ev = reader.nextEvent();
					continue;
				}
				String textName = reader.nextName();
				// 如果到达文档尾，则跳出
				if (null == textName) {
					break;
				} else {
					// Element names map to differently named fields: spid to name, smsspid to
					// subtitle, smsserviceid to title, twosmsserviceid to description, twosmsins
					// to imageUrl.
					if ("retcode".equals(textName)) {
						reader.nextEvent();
						String value = reader.nextText();
						if (null != value) {
							resultCode = Integer.parseInt(value);
						}
					} else if ("spid".equals(textName)) {
						reader.nextEvent();
						state.name = reader.nextText();
					} else if ("smsspid".equals(textName)) {
						reader.nextEvent();
						state.subtitle = reader.nextText();
					} else if ("smsserviceid".equals(textName)) {
						reader.nextEvent();
						state.title = reader.nextText();
					} else if ("twosmsserviceid".equalsIgnoreCase(textName)) {
						reader.nextEvent();
						state.description = reader.nextText();
					} else if ("twosmsins".equals(textName)) {
						reader.nextEvent();
						state.imageUrl = reader.nextText();
					} else if ("records".equals(textName)) {
						reader.nextEvent();
						String value = reader.nextText();
						if (null != value) {
							state.count = Integer.parseInt(value);
						}
					} else if ("service".equalsIgnoreCase(textName.trim())) {
						// If parseService fails before creating its object it returns null, and
						// that null is still appended.
						ServiceInfo si = parseService(reader);
						state.items.addElement(si);
					} else {
						reader.nextEvent();
					}
				}
				// If the next event is 2 the loop re-enters at once; otherwise one more event is
				// consumed before the loop test.
				ev = reader.nextEvent();
				if (ev == 2) {
					continue;
				}
				ev = reader.nextEvent();
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = -1;
		}
		return resultCode;
	}

	/**
	 * 解析具体某个服务信息
	 * 
	 * @param reader
	 *            读对象
	 * @return 具体服务信息
	 */
	public static ServiceInfo parseService(XmlReader reader) {
		ServiceInfo si = null;
		try {
			// Catches every exception itself and returns whatever si holds, so a partly read
			// service comes back with later fields unset.
			reader.expect(2, "service");
			si = new ServiceInfo();
			int ev = reader.nextEvent();
			while (ev != 3) {
				if (ev == 4) {
					ev = reader.nextEvent();
					continue;
				}
				reader.expect(2, null);
				if (ev == 2) {
					String textName = reader.nextName();
					// 如果到达文档尾，则跳出
					if (null == textName) {
						break;
					} else {
						// smsserviceid goes to serviceCode, wapserviceid to category, servicetype
						// to rank, desc to displayText, smsins to description and info to reason;
						// servicetype and status are parsed as ints.
						if ("smsserviceid".equals(textName)) {
							reader.nextEvent();
							si.serviceCode = reader.nextText();
						} else if ("wapserviceid".equals(textName)) {
							reader.nextEvent();
							si.category = reader.nextText();
						} else if ("servicetype".equals(textName)) {
							reader.nextEvent();
							String value = reader.nextText();
							if (null != value) {
								si.rank = Integer.parseInt(value);
							}
						} else if ("desc".equals(textName)) {
							reader.nextEvent();
							si.displayText = reader.nextText();
						} else if ("name".equals(textName)) {
							reader.nextEvent();
							si.name = reader.nextText();
						} else if ("smsins".equals(textName)) {
							reader.nextEvent();
							si.description = reader.nextText();
						} else if ("info".equals(textName)) {
							reader.nextEvent();
							si.reason = reader.nextText();
						} else if ("status".equals(textName)) {
							reader.nextEvent();
							String value = reader.nextText();
							if (null != value) {
								si.orderStatus = Integer.parseInt(value);
							}
						} else {
							reader.nextEvent();
						}
					}
				}
				ev = reader.nextEvent();
				if (ev == 2) {
					continue;
				}
				ev = reader.nextEvent();
			}
			// A failure on this end check is printed and the filled object is still returned.
			reader.expect(3, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return si;
	}

	/**
	 * 获取服务列表
	 * 
	 * @param serviceType
	 *            服务类型
	 * @return 服务列表应答
	 */
	public static ServiceListResponse fetchServiceList(int serviceType) {
		ServiceListResponse result = new ServiceListResponse();
		ServiceInfo msInfo = null;
		String msisdn = UserProfile.getInstance().userId;
		// Without a user id no request is sent and resultCode stays 1008.
		if (null == msisdn) {
			return result;
		}

		// 拼报文内容，带格式
		StringBuffer sb = new StringBuffer();
		// Values are inserted as they are, so product, service and msisdn must not contain
		// characters that need XML escaping.
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<WonListServiceRequest>");
		sb.append("<" + "product" + ">" + AppConfig.product + "</"
				+ "product" + ">");
		sb.append("<" + "service" + ">" + AppConfig.service + "</"
				+ "service" + ">");
		sb.append("<" + "servicetype" + ">" + serviceType + "</"
				+ "servicetype" + ">");
		sb.append("<" + "msisdn" + ">" + msisdn + "</" + "msisdn" + ">");
		sb.append("<" + "authencode" + ">" + "0" + "</" + "authencode" + ">");
		sb.append("</WonListServiceRequest>");
		DisplayCanvas.logDebug("发送服务列表请求：" + sb.toString());

		try {
			HttpClient client = new HttpClient();
			// 请求数据向服务器发送
			byte[] reply = client.post("service.example",
					"spi/listservice.do", AppConfig.useGateway,
					sb.toString().getBytes("UTF-8"));

			// 显示接收到的信息
			if (reply != null) {
				String resString = new String(reply, "UTF-8");
				DisplayCanvas.logDebug("收到服务列表消息：" + resString);
				if (resString != null) {
					resString = resString.trim();
				}
				DisplayCanvas.logDebug(resString);
				// The trimmed text is encoded to UTF-8 again and read back through a reader, so
				// XmlReader sees the reply without surrounding whitespace.
				ByteArrayInputStream baiss = new ByteArrayInputStream(
						resString.getBytes("UTF-8"));
				// 报文内容解析
				InputStreamReader reader = new InputStreamReader(baiss, "UTF-8");
				result.resultCode = ServiceListResponse
						.parseServiceList(new XmlReader(reader));
				// Set to the requested type even when parsing returned -1.
				SubscriptionState.getInstance().maxItems = serviceType; // 记录已请求的列表类型
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
// end class ServiceListResponse
