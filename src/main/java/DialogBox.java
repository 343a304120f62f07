import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 弹出对话框: Component.popup. The text (setText) is wrapped into the box; a bar at the bottom
 * holds the -6 / -7 labels. While visible it takes every key of its screen.
 */
public class DialogBox extends Component {

	/** 文字与边框的间距 */
	private static final int PAD = 5;

	private int maxWidth = 0;
	/** 0: no limit yet */
	private int maxHeight = 0;
	private Image footerImage;
	private String leftText;
	private String rightText;
	/** the wrapped lines (String) */
	private Vector lines = new Vector();
	/** index of the first line shown */
	private int firstLine = 0;

	public DialogBox() {
		super();
		this.kind = 9;
		this.visible = false;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		layout();
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
		layout();
	}

	/**
	 * Wraps the text at maxWidth and sizes the box to it, within both limits.
	 */
	private void layout() {
		int avail = maxWidth > 0 ? maxWidth - 2 * PAD : Integer.MAX_VALUE;
		lines = wrap(avail);
		firstLine = 0;
		int widest = 0;
		for (int i = 0; i < lines.size(); i++) {
			int w = font.stringWidth((String) lines.elementAt(i));
			if (w > widest)
				widest = w;
		}
		width = widest + 2 * PAD;
		if (maxWidth > 0 && width > maxWidth)
			width = maxWidth;
		height = lines.size() * font.getHeight() + 2 * PAD + getFooterHeight();
		if (maxHeight > 0 && height > maxHeight)
			height = maxHeight;
	}

	/**
	 * Breaks at '\n' and before the character that would pass lineWidth.
	 */
	private Vector wrap(int lineWidth) {
		Vector v = new Vector();
		String s = getText();
		if (s == null)
			return v;
		int len = s.length();
		int start = 0;
		int w = 0;
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			if (ch == '\n') {
				v.addElement(s.substring(start, i));
				start = i + 1;
				w = 0;
				continue;
			}
			int cw = font.charWidth(ch);
			if (w + cw > lineWidth && i > start) {
				v.addElement(s.substring(start, i));
				start = i;
				w = 0;
			}
			w += cw;
		}
		if (start < len)
			v.addElement(s.substring(start));
		return v;
	}

	public int getFooterHeight() {
		return font.getHeight() + 4;
	}

	public void setFooterImage(Image image) {
		this.footerImage = image;
	}

	public void setLeftText(String text) {
		this.leftText = text;
	}

	public void setRightText(String text) {
		this.rightText = text;
	}

	/**
	 * Also called from worker threads, so the screen is repainted at once.
	 */
	public void show() {
		visible = true;
		if (width - 2 * PAD > 0) {
			lines = wrap(width - 2 * PAD);
			firstLine = 0;
		} else {
			layout();
		}
		DisplayCanvas.flushDirtyRegions();
	}

	public void onExit() {
		visible = false;
		DisplayCanvas.flushDirtyRegions();
	}

	/**
	 * Timed tips go away through release() while popup still points at them.
	 */
	public void release() {
		visible = false;
		lines = new Vector();
		footerImage = null;
		super.release();
		DisplayCanvas.flushDirtyRegions();
	}

	private int visibleLines() {
		int n = (height - 2 * PAD - getFooterHeight()) / font.getHeight();
		return n < 1 ? 1 : n;
	}

	/**
	 * 1/6 scroll one line when the text does not fit; every other key goes to the screen's
	 * listener with this dialog as view and source.
	 */
	public UiEvent handleKey(int keyCode) {
		if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
			int total = lines.size();
			int shown = visibleLines();
			if (total > shown) {
				if (keyCode == Canvas.UP && firstLine > 0)
					firstLine--;
				else if (keyCode == Canvas.DOWN && firstLine + shown < total)
					firstLine++;
			}
			return null;
		}
		UiEvent e = new UiEvent();
		e.setView(this);
		e.setSource(this);
		e.setKeyCode(keyCode);
		e.setDesc("dialog");
		return e;
	}

	public void paint(Graphics g) {
		if (!this.visible)
			return;
		Vector v = lines;
		if (alpha == -1 && this.drawBorder) {
			g.setColor(fillColor);
			g.fillRect(left, top, width, height);
		}
		g.setColor(textColor);
		g.drawRect(left, top, width - 1, height - 1);

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int fh = font.getHeight();
		int footerHeight = getFooterHeight();
		int textBottom = top + height - footerHeight - PAD;
		g.clipRect(left + PAD, top + PAD, width - 2 * PAD, textBottom - top - PAD);
		g.setFont(font);
		g.setColor(textColor);
		int y = top + PAD;
		for (int i = firstLine; i < v.size() && y < textBottom; i++) {
			g.drawString((String) v.elementAt(i), left + PAD, y, Graphics.TOP
					| Graphics.LEFT);
			y += fh;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);

		if (selected) {
			int barTop = top + height - footerHeight;
			g.clipRect(left, barTop, width, footerHeight);
			Image img = footerImage;
			if (img != null) {
				g.drawImage(img, left, barTop, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(textColor);
				g.drawLine(left, barTop, left + width - 1, barTop);
			}
			g.setColor(textColor);
			int ty = barTop + (footerHeight - fh) / 2;
			if (leftText != null)
				g.drawString(leftText, left + PAD, ty, Graphics.TOP
						| Graphics.LEFT);
			if (rightText != null)
				g.drawString(rightText, left + width - PAD, ty, Graphics.TOP
						| Graphics.RIGHT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
