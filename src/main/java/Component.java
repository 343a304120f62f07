/*
 * Base UI node for a J2ME screen tree: it holds position, size, colours, font, caption and a
 * background image, plus a Vector of child components and optional left and right soft-key menu
 * items and a popup dialog. paint draws the fill and the background, then the children, then the
 * soft keys, and the popup last so it lands on top. handleKey routes a key to a visible popup
 * first, then to the soft-key menus, then to the first selected child, and otherwise wraps it in a
 * UiEvent whose view is this component.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Component implements Switchable
{

	
	
	protected String text = "";
	protected String id = "0";
	/**
	 * Holds the caption as characters; until setCaption runs it is a 32-element array that
	 * getTextString turns into a 32-character string.
	 */
	protected char[] textChars = new char[32];

	protected int left;
	protected int top;
        protected int marginLeft;
        protected int marginTop;
	protected int width;
	protected int height;

	public Vector children;
	protected Image background;
	protected Object tag = null;

	public Component parent = null;

	protected Component owner = null;
	protected boolean selected = false;
	protected boolean visible = true;
	public boolean focused = false;

	protected Component activeChild = null;

	protected int fillColor = 0xeeeeff;
	protected int textColor = 0x111111;
	protected Font font = UiConstants.smallFont;
	/**
	 * With the default -1, paint fills the background rectangle; any other value skips that fill.
	 */
	protected int alpha = -1; // 0-255, -1: not transparent

	protected MenuItem leftCommand;
	protected MenuItem rightCommand;

	protected boolean drawBorder = true;

	public DialogBox popup;

	public boolean dirty = false;

	protected int flags = 0;
	protected int kind = 0;
	/**
	 * Layout code read by drawAligned: 0 is top-left, 1 is stretched (EXTEND), 2 is centred, 3 is
	 * set only from the string "BOTTOM".
	 */
	protected int align = 0;

	private StateListener listener;
	private boolean enabled = true;

	/**
	 * Pixel width of the caption, summed in setCaption with the font current at that moment.
	 */
	public int textWidth = 0;

	public boolean selectable = true;

	public boolean valid = true;

	public Component() {

		this.children = new Vector();
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	public StateListener getListener() {
		return this.listener;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTextString() {
		if (textChars == null)
			return null;
		return new String(textChars);
	}

	/**
	 * A null caption is ignored. textWidth is rebuilt from each character's width in the current
	 * font, so calling setFont afterwards leaves textWidth describing the old font.
	 */
	public void setCaption(String caption) {
		if (caption == null)
			return;
		StringBuffer sb = new StringBuffer();
		sb.append(caption);
		textChars = new char[sb.length()];
		this.textWidth = 0;
		for (int i = 0; i < sb.length(); i++) {
			textChars[i] = sb.charAt(i);

			textWidth += font.charWidth(textChars[i]);
		}
		sb.setLength(0);
		sb = null;

	}

	public void setDrawBorder(boolean drawBorder) {
		this.drawBorder = drawBorder;
	}

	public boolean isDrawBorder() {
		return this.drawBorder;
	}

	/**
	 * Only "false" in any letter case turns the border off; every other string turns it on.
	 */
	public void setDrawBorderText(String caption) {
		if (caption.equalsIgnoreCase("false"))
			this.drawBorder = false;
		else
			this.drawBorder = true;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getKind() {
		return this.kind;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		// The alpha is packed into the top byte; with alpha -1, -1 << 24 is 0xFF000000, so
		// 0x123456 is stored as 0xFF123456.
		this.fillColor = fillColor | (this.alpha << 24);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Component getOwner() {
		return owner;
	}

	public void setOwner(Component owner) {
		this.owner = owner;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	// getter/setter for the Tag property
	public Object getTag() {
		return this.tag;
	}

	public void setTag(Object value) {
		this.tag = value;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	public int getTextColor() {
		return this.textColor;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public Image getBackground() {
		return background;
	}

	public void setBackground(Image background) {
		this.background = background;
	}

	/**
	 * Looks the key up in the shared image cache and falls back to the default skin entry; if the
	 * entry found is not an Image, the background stays as it was.
	 */
	public void setBackgroundImage(String s) {
		Object bg;
		if (UiConstants.imageCache.containsKey(s)) {
			bg = UiConstants.imageCache.get(s);
		} else {
			bg = UiConstants.imageCache.get(UiConstants.defaultSkin);
		}
		if (bg instanceof Image) {
			this.background = (Image) bg;
			setBackground(this.background);
		}

	}

	/**
	 * EXTEND resizes the current background to width by height at once, so the size and the
	 * background image must be set before this call.
	 */
	public void setAlignFromString(String align) {
		if (align.equalsIgnoreCase("EXTEND"))
		{
			this.align = 1;
			this.background = ImageUtil.resize(this.background, this.width,
					this.height);
		}
		else if (align.equalsIgnoreCase("CENTER"))
		{
			this.align = 2;
		}
		else if (align.equalsIgnoreCase("BOTTOM"))
		{
			this.align = 3;
		}
		else
		{
			this.align = 0;
		}
	}

	/**
	 * Only codes 1 and 2 are kept; any other value, including 3, becomes 0.
	 */
	public void setAlign(int align) {
		if (align == 1)
		{
			this.align = align;
			this.background = ImageUtil.resize(this.background, this.width,
					this.height);
		}
		else if (align == 2)
		{
			this.align = 2;
		}
		else
			this.align = 0;
	}

	/**
	 * Sets the child's owner but not its parent field. The first child added becomes the active
	 * child.
	 */
	public void addChild(Component component) {
		if (component == null) {
			return;
		}
		component.setOwner(this);
		children.addElement(component);

		if (children.size() == 1) {
			activeChild = component;
		}
	}

	public void setLeftCommand(MenuItem leftCommand) {
		this.leftCommand = leftCommand;
		if (leftCommand != null) {
			this.leftCommand.owner = this;
		}
	}

	public void setRightCommand(MenuItem rightCommand) {
		this.rightCommand = rightCommand;
		if (rightCommand != null) {
			this.rightCommand.owner = this;
		}
	}

	public MenuItem getLeftCommand() {
		return leftCommand;
	}

	public MenuItem getRightCommand() {
		return rightCommand;
	}

	/*
	 * @param int index 子组件
	 */
	public void onSelect(int index) {

	}

	/**
	 * Recurses through every child so the whole subtree is released.
	 */
	public void release()
	{
		for (int i = 0; i < children.size(); i++) {
			Component component = (Component) children.elementAt(i);
			component.release();
		}
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public void paint(Graphics g)
	{
		if (!this.visible)
		{
			return;
		}
		// The fill also needs drawBorder, so a component with no border and no alpha paints only
		// its background image and what follows.
		if (alpha == -1)
		{
			if (this.drawBorder) {
				g.setColor(fillColor);
				g.fillRect(left, top, width, height);
			}

		}

		drawAligned(g, background, left, top);
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.elementAt(i);
			if (c != null)

				c.paint(g);

		}
		if (leftCommand != null) {
			leftCommand.paint(g);
		}

		if (rightCommand != null) {
			rightCommand.paint(g);
		}

		if (this.popup != null) {
			this.popup.paint(g);

		}

	}

	/**
	 * Centring halves the spare room, since additive operators bind tighter than the shift: for a
	 * width of 240 and an image 200 wide, x is left + 20. Codes other than 2 draw at the top-left
	 * corner, EXTEND included, because that mode already resized the image.
	 */
	public void drawAligned(Graphics g, Image bg, int left, int top) {
		if (bg == null)
			return;
		if (this.align == 2)
			g.drawImage(bg, left + (width - bg.getWidth() >> 1), top
					+ (height - bg.getHeight() >> 1), Graphics.LEFT
					| Graphics.TOP);
		else if (this.align == 1) {
			g.drawImage(bg, left, top, Graphics.LEFT | Graphics.TOP);
		} else
			g.drawImage(bg, left, top, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Falls back to the first child when none was set, and returns null only when there are no
	 * children.
	 */
	public Component getActiveChild() {
		if (children.size() < 1)
			return null;
		if (activeChild == null)
			return (Component) children.elementAt(0);
		return activeChild;
	}

	public void setActiveChild(Component activeChild) {
		this.activeChild = activeChild;
	}

	/**
	 * The press goes down to the first selected child, which is marked focused; with none selected
	 * the event is built here.
	 */
	public UiEvent dispatchPress(int keyCode) {
		for (int i = 0; i < children.size(); i++) {
			Component c = (Component) children.elementAt(i);
			if (c.isSelected()) {
				c.focused = true;
				return c.dispatchPress(keyCode);
			}
		}
		UiEvent e = new UiEvent();
		e.setView(this);
		e.setKeyCode(keyCode);
		return e;
	}

	public void removeChild(Component child) {
		if (child != null)
			children.removeElement(child);
	}

	/**
	 * The order of checks matters: a visible popup takes every key, then the soft keys, and while
	 * the left menu is expanded, keys that are not consumed return null and never reach the
	 * children.
	 */
	public UiEvent handleKey(int keyCode) {
		if (popup != null) {
			if (popup.isVisible())
				return popup.handleKey(keyCode);
		}

		// -6 is the left soft key. A left menu whose mode is not 1 handles the key itself; in mode
		// 1 the key toggles the menu open or closed and then falls through the checks below.
		if (keyCode == -6 && this.enabled) {
			if (leftCommand != null) {
				if (leftCommand.getMode() != 1) {
					UiEvent e = leftCommand.handleKey(keyCode);
					return e;
				}

				if (leftCommand.isExpanded()) {
					leftCommand.onExit();
				} else
					leftCommand.expand();
			}
		} else if (keyCode == -7) {

			if (rightCommand != null) {
				UiEvent e = new UiEvent();
				e.setKeyCode(keyCode);
				e.setSource(rightCommand);
				e.setView(this);
				e.setDesc("back");
				return e;
			}

		} else if (keyCode == Canvas.FIRE) {
			// FIRE on an expanded left menu sends the key into the menu, sets this component as
			// the view of the returned event and then collapses the menu.
			if (leftCommand != null && leftCommand.isExpanded() && this.enabled) {

				UiEvent e = leftCommand.handleKey(keyCode);
				e.setView(this);
				leftCommand.onExit();
				return e;
			}

		}else if ((keyCode == Canvas.DOWN || keyCode == Canvas.UP) && leftCommand != null && leftCommand.getMode() == 1) {
			if (leftCommand.isExpanded()) {
				return leftCommand.handleKey(keyCode);
			}
		}


		if (leftCommand != null && leftCommand.isExpanded()) {
			return null;
		}

		if (this.enabled) {
			for (int i = 0; i < children.size(); i++) {
				Component c = (Component) children.elementAt(i);
				// The first selected child gets the key, with its focused flag cleared; when this
				// component is disabled the children are skipped.
				if (c.isSelected()) {
					c.focused = false;
					return c.handleKey(keyCode);
				}
			}

		}
		UiEvent e = new UiEvent();
		e.setKeyCode(keyCode);
		e.setView(this);
		return e;
	}

	/**
	 * Copies layout and style fields into the given component and returns it; the caption array is
	 * shared by reference rather than duplicated. The id, text, textWidth, margins, children,
	 * background, commands, listener and enabled flag are not copied.
	 */
	public Component copyStateTo(Component component) {
		component.textChars = textChars;
		component.left = left;
		component.top = top;

		component.width = width;
		component.height = height;
		component.align = align;
		component.selected = selected;

		component.visible = visible;
		component.focused = focused;
		component.fillColor = fillColor;

		component.textColor = textColor;
		component.alpha = alpha;
		component.flags = flags;

		component.kind = kind;

		component.font = font;

		component.drawBorder = drawBorder;

		return component;
	}

	public boolean isOn() {
		return false;
	}

	public void setOn(boolean on) {

	}

	public void reset() {

	}

	public void onExit() {

	}

	public void onResume() {

	}

	public void onPause() {

	}

	/**
	 * Produces a debug line such as " id=7 type=11 x0 y=20 w=240 h=16".
	 */
	public String toString() {
		StringBuffer b = new StringBuffer();

		if (id != null) {
			b.append(" id=" + id);
		}

		b.append(" type=" + kind);

		b.append(" x" + left).append(" y=" + top).append(" w=" + width);

		b.append(" h=" + height);

		return b.toString();
	}
}
