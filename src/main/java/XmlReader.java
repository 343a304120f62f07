import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParserException;

/**
 * XML 读取器：在 kXML2 解析器上加几个适配方法，只抛出 IOException。
 */
public class XmlReader extends org.kxml2.io.KXmlParser {

	public XmlReader(Reader reader) throws XmlPullParserException {
		setInput(reader);
	}

	/**
	 * 前进一个事件。
	 */
	public int next() throws IOException {
		try {
			return super.next();
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	public int nextEvent() throws IOException {
		return next();
	}

	/**
	 * 检查当前事件的类型和名称，不移动；name 为 null 时匹配任何名称。
	 */
	public void require(int type, String name) throws IOException {
		try {
			super.require(type, null, name);
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	public void expect(int type, String name) throws IOException {
		require(type, name);
	}

	public String nextName() {
		return getName();
	}

	/**
	 * 注意：不是 XmlPull 的 nextText。返回当前 TEXT 事件的文本，不移动；在标签上返回 null。
	 */
	public String nextText() {
		return getText();
	}

	/**
	 * 不在 TEXT 事件上时返回 false（库的实现会抛异常）。
	 */
	public boolean isWhitespace() {
		try {
			return getEventType() == TEXT && super.isWhitespace();
		} catch (XmlPullParserException e) {
			return false;
		}
	}
}
