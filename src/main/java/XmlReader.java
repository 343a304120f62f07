/*
 * Wraps the kXML2 pull parser so that callers deal with IOException only. next and require rethrow
 * parser errors with their message, while isWhitespace and readLeaves swallow them. readLeaves
 * turns a flat run of leaf elements into a name-to-text table.
 */
import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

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
			// A null namespace makes the XmlPull require accept any namespace.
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

	/**
	 * 读到名为 end 的结束标签 (或文档结束) 为止：开始标签记下名称，紧随其后的文本按名称存入表中。
	 * 出错时返回已读到的内容。
	 */
	public Hashtable readLeaves(String end) {
		Hashtable leaves = new Hashtable();
		try {
			String name = null;
			while (true) {
				// This is the wrapping next, so a parse error surfaces as IOException and ends the
				// loop through the catch below.
				int event = next();
				if (event == END_DOCUMENT
						|| (event == END_TAG && end.equals(getName()))) {
					break;
				}
				// Text is stored only when it directly follows a start tag, and any other event
				// clears the pending name. For <a><b>x</b></a>, only b maps to x. A repeated tag
				// name keeps its last text.
				if (event == START_TAG) {
					name = getName();
				} else if (event == TEXT && name != null) {
					leaves.put(name, getText());
					name = null;
				} else {
					name = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return leaves;
	}
}
