/**
 * 界面事件
 * 
 * 
 */
public class UiEvent {
	/** 界面组件 */
	private Component view;
	/** 键码 */
	private int keyCode;
	/** 描述 */
	private java.lang.String desc;
	/** 事件源 */
	private Object source;

	/**
	 * 设置具体有关事件的描述
	 * 
	 * @param desc
	 *            描述
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * 获得键码
	 * 
	 * @return 键码
	 */
	public int getKeyCode() {
		return keyCode;
	}

	/**
	 * 设置键码
	 * 
	 * @param keyCode
	 *            键码
	 */
	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
	}

	/**
	 * 获取需要处理的界面
	 * 
	 * @return 界面
	 */
	public Component getView() {
		return view;
	}

	/**
	 * 设置需要处理的界面
	 * 
	 * @param view
	 *            界面
	 */
	public void setView(Component view) {
		this.view = view;
	}

	/**
	 * 获取事件源
	 * 
	 * @return
	 */
	public Object getSource() {
		return source;
	}

	/**
	 * 设置事件源
	 * 
	 * @param source
	 */
	public void setSource(Object source) {
		this.source = source;
	}

	/**
	 * 获取需要处理的界面、事件及描述
	 */
	public String toString() {
		// Parts are joined without separators. For example, view "a" of kind 7, key 8 and source
		// "x" give "view:aType:7 desc: keyCode:8sourcex". A null view, desc or source leaves its
		// part empty.
		StringBuffer s = new StringBuffer();
		s.append("view:");
		if (view != null) {
			s.append(view.getId());
			s.append("Type:");
			s.append(view.getKind());
		}
		s.append(" desc:");
		if (desc != null) {
			s.append(desc);
		}
		s.append(" keyCode:");
		s.append(keyCode);
		s.append("source");
		if (source != null) {
			s.append(source.toString());
		}
		return s.toString();
	}
}// end class UiEvent
