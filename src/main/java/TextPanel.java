import javax.microedition.lcdui.Graphics;

/**
 * 多行文本: the caption wrapped at the width and at '\n', drawn line after line inside the box.
 */
public class TextPanel extends Component {

	public TextPanel() {
		super();
		this.kind = 4;
		this.drawBorder = false;
	}

	/**
	 * Lines start at top + 1 and stop once they leave the box; the text is clipped to the box and
	 * the caller's clip is restored.
	 */
	public void paint(Graphics g) {
		if (!this.visible)
			return;
		if (alpha == -1 && this.drawBorder) {
			g.setColor(fillColor);
			g.fillRect(left, top, width, height);
		}
		drawAligned(g, background, left, top);
		// 没有设置过文字
		if (textChars == null || textWidth <= 0)
			return;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(left, top, width, height);
		g.setColor(textColor);
		g.setFont(font);

		int lineHeight = font.getHeight();
		int y = top + 1;
		int len = textChars.length;
		int start = 0;
		while (start < len && y < top + height) {
			// 找到一行的结尾: '\n' 或者超出宽度
			int end = start;
			while (end < len && textChars[end] != '\n')
				end++;
			if (font.charsWidth(textChars, start, end - start) > width) {
				int w = 0;
				int i = start;
				while (i < end) {
					int cw = font.charWidth(textChars[i]);
					if (w + cw > width && i > start)
						break;
					w += cw;
					i++;
				}
				end = i;
			}
			g.drawChars(textChars, start, end - start, left, y,
					Graphics.TOP | Graphics.LEFT);
			y += lineHeight;
			start = end;
			if (start < len && textChars[start] == '\n')
				start++;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
