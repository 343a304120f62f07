import java.util.Hashtable;

/**
 * 证书列表中的一个证书：id、名称，以及按 id 存放的图片和文字样式。
 */
public class RequestData {
	public String id;
	public String name;
	// img 样式 (WidgetStyle)，按 id
	public Hashtable imageStyles = new Hashtable();
	// txt 样式 (SpacingConfig)，按 id
	public Hashtable textStyles = new Hashtable();
}
