import java.util.Hashtable;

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
		Hashtable leaves = reader.readLeaves("sub");
		sub.name = (String) leaves.get("name");
		sub.desc = (String) leaves.get("desc");
		sub.iconUrl = (String) leaves.get("iconurl");
		sub.channelId = (String) leaves.get("channelid");
		return sub;
	}
}
