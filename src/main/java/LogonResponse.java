/*
 * Builds a logon request from configuration and the user profile, posts it over HTTP, and parses
 * the reply into shared settings. logon assembles the XML and sends it through HttpClient. It then
 * decodes and trims the reply and hands an XmlReader to parse. parse walks the reply's child
 * elements in order and writes each recognised value into the AppSettings and UserProfile objects
 * held by the new response. escapeXml handles the two profile values placed in the request.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogonResponse {
	/**
	 * Both fields come from getInstance() at construction, so each value parse reads lands in
	 * those objects rather than in a private copy, and other callers of getInstance() see it.
	 */
	public AppSettings session = AppSettings.getInstance();
   
	public UserProfile account = UserProfile.getInstance();
	

	/**
	 * Returns null if advancing to or checking the root fails. Once the root is accepted, it
	 * returns the response even if a later step throws, such as Integer.parseInt on non-numeric
	 * text; the elements after that point are left unread.
	 */
	public static LogonResponse parse(XmlReader reader) {
		LogonResponse value = null;
		
		try {
			int eventType;

			reader.next();			
			reader.require(2, "WonLogonResponse");
			value = new LogonResponse();
		
			eventType = reader.next();
			String nodeName;
			// Walks the root's children until event type 3; type 4 events between elements are
			// stepped over.
			while (eventType != 3) {
				if (eventType == 4) {
					eventType = reader.next();
					continue;
				}
				
				// A null name ends the loop, keeping whatever has been read so far.
				nodeName = reader.getName();
				if (null == nodeName) {
					break;
				}
				
				if ("wh_sessionid".equals(nodeName)) {
					// Each branch advances once onto the element's content and reads it with
					// getText. The numeric branches skip parsing when the text is null, so the
					// earlier value is kept.
					reader.next();
					value.session.sessionId = reader.getText();	
				} else if ("retcode".equals(nodeName)) {
					reader.next();
					String text = reader.getText();
					if (null != text) {
						value.account.logonStatus = Integer.parseInt(text);
					}
				} else if ("rfcontent".equals(nodeName)) {
					reader.next();
					String text = reader.getText();
					if (null != text) {
						value.session.recommendText = text;
					}
				} else if ("rfattachment".equals(nodeName)) {
					reader.next();
					String text = reader.getText();
					if (null != text) {
						value.session.recommendAttachment = text;
					}
				} else if ("freeplaysecs".equals(nodeName)) {
					reader.next();
					String text = reader.getText();
					if (null != text) {
						value.session.userId = Integer.parseInt(text);
					}
				} else if ("userlevel".equals(nodeName)) {
					reader.next();
					value.account.coins = reader.getText();
					DisplayCanvas.logDebug("登陆取到userlever:" + value.account.coins);
					if( value.account.coins != null )
					{
						value.account.coins = value.account.coins.trim();
					}
				} else if ("updatetype".equals(nodeName)) {
					reader.next();
					String text = reader.getText();
					if (null != text) {
						// Byte.parseByte throws for text outside -128..127, which ends parsing
						// through the outer catch.
						value.session.updateType = Byte.parseByte(text);
					}
				} else if ("updateurl".equals(nodeName)) {
					reader.next();
					value.session.updateUrl = reader.getText();
				} else if ("version".equals(nodeName)) {
					reader.next();
					String text = reader.getText();
					if (null != text) {
						value.session.version = Long.parseLong(text);
					}
				} else if ("epgurl".equals(nodeName)) {
					reader.next();
					value.session.epgUrl = reader.getText();
				} else if ("playtips".equals(nodeName)) {
					reader.next();
					value.session.token = reader.getText();
				} else if ("tips".equals(nodeName)) {
					reader.next();
					value.session.tips = reader.getText();
				} else if ("autoorder".equals(nodeName)) {
					reader.next();
					String text = reader.getText();
					if (null != text) {
						value.session.pointsBalance = Integer.parseInt(text);
					}
				} else if ("affichetitle".equals(nodeName)) {
					reader.next();
					value.session.noticeTitle = reader.getText();
				} else if ("affichectx".equals(nodeName)) {
					reader.next();
					value.session.noticeText = reader.getText();
				} else if ("ordernum".equals(nodeName)) {
					reader.next();
					String text = reader.getText();
					if (null != text) {
						value.session.levelCode = Integer.parseInt(text);
					}
				} else if ("epglist".equals(nodeName)) {
					eventType = reader.next();
					while ( eventType != 3 ) {
						if (eventType == 4) {
							eventType = reader.next();
							continue;
						}
						
						reader.require(2, null);
						
						if (eventType == 2 && !reader.isEmptyElementTag()) {
							String txt = reader.getName();
							reader.next();
							
							if ("epg".equals(txt)) {
								txt = reader.getText();
							}						
						}
						
						reader.next();					
						eventType = reader.next();
					}
				} else if ("orderservice".equals(nodeName)) {
					// The orderservice children are stepped over without storing anything.
					// Reaching url reads two more events and leaves this inner loop.
					eventType = reader.next();
					while ( eventType != 3 ){						
						if (eventType == 4) {
							eventType = reader.next();
							continue;
						}
					
						reader.require(2, null);
						
						nodeName = reader.getName();
						if (null == nodeName) {
							reader.next();
							break;
						}
						
						if ("wapsrvid".equals(nodeName)) {
							reader.next();
						} else if ("smssrvid".equals(nodeName)) {
							reader.next();
						} else if ("url".equals(nodeName)) {
							reader.next();
							reader.next();
							break;
						}		
						
						eventType = reader.next();
						if (eventType != 2) {
							eventType = reader.next();
						}
					}
				}
				
				// After each element, one advance is taken, and a second when that advance did not
				// land on event type 2, so the loop resumes at the next sibling.
				eventType = reader.next();
				if (eventType != 2) {
					eventType = reader.next();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return value;
	}
	
	/**
	 * Synchronized, so only one request is built, posted and parsed at a time while parse writes
	 * into the shared settings. Returns null when the post yields no bytes or any step throws.
	 */
	public static synchronized LogonResponse logon() {
		LogonResponse value = null;
	
		ByteArrayInputStream input = null;
		InputStreamReader reader = null;
		StringBuffer xmlStr = new StringBuffer();
		xmlStr.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlStr.append("<WonLogonRequest>");
		xmlStr.append("<product>" + AppConfig.product + "</product>");
		xmlStr.append("<service>" + AppConfig.service + "</service>");
		xmlStr.append("<platform>se_jp_8</platform>");
		xmlStr.append("<manufacturer>sony ericsson</manufacturer>");
		xmlStr.append("<model>w910</model>");
		xmlStr.append("<realmodel></realmodel>");
		xmlStr.append("<version>02.52</version>");
		UserProfile config = UserProfile.getInstance();
		// Without a stored userId, the request falls back to this fixed uid.
		String userID = "13800000000";
		if( null != config.userId )
			userID = config.userId;
		DisplayCanvas.logDebug("登陆号：" + userID);
		xmlStr.append("<uid>" + escapeXml(userID) + "</uid>");
		// The pwd element carries config.password; "0" is sent when it is null.
		String pwd = "0";
		if( null != config.password )
			pwd = config.password;
		xmlStr.append("<pwd>" + escapeXml(pwd) + "</pwd>");
		xmlStr.append("<enc_mode>0</enc_mode>");
		xmlStr.append("<logon_mode>1</logon_mode>");
		xmlStr.append("</WonLogonRequest>");
		
		try {
			// The body is sent as UTF-8, and AppConfig.useGateway is passed through to
			// HttpClient.post.
			byte[] response = new HttpClient().post("logon.example", "spi/wonlogon.do", AppConfig.useGateway, xmlStr.toString().getBytes("UTF-8"));
			if (response != null) {

				String xmlString = new String(response, "UTF-8");
				if (xmlString != null) {
					// Surrounding whitespace is removed before the reply is re-encoded and wrapped
					// in a UTF-8 reader for parse.
					xmlString = xmlString.trim();
				}
            
				input = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
				reader = new InputStreamReader(input, "UTF-8");		
				value = LogonResponse.parse(new XmlReader(reader));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed whether or not parsing succeeded; an IOException from
			// closing is ignored.
			try {
				if (input != null) {
					input.close();
					input = null;
				}
				
				if (reader != null) {
					reader.close();
					reader = null;
				}
			} catch (IOException e) {

			}
		}
		
		return value;
	}

	// Escapes XML markup characters in a value placed inside an element
	private static String escapeXml(String text) {
		// Only &, < and > are replaced, which covers element text but not attribute values; e.g.
		// "a<b&c" becomes "a&lt;b&amp;c". A null text throws NullPointerException.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '&') {
				sb.append("&amp;");
			} else if (ch == '<') {
				sb.append("&lt;");
			} else if (ch == '>') {
				sb.append("&gt;");
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
