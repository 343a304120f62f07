/**
 * 子频道 (sub 节点)：名称、描述、图标和频道请求地址。
 */
public class SubChannel {
	public String name;
	public String desc;
	// 图片缓存名，或以 jpg/png 结尾的地址
	public String iconUrl;
	// 任务 1 请求的完整地址
	public String channelId;

	/**
	 * 前置条件：读取器在 sub 开始标签上；返回时停在 sub 结束标签上。异常时返回已读到的内容。
	 */
	public static SubChannel parse(XmlReader reader) {
		SubChannel sub = new SubChannel();
		try {
			String tagName = null;
			while (true) {
				int event = reader.next();
				if (event == XmlReader.END_DOCUMENT) {
					break;
				}
				if (event == XmlReader.END_TAG && "sub".equals(reader.getName())) {
					break;
				}
				if (event == XmlReader.START_TAG) {
					tagName = reader.getName();
				} else if (event == XmlReader.TEXT && tagName != null) {
					String text = reader.getText();
					if ("name".equals(tagName)) {
						sub.name = text;
					} else if ("desc".equals(tagName)) {
						sub.desc = text;
					} else if ("iconurl".equals(tagName)) {
						sub.iconUrl = text;
					} else if ("channelid".equals(tagName)) {
						sub.channelId = text;
					}
					tagName = null;
				} else {
					tagName = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sub;
	}
}
