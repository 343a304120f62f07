import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 菜单项: a soft key (painted by its owner), a drop-up option menu (mode 1, the children are its
 * entries), a menu entry, or a button inside a ScrollPanel.
 */
public class MenuItem extends Component {

	/** 0 command/button/entry, 1 option menu */
	private int mode = 0;
	/** 0 left soft key, 1 right */
	private int side = 0;
	private boolean expanded = false;
	/** the focused entry while expanded; 0 is the lowest */
	private int focusIndex = 0;
	private int focusColor = UiConstants.highlightColor;
	/** whether an open menu marks its focused entry */
	private boolean highlight = true;
	/** whether a selected item draws a frame */
	private boolean showFrame = true;

	public MenuItem() {
		super();
		this.kind = 3;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Matched by suffix, ignoring case: "MENU" gives 1, "COMMAND" or "BUTTON" 0. Null or any
	 * other name leaves the mode.
	 */
	public void setModeByName(String name) {
		if (name == null)
			return;
		String n = name.trim().toUpperCase();
		if (n.endsWith("MENU"))
			mode = 1;
		else if (n.endsWith("COMMAND") || n.endsWith("BUTTON"))
			mode = 0;
	}

	public int getSide() {
		return side;
	}

	public void setSide(int side) {
		this.side = side;
	}

	/**
	 * "LEFT" gives 0 and "RIGHT" 1, matched by suffix ignoring case; other text is ignored.
	 */
	public void setSideByName(String name) {
		if (name == null)
			return;
		String n = name.trim().toUpperCase();
		if (n.endsWith("LEFT"))
			side = 0;
		else if (n.endsWith("RIGHT"))
			side = 1;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Only a menu (mode 1) with entries opens. Entry 0 gets the focus; the entries stack upward
	 * from this item's top edge, entry 0 lowest, on the left edge for side 0 and right-aligned
	 * for side 1.
	 */
	public void expand() {
		if (mode != 1 || children.size() <= 0)
			return;
		expanded = true;
		focusIndex = 0;
		markFocus();
		int y = top;
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.elementAt(i);
			if (c == null)
				continue;
			int w = c.width;
			int h = c.font.getHeight() + 4;
			if (c.background != null) {
				if (c.background.getWidth() > w)
					w = c.background.getWidth();
				if (c.background.getHeight() > h)
					h = c.background.getHeight();
			}
			int cw = captionWidth(c);
			if (cw + 8 > w)
				w = cw + 8;
			y -= h;
			c.width = w;
			c.height = h;
			c.top = y;
			if (side == 1)
				c.left = left + width - w;
			else
				c.left = left;
		}
	}

	/** 收起菜单 */
	public void onExit() {
		expanded = false;
	}

	public void setFocusColor(int color) {
		this.focusColor = color;
	}

	public void setHighlight(boolean on) {
		this.highlight = on;
	}

	public void setShowFrame(boolean on) {
		this.showFrame = on;
	}

	/**
	 * Open menu: 1 moves the focus one entry up, 6 one entry down (wrapping), both return null;
	 * 8 returns the focused entry as source. A plain command returns itself as source with its
	 * owner as view.
	 */
	public UiEvent handleKey(int keyCode) {
		if (expanded) {
			int n = children.size();
			if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
				if (n > 0) {
					if (keyCode == Canvas.UP)
						focusIndex = (focusIndex + 1) % n;
					else
						focusIndex = (focusIndex - 1 + n) % n;
					markFocus();
				}
				return null;
			}
			if (keyCode == Canvas.FIRE) {
				UiEvent e = new UiEvent();
				e.setView(this);
				if (focusIndex >= 0 && focusIndex < n)
					e.setSource(children.elementAt(focusIndex));
				e.setKeyCode(keyCode);
				e.setDesc("menu");
				return e;
			}
			return null;
		}
		UiEvent e = new UiEvent();
		e.setView(owner);
		e.setSource(this);
		e.setKeyCode(keyCode);
		e.setDesc("command");
		return e;
	}

	/** the focused entry is selected, the others not */
	private void markFocus() {
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.elementAt(i);
			if (c != null)
				c.setSelected(i == focusIndex);
		}
	}

	/** 0 when no caption was set */
	private static int captionWidth(Component c) {
		if (!hasCaption(c))
			return 0;
		return c.font.charsWidth(c.textChars, 0, c.textChars.length);
	}

	private static boolean hasCaption(Component c) {
		return c.textChars != null && c.textChars.length > 0
				&& c.textChars[0] != '\0';
	}

	private boolean isSoftKey() {
		return owner != null
				&& (owner.leftCommand == this || owner.rightCommand == this);
	}

	public void paint(Graphics g) {
		if (!this.visible)
			return;
		if (alpha == -1 && this.drawBorder) {
			g.setColor(fillColor);
			g.fillRect(left, top, width, height);
		}
		drawAligned(g, background, left, top);
		int anchor = Graphics.TOP | Graphics.HCENTER;
		int x = left + width / 2;
		if (isSoftKey()) {
			if (side == 1) {
				anchor = Graphics.TOP | Graphics.RIGHT;
				x = left + width - 4;
			} else {
				anchor = Graphics.TOP | Graphics.LEFT;
				x = left + 4;
			}
		}
		paintCaption(g, this, textColor, x, anchor);
		if (selected && showFrame) {
			g.setColor(focusColor);
			g.drawRect(left, top, width - 1, height - 1);
		}
		if (expanded) {
			for (int i = 0; i < children.size(); i++) {
				Component c = (Component) children.elementAt(i);
				if (c != null && c.visible)
					paintEntry(g, c, highlight && i == focusIndex);
			}
		}
	}

	/**
	 * An entry of the open menu: the fill, then its background image and its caption in its focus
	 * colour when it is the focused one, its caption in its text colour otherwise.
	 */
	private void paintEntry(Graphics g, Component c, boolean focused) {
		if (c.alpha == -1 && c.drawBorder) {
			g.setColor(c.fillColor);
			g.fillRect(c.left, c.top, c.width, c.height);
		}
		int color = c.textColor;
		if (focused) {
			c.drawAligned(g, c.background, c.left, c.top);
			if (c instanceof MenuItem)
				color = ((MenuItem) c).focusColor;
			else
				color = focusColor;
		}
		paintCaption(g, c, color, c.left + c.width / 2, Graphics.TOP
				| Graphics.HCENTER);
	}

	/** caption vertically centred in the item's box */
	private static void paintCaption(Graphics g, Component c, int color, int x,
			int anchor) {
		if (!hasCaption(c))
			return;
		Font f = c.font;
		g.setFont(f);
		g.setColor(color);
		g.drawChars(c.textChars, 0, c.textChars.length, x, c.top
				+ (c.height - f.getHeight()) / 2, anchor);
	}
}
