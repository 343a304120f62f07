/**
 * Holds one channel's text fields and fills them from an XmlReader by stepping through events with
 * next, skipping events of type 4 and copying the text that follows a recognised child name into a
 * field. parse matches name, show, url, dlurl and rtspurl exactly, and returns whatever it read
 * even when an exception stops it. parseWithTag matches name, desc, url and dlurl ignoring case,
 * steps over other names, and returns null on any exception.
 */
public class ChannelInfo {
	
	public String channelName;
	public String channelUrl;	
	public String downloadUrl;
	public String show;
	public String description;
	public String rtspUrl;

    //
    // 功能：解析通道信息
	public static synchronized ChannelInfo parse(XmlReader reader) 
	{
		ChannelInfo channelInfo = new ChannelInfo();		
	
		try
		{
			int type = reader.next();

			while ( (type != 3))
			{			
				if (type == 4)
				{
					type = reader.next();
					continue;
				}
				
				// Any exception from here on ends the loop, and the object holding the fields read
				// so far is still returned.
				reader.require(2, null);

				// 过滤到空白的text标签
				if(type == 2 && !reader.isWhitespace())
				{
					String tag = reader.getName();

					type = reader.next();
					if ("name".equals(tag)) {
						channelInfo.channelName = reader.nextText();
					}
					else if ("show".equals(tag)) {
						channelInfo.show = reader.nextText();
					}
					else if ("url".equals(tag)) {
						channelInfo.channelUrl = reader.nextText();
					}
					else if ("dlurl".equals(tag)) {
						channelInfo.downloadUrl = reader.nextText();
					}
					else if ("rtspurl".equals(tag)) {
						channelInfo.rtspUrl = reader.nextText();
					}												
				}//if
				
				// Each pass advances two events before the loop head tests for type 3 again.
				type = reader.next();
				type = reader.next();
				continue;
			}//while
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return channelInfo;
	}
	
    //
    // 功能：解析通道信息
    // 输入：标签
	public static ChannelInfo parseWithTag(XmlReader reader, String tag)
	{
		try
		{
			ChannelInfo channelInfo = new ChannelInfo();
			int type;
			
			reader.require(2, tag);
			type = reader.next();
			
			while (type != 3)  
			{
				if (type == 4)
				{
					type = reader.next();
					continue;
				}

				String name =  reader.getName();
				// A null name ends the loop, and the fields read so far are returned.
				if(name == null)
				{
					break;
				}			
				else if (name.equalsIgnoreCase("name")){
					type = reader.next();
					channelInfo.channelName = reader.nextText();
				}
				else if (name.equalsIgnoreCase("desc")){
					type = reader.next();
					channelInfo.description = reader.nextText();
				}
				else if (name.equalsIgnoreCase("url")){
					type = reader.next();
					channelInfo.channelUrl = reader.nextText();
				}
				else if (name.equalsIgnoreCase("dlurl")){
					type = reader.next();
					channelInfo.downloadUrl = reader.nextText();
				}
				else
				{
					type = reader.next();
				}
				
				type = reader.next();
				// After a field, a type-2 event starts the next pass at once; any other type is
				// stepped over with one more next.
				if(type == 2)
				{
					continue;
				}
				else
				{
					type = reader.next();
					continue;
				}
			}

			return channelInfo;
		}
		catch(Exception e){
			// Unlike parse, a failure discards any fields already read, so callers must handle
			// null.
			return null;
		}
	}
}
