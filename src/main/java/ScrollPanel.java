/*
 * Draws a scrolling panel that stacks centered images, then child components, then word-wrapped
 * body text. A tiled scroll bar appears on the right when the content is taller than the panel.
 * scrollOffset counts rows, with images first and text lines after the children; paint skips image
 * and text rows above it but always places the children. The add methods and setBodyText fill
 * three lists, updateLayout turns them into contentHeight and maxScroll, and handleKey moves
 * scrollOffset and focusIndex together and marks the focused child.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollPanel extends Component implements ResourceCallback {
	private int scrollOffset = 0;

	private Vector entries = new Vector();

	private Image defaultImage;

	private Vector items = new Vector();

	/**
	 * Stays -1 until the first arrow key, so FIRE before that sends an event with no source.
	 */
	private int focusIndex = -1;

	private boolean scrollEnabled = true;

	private String bodyText;

	public Vector lines = new Vector();

	private int padding = 5;
		
	private int contentHeight;
	
	private int maxScroll = 2;
	
	
	public ScrollPanel(){
		super();
		drawBorder = false;
		kind = 5;
		scrollOffset=0;
		defaultImage = (Image) UiConstants.imageCache.get("default");
		scrollBarBg = (Image) UiConstants.imageCache.get("Scrollbar_bg");
		scrollBarBottom = (Image) UiConstants.imageCache.get("Scrollbar_bot");
		scrollBarTop = (Image) UiConstants.imageCache.get("Scrollbar_top");
		scrollBarThumb = (Image) UiConstants.imageCache.get("Scrollbar_bar");
	}

	public void addImage(Image image) {
		ImageLoader loader = new ImageLoader();
		loader.url = "";
		loader.image = image;
		entries.addElement(loader);
		updateLayout();
	}

	/**
	 * contentHeight counts the new child only after the next updateLayout call.
	 */
	public void addChild(Component comp) {
		items.addElement(comp);
		if(comp instanceof MenuItem){
			((MenuItem)comp).setFocusColor(0xff00ff);
		}
	}


	public void setBodyText(String bodyText) {
		// Null or empty text keeps the previous lines.
		if (bodyText == null || bodyText.length() < 1)
			return;

		this.bodyText = bodyText;

		lines.removeAllElements();
		int x = left + padding;

		StringBuffer currentLine = new StringBuffer();
		for (int i = 0; i < bodyText.length(); i++) {
			char c = bodyText.charAt(i);
			if (c == '\n') {
				x = left + padding;
				lines.addElement(currentLine.toString());
				currentLine.setLength(0);
			} else if (c == '\r') {
				continue;
			} else {
				// A character that would end past the scroll bar's left edge starts a new line;
				// wrapping uses left and width, so the bounds must be set before this call.
				if (x > left + width - UiConstants.smallFont.charWidth(c) - scrollBarBg.getWidth()) {
					x = left + padding;
					lines.addElement(currentLine.toString());
					currentLine.setLength(0);
				}
				currentLine.append(c);
				x +=  font.charWidth(c);
			}
		}
		if (currentLine.length() > 0)
			lines.addElement(currentLine.toString());
		// Two blank rows pad the end, and maxScroll leaves them out.
		lines.addElement(" ");
		lines.addElement(" ");
		updateLayout();
	}

	public void updateLayout() {
		// 计算内容总高度
		int h = 0;
		for (int i = 0; i < entries.size(); i++) {
			Image img = ((ImageLoader) entries.elementAt(i)).image;
			if (img == null) {
				img = defaultImage;
			}
			h += img.getHeight();
		}
		h += lines.size() * UiConstants.smallFont.getHeight();
		// For example, 2 images and 10 lines, blank rows included, give 1 + 8 = 9 scroll steps;
		// children add no steps.
		maxScroll = entries.size()-1 + lines.size()-2;
		for(int j=0;j<items.size();j++){
			h += ((Component)items.elementAt(j)).getHeight();
			
		}
		contentHeight = h;
	}

	public void paint(Graphics g) {
		if (!visible) {
			return;
		}
		g.setClip(left, top, width, height);
		g.setColor(fillColor);
		if (drawBorder)
			g.fillRect(left, top, width, height);
		g.setColor(textColor);
		g.setFont(font);
		int x = left + padding;
		int y = top;
		for (int i = 0; i < entries.size(); i++) {
			// Images above scrollOffset are skipped; each shown one is centered and followed by a
			// 3 px gap, which contentHeight does not include.
			if (scrollOffset <= i) {
				Image img = ((ImageLoader) entries.elementAt(i)).image;
				if (img == null) {
					img = defaultImage;
				}

				g.drawImage(img, left + (width - img.getWidth() >> 1), y,
						Graphics.LEFT | Graphics.TOP);
				y += img.getHeight();
				y += 3;
			}
		}
		for(int j=0;j<items.size();j++){
			Component child = (Component)items.elementAt(j);
			
			// Children are repositioned on every paint and drawn only when they fit wholly above
			// the bottom edge, whatever the offset.
			child.setLeft(left+(width-child.getWidth())/2);
			child.setTop(y);
			if(y<top+height-child.getHeight()){
				child.paint(g);
			}
			y+=child.getHeight()+3;
		}
		g.setColor(textColor);

		for (int j = 0; j < lines.size(); j++) {
			// Text line j is row entries.size() + items.size() + j, so it is skipped while
			// that row is above scrollOffset.
			if (scrollOffset <= entries.size() + items.size() + j) {
				if (y > top+height - g.getFont().getHeight())
					break;
				if (j > lines.size())
					break;
				g.drawString((String) lines.elementAt(j), x, y, Graphics.LEFT
						| Graphics.TOP);
				y += g.getFont().getHeight();
			}
		}
		int scrollBarX = left + width - scrollBarBg.getWidth();
		int scrollBarY = top;
		if (contentHeight > height && scrollEnabled) {

			// Arrow and track positions are stored in the package fields, so they match the latest
			// paint.
			topArrowX = scrollBarX;
			topArrowY = scrollBarY;
			g.drawImage(scrollBarTop, scrollBarX , scrollBarY,
					Graphics.LEFT | Graphics.TOP);
			bottomArrowX = scrollBarX;
			bottomArrowY = scrollBarY +height - scrollBarBottom.getHeight();
			g.drawImage(scrollBarBottom, scrollBarX , scrollBarY+height - scrollBarBottom.getHeight(),
					Graphics.LEFT | Graphics.TOP);
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			trackHeight = height - scrollBarTop.getHeight() - scrollBarBottom.getHeight();
			int scrollBar_x = scrollBarX ;
			int scrollBar_y = scrollBarY +scrollBarTop.getHeight();
			g.setClip(scrollBar_x, scrollBar_y,
					scrollBarBg.getWidth(),
					trackHeight);

			int thislot = 0;
			trackX = scrollBar_x;
			trackY = scrollBar_y;
			trackWidth = scrollBarBg.getWidth();
			// 画灰色的条
			while (true) {
				// Background tiles repeat from below the top arrow until they reach the bottom
				// arrow, and the clip trims the last one.
				g.drawImage(scrollBarBg, scrollBar_x, scrollBar_y,
						Graphics.LEFT | Graphics.TOP);
				scrollBar_y += scrollBarBg.getHeight();
				if (scrollBar_y >= top + height
						- scrollBarBottom.getHeight()) {
					break;
				}
			}
			// The thumb fills from the track top down to a limit proportional to the offset: with
			// trackHeight 200, maxScroll 10 and offset 5 the limit is 100 px down, half the track.
			// At offset 0 the limit is 5 px, so a thumb image is drawn only if it is at most 5 px
			// tall.
			scrollBar_y = scrollBarY + scrollBarTop.getHeight();
			// 画白条
			if (scrollOffset == 0) {
				thislot = top + scrollBarTop.getHeight() + 5;
			}else{
				thislot = top + scrollBarTop.getHeight()
						+ (scrollOffset * trackHeight)
						/ maxScroll;
			}
			scrollBar_x = scrollBarX
					+ ((scrollBarBg.getWidth() - scrollBarThumb.getWidth()) >> 1);
			while (scrollBar_y <= thislot - scrollBarThumb.getHeight()) {
				g.drawImage(scrollBarThumb, scrollBar_x, scrollBar_y,
						Graphics.LEFT | Graphics.TOP);
				scrollBar_y += scrollBarThumb.getHeight();
			}
			g.setClip(0, 0, clipWidth, clipHeight);
		}
		// The clip ends as a fixed 240 by 320 area.
		g.setClip(0, 0, 240, 320);
	}
	private Image scrollBarBg, scrollBarTop, scrollBarBottom, scrollBarThumb;

	int topArrowX ;

	int topArrowY ;

	int bottomArrowX ;

	int bottomArrowY;

	int trackX ;

	int trackY ;

	int trackWidth;

	int trackHeight;
	public UiEvent handleKey(int keyCode) {
		if (keyCode == Canvas.DOWN) { // 下
			if(contentHeight>height){
				// Scrolling down past the images moves the focus with it: with 2 images, offset 3
				// focuses child 1.
				scrollOffset++;
				if (scrollOffset > maxScroll)
					scrollOffset = maxScroll;
				if(scrollOffset>=entries.size()){
					focusIndex = scrollOffset - entries.size();
				}
			}else{
				focusIndex++;
			}
			if (focusIndex > items.size()-1)
				focusIndex = items.size()-1;
		} else if (keyCode == Canvas.UP) { // 上
			if(contentHeight>height){
				scrollOffset--;
				if (scrollOffset < 0)
					scrollOffset = 0;
				if (scrollOffset <= entries.size() - 1 + items.size() - 1) {
					focusIndex--;
				}
			}else{
				focusIndex--;
			}
			if (focusIndex < 0)
				focusIndex = 0;
		}else if(keyCode == Canvas.FIRE){ // 确定
			// FIRE returns an event for the owner carrying the focused child, if any, and leaves
			// the selection unchanged.
			UiEvent event = new UiEvent();
			event.setView(owner);
			event.setDesc("text fire");
			if (focusIndex >= 0 && focusIndex < items.size()) {
				event.setSource((Component) items.elementAt(focusIndex));
			}
			event.setKeyCode(keyCode);			
			return event;
		}
		// Every other key falls through to here, clears all selection flags, marks only the child
		// at focusIndex and then returns null.
		for (int j = 0; j < items.size(); j++) {
			// Only MenuItems take the focus colour.
			Component item = (Component) items.elementAt(j);
			item.setSelected(false);
			item.focused=false;
			if (item instanceof MenuItem)
				((MenuItem)item).setFocusColor(0xff00ff);
			if (j == focusIndex) {
				item.setSelected(true);
				item.focused=true;
			}
		}

		return null;
	}

	public void onImageReady(ImageLoader loader, Image image) {
		for (int i = 0; i < entries.size(); i++) {
			ImageLoader entry = (ImageLoader) entries.elementAt(i);
			// Entries match by String reference, not by content, and take the loader's image
			// rather than the image argument.
			if (entry.url == loader.url) {
				entry.image = loader.image;
			}
		}
		updateLayout();
		onResume();

	}

	public void onValueChanged(String key, String newValue) {

	}

}
