/*
 * Holds one program's metadata and builds it from XML in two ways. readProgram fills an object
 * from an XmlReader already on a prog start tag. fetchProgram downloads bytes with HttpClient,
 * turns them into text and hands it to parseProgram, which runs its own reader. Both parsers walk
 * the children of prog with the same loop over event codes (2 start tag, 3 end tag, 4 text) until
 * an end tag stops it. All three builders are static synchronized, so they never run at the same
 * time.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * ProgramInfo: 节目信息.
 */
public class ProgramInfo {
	/**
	 * 节目ID
	 */
	public String programId;

	/**
	 * 发送标志
	 */
	public String sendFlag;

	/**
	 * P节目等级
	 */
	public int pLevel;

	/**
	 * 是否直播节目
	 */
	public int isLive;

	/**
	 * 节目名称
	 */
	public String programName;

	/**
	 * 节目描述
	 */
	public String description;

	/**
	 * 每日节目表URL
	 */
	public String dailyProgUrl;

	/**
	 * 节目图片URL
	 */
	public String picUrl;

	/**
	 * 节目URL
	 */
	public String progUrl;

	/**
	 * 节目 hlurl 地址
	 */
	public String hlUrl;
	
	/**
	 * 集数
	 */
	public ChannelInfo[] sets;

	/**
	 * set 计数
	 */
	public int setCounter = 0;

	/**
	 * 节目列表
	 */
	public Vector items;

	/**
	 * 节目级别
	 */
	public int level;

	/**
	 * constructor.
	 */
	public ProgramInfo() {
		// items starts empty, not null, so parseProgram can append descriptors directly; sets
		// stays null until a setcount tag sizes it.
		this.items = new Vector();
	}

	/**
	 * 从已定位到 prog 标签的解析器中读取节目信息
	 */
	public static synchronized ProgramInfo readProgram(XmlReader xml) {
		// Errors are printed and swallowed, so the caller always gets an object holding whatever
		// was read before the failure.
		ProgramInfo result = new ProgramInfo();
		try {
			xml.require(2, "prog");
			int set_index = 0;
			int eventType = xml.next();
			while (eventType != 3) { // END_TAG
				if (eventType == 4) { // TEXT
					eventType = xml.next();
					continue;
				}
				xml.require(2, null);
				if (eventType == 2) { // START_TAG
					if (!xml.isEmptyElementTag()) {
						String tag = xml.getName(); // 标签名
						// Past this call the reader sits on the element's text, which the branches
						// below read with getText.
						eventType = xml.next(); // TEXT

						if ("plevel".equals(tag)) {
							// 节目等级
							int l_plevel = 0;
							String l_temp = xml.getText();
							// Missing, empty or unparsable text leaves the number at 0, so
							// <plevel>3</plevel> gives 3 and <plevel>x</plevel> gives 0; level and
							// islive follow the same rule.
							if (l_temp != null && l_temp.length() > 0) {
								try {
									l_plevel = Integer.parseInt(l_temp);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							result.pLevel = l_plevel;
						} else if ("name".equals(tag)) {
							// 节目名称
							result.programName = xml.getText();
						} else if ("desc".equals(tag)) {
							// 节目描述
							result.description = xml.getText();
						} else if ("level".equals(tag)) {
							// 节目级别
							int l_level = 0;
							String l_temp = xml.getText();
							if (l_temp != null && l_temp.length() > 0) {
								try {
									l_level = Integer.parseInt(l_temp);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							result.level = l_level;
						} else if ("progpicurl".equals(tag)) {
							// 节目图片URL
							result.picUrl = xml.getText();
						}  else if ("islive".equals(tag)) {
							// 是否直播
							int isLive = 0;
							String l_temp = xml.getText();
							if (l_temp != null && l_temp.length() > 0) {
								try {
									isLive = Integer.parseInt(l_temp);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							result.isLive = isLive;
						} else if ("dialyprogurl".equals(tag)) {
							// 每日节目表URL
							result.dailyProgUrl = xml.getText();
						} else if ("url".equals(tag)) {
							// 节目URL
							result.progUrl = xml.getText();
						} else if ("hlurl".equals(tag)) {
							result.hlUrl = xml.getText();
						}else if("setcount".equals(tag)){
							String l_temp = xml.getText();
							if (l_temp != null && l_temp.length() > 0) {
								try {
									// setcount must come before any set, which stores into this
									// array; a set with no array yet, or one past the count,
									// throws and ends parsing with the fields read so far.
									result.sets = new ChannelInfo[Integer.parseInt(l_temp)];
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}else if("set".equals(tag)){
							ChannelInfo part = ChannelInfo.parse(xml);
							
							result.sets[set_index] = part;
							set_index++;
						}
					} else {
						eventType = xml.next();
					}
				}
				// From the text this step reaches the element's end tag; unless a start tag turns
				// up instead, one more step moves on to the next sibling or the closing tag of
				// prog.
				eventType = xml.next(); // END_TAG
				if (eventType == 2) {
					continue;
				} else {
					eventType = xml.next(); // START_TAG or END_DOC
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 请求节目数据并解析
	 */
	public synchronized static ProgramInfo fetchProgram(String url,String param) {
		HttpClient client = new HttpClient();
		ProgramInfo result = null;
		byte[] bt = client.request(url, param, AppConfig.useGateway);
		
		// A null response returns null without parsing; otherwise the bytes are repacked,
		// decompressed, decoded as UTF-8 and trimmed, and any failure is logged through
		// DisplayCanvas.logDebug, leaving the result null.
		if (null != bt) {
			String xml = "";
			byte[] bb = AppUtils.repackBytes(bt);
			try {					
				bb = CipherUtil.decompress(bb);
				xml = new String(bb, "UTF-8");
				if (null != xml) {
					xml = xml.trim();
				}
				result = parseProgram(xml);
			} catch (Exception e) {
				DisplayCanvas.logDebug("ERR:"+e);
			}
		}
		return result;
	}
	
	/**
	 * 解析节目
	 */
	public synchronized static ProgramInfo parseProgram(String xml) {
		// Null or empty text gives null, and so does any exception while parsing.
		if(null!=xml&& xml.length()>0){
		ProgramInfo result = new ProgramInfo();

		try{
			ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");   
			XmlReader xmlParser = new XmlReader(reader);
			xmlParser.next();  // 第一个 开始文档，要忽略掉
			
			xmlParser.require(2, "prog");
	
			int eventType = xmlParser.next();
			while (eventType != 3) { // END_TAG
				if (eventType == 4) { // TEXT
					eventType = xmlParser.next();
					continue;
				}
				
				// A null tag name stops parsing and returns the fields collected so far.
				String l_tag = xmlParser.getName();
				
				if(null == l_tag) return result;
				
				if("id".equals(l_tag)){
					eventType = xmlParser.next(); //TEXT
					result.programId =  xmlParser.getText();
				}else if("name".equals(l_tag)){
					eventType = xmlParser.next(); //TEXT
					result.programName = xmlParser.getText();
				}else if("sendflag".equals(l_tag)){
					eventType =  xmlParser.next(); //TEXT
					result.sendFlag = xmlParser.getText();
				}else if("plevel".equals(l_tag)){
					eventType =  xmlParser.next(); //TEXT
					// Unlike readProgram, non-numeric plevel text throws here and the whole result
					// becomes null.
					result.pLevel = Integer.parseInt(xmlParser.getText());
				}else if("item".equals(l_tag)){
					// This branch does not step to the text first: SetDescriptor.parse gets the
					// reader still on the item start tag, and a null result is dropped.
					SetDescriptor item = SetDescriptor.parse(xmlParser, "item");
					if (null != item) {
						result.items.addElement(item);
					}
				}else{
					eventType = xmlParser.next(); // not care of the value  TEXT
				}
				eventType = xmlParser.next(); // END_TAG
				if (eventType == 2) {
					continue;
				} else {
					eventType = xmlParser.next(); // START_TAG or END_DOC
				}
			}
		
		}catch(Exception e){
			result = null;
		}
				
		return result;
		}
		return null;
	}
}
