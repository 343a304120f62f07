/*
 * Fetches one channel description over HTTP and turns its XML into a Channel with plain fields, an
 * optional program array and an optional sub-channel array. fetchChannel requests the bytes, opens
 * an XmlReader on them, checks that the first event is the channel start tag and then calls
 * parseChannel. parseChannel walks the child elements until the channel end tag. Both methods are
 * static synchronized, so fetches and parses on this class run one at a time. On a parse exception
 * the stack trace is printed and whatever fields were already read are kept.
 */
import java.util.Vector;

public class Channel{
	public String id;
	public String name;
	public String engName;
	public String auth;
	public String channelXmlUrl;
	public String picUrl;
	public String action;
	public int total;
	public int curr;
	
	/**
	 * 牵引地址上一页地址.
	 * */
	public String lastUrl;
	/**
	 * 牵引地址下一页地址.
	 * */
	public String nextUrl;
	/**
	 * 牵引地址起始关键字.
	 * */
	public String startSendTag;
	/**
	 * 牵引地址结束关键字.
	 * */
	public String endSendTag;
	
	/**
	 * Set only when the program list has a count attribute above zero. It holds at most count
	 * entries and stays null otherwise.
	 */
	public ProgramInfo programs[];
	/**
	 * Set whenever a sublist element appears, even if the resulting array is empty.
	 */
	public SubChannel subchannels[];
	
	/**
	 * 根据频道id和auth请求并解析频道。
	 */
	public static synchronized Channel fetchChannel(String channelId, String auth){
		Channel channel = null;
		
		// A null buffer or a reader that cannot be opened makes fetchChannel return null.
		byte[] buffer = new HttpClient().request(channelId, auth, AppConfig.useGateway);
		
		if(buffer != null){
			XmlReader xmlReader = XmlReaderUtil.openReader(buffer);
			
			if(null == xmlReader){
				return channel;
			}
			
			try{
				xmlReader.next();
				// If the first event is not the channel start tag, expect throws, the exception is
				// caught and null is returned.
				xmlReader.expect(XmlReader.START_TAG, "channel");
				channel = parseChannel(xmlReader);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return channel;
	}
	
	/**
	 * The reader must already sit on the channel start tag. Parsing stops at the channel's end tag
	 * or at the first event that breaks the expected order.
	 */
	public static synchronized Channel parseChannel(XmlReader xmlReader){
		Channel channel = new Channel();
		try{
			xmlReader.expect(XmlReader.START_TAG, "channel");
			
			int eventType = xmlReader.next();

			while(eventType != XmlReader.END_TAG){
				if(eventType == XmlReader.TEXT){
					eventType = xmlReader.next();
					continue;
				}
				String tagName = xmlReader.getName();
				
				if(null == tagName){
					break;
				}
				// Any event other than text here must be a start tag; otherwise expect throws and
				// the fields read so far are returned.
				xmlReader.expect(XmlReader.START_TAG, null);
				tagName = xmlReader.getName();

				// Only id, channeliconurl and action are matched without regard to case; every
				// other tag name must match exactly.
				if("id".equalsIgnoreCase(tagName)){
					channel.id = XmlReaderUtil.readText(xmlReader);
				}
				else if("name".equals(tagName)){
					channel.name = XmlReaderUtil.readText(xmlReader);
				}
				else if("engname".equals(tagName)){
					channel.engName = XmlReaderUtil.readText(xmlReader);
				}
				else if("auth".equals(tagName)){
					channel.auth = XmlReaderUtil.readText(xmlReader);
				}
				else if("channelxmlurl".equals(tagName)){
					channel.channelXmlUrl = XmlReaderUtil.readText(xmlReader);
				}
				else if("total".equals(tagName)){
					channel.total = XmlReaderUtil.readInt(xmlReader);
				}
				else if("curr".equals(tagName)){
					channel.curr = XmlReaderUtil.readInt(xmlReader);
				}
				else if("picurl".equals(tagName)){
					channel.picUrl = XmlReaderUtil.readText(xmlReader);
				}
				else if("channeliconurl".equalsIgnoreCase(tagName)){
					// picurl and channeliconurl both write picUrl, so whichever element comes
					// later wins.
					channel.picUrl = XmlReaderUtil.readText(xmlReader);
				}
				else if("action".equalsIgnoreCase(tagName)){
					channel.action = XmlReaderUtil.readText(xmlReader);
				}
				
				else if("lasturl".equals(tagName)){
					channel.lastUrl = XmlReaderUtil.readText(xmlReader);
				}
				else if("nexturl".equals(tagName)){	
					channel.nextUrl = XmlReaderUtil.readText(xmlReader);
				}
				else if("startSendTag".equals(tagName)){
					channel.startSendTag = XmlReaderUtil.readText(xmlReader);
				}
				else if("endSendTag".equals(tagName)){
					channel.endSendTag = XmlReaderUtil.readText(xmlReader);
				}
				
				else if("ProgList".equals(tagName) ||
						"proglist".equals(tagName)){
					//parse program list;
					int size = xmlReader.getAttributeCount();
					// If there is no count attribute, total stays 0 and the list body is not read
					// element by element.
					int total = 0;
					for(int idx = 0; idx < size; idx++){
						if("count".equals(xmlReader.getAttributeName(idx))){
							total = XmlReaderUtil.readIntAt(xmlReader, idx);
							break;
						}
					}
					
					// Example: count="2" with three prog children keeps the first two with
					// setCounter 0 and 1. The third is read and dropped, so programs has length 2.
					if(total > 0){
						Vector progList = new Vector();
					
						eventType = xmlReader.next();
						int idx = 0;
						
						// Skips one whitespace text event before the first prog.
						if(eventType == XmlReader.TEXT){
							eventType = xmlReader.next();
						}
						
						// The loop stops at the first end tag it meets, so each readProgram call
						// must consume its whole prog element.
						while(eventType != XmlReader.END_TAG){
							if("prog".equals(xmlReader.getName())){
								if(idx < total){
									ProgramInfo prog = ProgramInfo.readProgram(xmlReader);
									prog.setCounter = idx;
									progList.addElement(prog);
								}
								else{//error
									ProgramInfo.readProgram(xmlReader);
								}
								
								idx++;
							}
							eventType = xmlReader.next();
						}
						channel.programs = new ProgramInfo[progList.size()];
						progList.copyInto(channel.programs);
					}
					/* end of program list. */
					if(total > 0){
						xmlReader.expect(XmlReader.END_TAG, tagName);
					}
					else{
						// With no count, the list is treated as empty: at most one text event,
						// then its end tag, or expect throws.
						eventType = xmlReader.next();
						if (eventType == XmlReader.TEXT) {
							eventType = xmlReader.next();
						}
						xmlReader.expect(XmlReader.END_TAG, tagName);
					}
				}
				
				else if("sublist".equals(tagName)){
					
					xmlReader.expect(XmlReader.START_TAG, "sublist");
					//parse sub channel list;
					int size = xmlReader.getAttributeCount();
					int subRequiredCount = 0;
					for(int idx = 0; idx < size; idx++){
						if("count".equals(xmlReader.getAttributeName(idx))){
							subRequiredCount = XmlReaderUtil.readIntAt(xmlReader, idx);
							break;
						}
					}
					
					// Unlike the program list, subs are scanned even when count is 0. They are
					// then all parsed and dropped, which leaves an empty array.
					Vector subList = new Vector();
					eventType = xmlReader.next();
					int idx = 0;
					while(eventType != XmlReader.END_TAG){
						if("sub".equals(xmlReader.getName())){
							if(idx < subRequiredCount){
								subList.addElement(SubChannel.parse(xmlReader));
							}
							else{//error
								SubChannel.parse(xmlReader);
							}
							
							idx++;
						}
						eventType = xmlReader.next();
					}
					channel.subchannels = new SubChannel[subList.size()];
					subList.copyInto(channel.subchannels);
					xmlReader.expect(XmlReader.END_TAG, "sublist");

				}
				else{
					// For an unrecognised element, only one event is consumed here. The advance
					// below then reaches its end tag, which suits an element that holds only text.
					xmlReader.next();
				}
				
				eventType = xmlReader.next();
				// Another start tag, or the channel's own end tag, is handled directly. Otherwise one
				// more event, such as whitespace, is skipped.
				if(eventType == XmlReader.START_TAG
						|| (eventType == XmlReader.END_TAG && "channel".equals(xmlReader.getName()))){
					continue;
				}
				eventType = xmlReader.next();
			}
			// The tag's name is not checked here; this consumes the closing tag that ended the
			// loop.
			xmlReader.expect(XmlReader.END_TAG, null);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return channel;
	}
}
