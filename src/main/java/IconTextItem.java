/*
 * A list row component that draws a background image, a small icon, a one-line title from
 * textChars and, when selected or in layout mode 2, a second description line that can scroll,
 * followed by its children. paint draws at the component's own left and top; paintAt draws the
 * same row at given coordinates and limits the vertical clip to the caller's clip. Icons come from
 * the image cache or from an ImageLoader through onImageReady, which records the loader and url so
 * release can detach them; onValueChanged returns to the default icon. FIRE becomes an event
 * carrying the tag, or goes to the active child when there is no tag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconTextItem extends Component implements ResourceCallback {

    /**
     * Current icon; it may be a scaled copy of the image passed to setIcon.
     */
    private Image icon;
    private Image defaultIcon;
    private String url;
    private boolean focused;
    private boolean checked = false;
    private byte scrollMode = 0; //0: scroll; 2: from the right edge of the background
    /**
     * 1 forces a single line and 2 forces two lines even when not selected; any other value shows
     * two lines only while selected.
     */
    private byte layoutMode = 0;
    ImageLoader callback;
    /**
     * Pixel width of chars, summed character by character in setDescription; paint compares it
     * with the free space to decide whether to scroll.
     */
    int textWidth = 0;
    public boolean showText = true;
    private boolean showIcon = true;
    private boolean showImage = true;
    public boolean fullText = false;
    /**
     * Grows by one on each paint of a selected, overflowing description; reset to 0 by
     * setBackground and after the text has scrolled past.
     */
    int scrollOffset = 0;
    /**
     * Starts as one space so getDescription and the second-line paint have non-null text before
     * setDescription is called.
     */
    private char[] chars = {' '};
    /**
     * Measured from the Graphics font on the first paint and reused afterwards; ellipsisWidth
     * below works the same way.
     */
    int fontHeight = 0;
    int ellipsisWidth = 0;
    private int borderColor = UiConstants.highlightColor;

    public IconTextItem() {
        kind = 7;
        // The default icon fills the row at first and also sets the maximum icon height used by
        // setIcon.
        defaultIcon = (Image) UiConstants.imageCache.get("default2");
        this.setIcon(defaultIcon);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean _checked) {
        checked = _checked;
    }

    public void setIconByName(String name) {
        Image _img = (Image) UiConstants.imageCache.get(name);
        // An unknown name leaves the current icon unchanged.
        if(_img != null)
            setIcon(_img);
    }

    public void setIcon(Image _icon) {
        this.icon = _icon;
        // The limit is the default icon's height, or the small font height when there is no
        // default icon; _icon must be non-null.
        int iconHeight = UiConstants.smallFont.getHeight(); //表情默认大小
        if(defaultIcon != null)
            iconHeight = defaultIcon.getHeight();
        //表情太大就缩小到默认大小
        if(_icon.getHeight() > iconHeight) {
            // Taller images are scaled to a square of the limit, e.g. a 48-pixel image with a
            // 16-pixel default becomes 16x16; smaller ones are kept as they are.
            this.icon = ImageUtil.resize(_icon, iconHeight, iconHeight);
        }
    }

    public void release() {
        // Only an item that has a url, which onImageReady records, detaches here; others keep
        // their icon.
        if(url != null && url.trim().length() >= 1) {
            // dirty is set by onImageReady and cleared by onValueChanged; only while it is set is
            // the registry task for this url removed.
            if(dirty) {
                TaskRegistry.removeTask(url, this);
                this.icon = defaultIcon;
            }
            setIcon(defaultIcon);
            if(callback != null)
                callback.removeListener(this);
        }
    }

    public void setBackgroundImage(String imageName) {
        super.setBackgroundImage(imageName);
    }

    public void setBackground(Image _img) {
        // Null keeps the old background; a new one restarts the description scroll from the start.
        if(_img == null) return;//重设背景
        scrollOffset = 0;
        this.background = _img;
    }

    public void setDescription(String _text) {
        // Fills chars and measures textWidth in one pass so paint need not measure again;
        // StringBuffer.append of a null string adds the text "null".
        StringBuffer tmpBuffer = new StringBuffer();
        tmpBuffer.append(_text);
        chars = new char[tmpBuffer.length()];
        textWidth = 0;
        for(int i = 0; i < tmpBuffer.length(); i++) {
            char ch = tmpBuffer.charAt(i);
            chars[i] = ch;
            textWidth += font.charWidth(ch);
        }
        tmpBuffer.setLength(0);
        tmpBuffer = null;
    }

    public String getDescription() {
        if (chars == null)
            return null;
        return new String(chars);
    }

    public void setShowIcon(boolean flag) {
        showIcon = flag;
    }

    public void paint(Graphics g) {
        if(!this.isVisible())
            return;
        // One pixel of inset, two more before the icon and one after it set where the text column
        // begins.
        int cursorX = left + 1;
        int cursorY = top;
        //draw background
        if(background != null && showImage)
            g.drawImage(background, cursorX, cursorY, Graphics.TOP |Graphics.LEFT);
        //draw icon
        cursorX += 2;
        if(icon != null && showIcon) {
            // The icon is centred with getHeight, which is the background height whenever a
            // background is set.
            g.drawImage(icon, cursorX, cursorY + ((this.getHeight() - icon.getHeight()) >> 1), Graphics.TOP |Graphics.LEFT);
            cursorX += icon.getWidth();
        }
        cursorX += 1;
        int originalX = g.getClipX();
        int originalY = g.getClipY();
        int originalWidth = g.getClipWidth();
        int originalHeight = g.getClipHeight();
        // Title and description are clipped to the column from cursorX to one pixel inside the
        // background's right edge, or to the component width without a background; the caller's
        // clip is restored at the end.
        if(background != null)
            g.setClip(cursorX, top, (left + background.getWidth()) - cursorX - 1, height);
        else
            g.setClip(cursorX, top, (left + width) - cursorX, height);
        g.setColor(textColor);
        g.setFont(font);
        if(fontHeight == 0)
            fontHeight = g.getFont().getHeight();
        // Centres one line, e.g. height 40 and font height 16 give top + 12.
        int startY = top + (height - fontHeight >> 1);
        if(textChars != null) {
            //draw title
            if(layoutMode == 1 || (!isSelected() && layoutMode != 2))//只显示一行
            {
            } else {
                // Two lines: height 40 and font 16 give top + 4, and the description is drawn at
                // startY + fontHeight; '>>' binds looser than '-', so the whole difference is
                // halved.
                startY = top + (height - fontHeight - fontHeight >> 1);
            }
            if(layoutMode == 1 && !showText && background != null) //没显示子组件，居中对齐
                startY = top + (background.getHeight() - fontHeight >> 1);
            // With no description shown, the title is centred again on the full row height.
            if (chars == null || chars.length == 0 || !showText)
                startY = top + (this.getHeight() - fontHeight >> 1);
            if (!fullText) {
                int k = cursorX;
                if (ellipsisWidth == 0)
                    ellipsisWidth = g.getFont().stringWidth("...");
                for (int i = 0; i < textChars.length; i++) {
                    // Drawing stops once x passes the right edge minus the ellipsis width and one
                    // font height, and "..." is drawn there; e.g. left 0, width 200, ellipsis 12
                    // and font 16 give a cutoff at x 172.
                    if(k > (left + width - ellipsisWidth - fontHeight)) {
                        g.drawString("...", k, startY, Graphics.TOP |Graphics.LEFT);
                        break;
                    }
                    g.drawChar(textChars[i], k, startY, Graphics.TOP |Graphics.LEFT);
                    k += g.getFont().charWidth(textChars[i]);
                }
            } else
                g.drawChars(textChars, 0, textChars.length, cursorX, startY, Graphics.TOP |Graphics.LEFT);
        }
        if(layoutMode == 1 || (!isSelected() && layoutMode != 2)) //只显示一行
        {
        } else {
            if (chars != null && showText) {
                if(scrollMode == 0) //scroll left
                {
                    int charLeft = cursorX;
                    // Scrolls only while selected and when the text is wider than the space from
                    // cursorX to two pixels inside the right edge.
                    if(isSelected() && textWidth > (left + width - 2) - cursorX) {
                        // For the first 15 paints the text holds still, then it moves one pixel
                        // left per paint; the test below resets once scrollOffset exceeds
                        // textWidth, e.g. at 101 for a 100-pixel text.
                        scrollOffset++;
                        if(scrollOffset > 15)
                            charLeft = (cursorX - scrollOffset) + 15;
                        if(charLeft < (cursorX - textWidth) + 15) {
                            scrollOffset = 0;
                        }
                    }
                    // Stops at the first character that would start past the right edge.
                    for (int i = 0; i < chars.length && charLeft <= left + width; i++) {
                        g.drawChar(chars[i], charLeft, startY + fontHeight, Graphics.TOP |Graphics.LEFT);
                        charLeft += g.getFont().charWidth(chars[i]);
                    }
                } else if(scrollMode == 2) //from the right edge
                {
                    // Mode 2 starts five pixels left of the background's right edge, so it needs a
                    // background.
                    int j = (left + background.getWidth()) - 5;
                    for (int i = 0; i < chars.length && j <= left + width; i++) {
                        g.drawChar(chars[i], j, startY + fontHeight, Graphics.TOP |Graphics.LEFT);
                        j += g.getFont().charWidth(chars[i]);
                    }
                }
            }
            // Children are painted only in the two-line state, after the text and still under the
            // column clip.
            for(int i = 0; i < children.size(); i++) {
                Component child = (Component) children.elementAt(i);
                child.paint(g);
            }
        }
        g.setClip(originalX, originalY, originalWidth, originalHeight);
        if(focused && isSelected()) {
            g.setColor(borderColor);
            g.drawRect(left, top, width, height);
        }
    }

    /**
     * Draws the same row as paint, but at atX and atY instead of left and top.
     */
    public void paintAt(Graphics g, int atX, int atY) {
        if(!this.isVisible())
            return;
        int cursorX = atX + 1;
        int cursorY = atY;
        //draw background
        if(background != null && showImage)
            g.drawImage(background, cursorX, cursorY, Graphics.TOP |Graphics.LEFT);
        //draw icon
        cursorX += 2;
        if(icon != null && showIcon) {
            g.drawImage(icon, cursorX, cursorY + ((this.getHeight() - icon.getHeight()) >> 1), Graphics.TOP |Graphics.LEFT);
            cursorX += icon.getWidth();
        }
        cursorX += 1;
        int originalX = g.getClipX();
        int originalY = g.getClipY();
        int originalWidth = g.getClipWidth();
        int originalHeight = g.getClipHeight();
        int clipY = atY;
        int clipHeight = this.height;
        // The vertical clip is the row cut to the caller's clip, e.g. a caller clip at y 50 with
        // height 100 and atY 130 with height 40 gives clipHeight 20; a row wholly below the clip
        // gets 0.
        if(atY < originalY) clipY = originalY;
        if (atY + this.height > originalHeight + originalY) clipHeight = (originalHeight + originalY - atY);
        if(clipHeight < 0) clipHeight = 0;
        if (background != null)
            g.setClip(cursorX, clipY, (atX + background.getWidth()) - cursorX - 1, clipHeight);
        else
            g.setClip(cursorX, clipY, (atX + width) - cursorX, clipHeight);
        g.setColor(textColor);
        g.setFont(font);
        if (fontHeight == 0)
            fontHeight = g.getFont().getHeight();
        int startY = atY + (this.height - fontHeight >> 1);
        if (textChars != null) {
            //draw title
            if (layoutMode == 1 || (!isSelected() && layoutMode != 2))//只显示一行
            {
            } else {
                startY = atY + (this.height - fontHeight - fontHeight >> 1);
            }
            if (layoutMode == 1 && !showText && background != null) //没显示子组件，居中对齐
                startY = atY + (background.getHeight() - fontHeight >> 1);
            if (chars == null || chars.length == 0 || !showText)
                startY = atY + (getHeight() - fontHeight >> 1);
            if (!fullText) {
                int k = cursorX;
                if (ellipsisWidth == 0)
                    ellipsisWidth = g.getFont().stringWidth("...");
                for (int i = 0; i < textChars.length; i++) {
                    if(k > (atX + width - ellipsisWidth - fontHeight)) {
                        g.drawString("...", k, startY, Graphics.TOP |Graphics.LEFT);
                        break;
                    }
                    g.drawChar(textChars[i], k, startY, Graphics.TOP |Graphics.LEFT);
                    k += g.getFont().charWidth(textChars[i]);
                }
            } else
                g.drawChars(textChars, 0, textChars.length, cursorX, startY, Graphics.TOP |Graphics.LEFT);
        }
        if (layoutMode == 1 || (!isSelected() && layoutMode != 2))//只显示一行
        {
        } else {
            if (chars != null && showText) {
                if(scrollMode == 0) //scroll left
                {
                    int charLeft = cursorX;
                    if(isSelected() && textWidth > (atX + width - 2) - cursorX) {
                        scrollOffset++;
                        if(scrollOffset > 15)
                            charLeft = (cursorX - scrollOffset) + 15;
                        if(charLeft < (cursorX - textWidth) + 15) {
                            scrollOffset = 0;
                        }
                    }
                    for (int i = 0; i < chars.length && charLeft <= atX + width; i++) {
                        g.drawChar(chars[i], charLeft, startY + fontHeight, Graphics.TOP |Graphics.LEFT);
                        charLeft += g.getFont().charWidth(chars[i]);
                    }
                } else if(scrollMode == 2) //from the right edge
                {
                    int j = (atX + background.getWidth()) - 5;
                    for (int i = 0; i < chars.length && j <= atX + width; i++) {
                        g.drawChar(chars[i], j, startY + fontHeight, Graphics.TOP |Graphics.LEFT);
                        j += g.getFont().charWidth(chars[i]);
                    }
                }
            }
            for (int i = 0; i < children.size(); i++) {
                Component child = (Component)children.elementAt(i);
                // Children are drawn with paint at their own positions, not shifted by atX and
                // atY.
                child.paint(g);
            }
        }
        g.setClip(originalX, originalY, originalWidth, originalHeight);
        if (focused && isSelected()) {
            g.setColor(borderColor);
            g.drawRect(atX, atY, width, this.height);
        }
    }

    /**
     * The size follows the background image when one is set, which is what the centring in paint
     * relies on.
     */
    public int getWidth() {
        if(background != null)
            return background.getWidth();
        return super.getWidth();
    }

    public int getHeight() {
        if(background != null)
            return background.getHeight();
        return super.getHeight();
    }

    public UiEvent handleKey(int keyCode) {
        if(keyCode == Canvas.FIRE)//enter
        {
            // With no tag, FIRE goes to the active child, and that child's result is returned.
            if(tag == null) //pass down event
            {
                if(children.size() > 0) {
                    activeChild = getActiveChild();
                    return activeChild.handleKey(keyCode);
                } else return null;
            } else {
                // With a tag, the result is an event holding this item, the key code and the tag
                // as its source.
                UiEvent evt = new UiEvent();
                evt.setView(this);
                evt.setKeyCode(keyCode);
                evt.setSource(tag);
                return evt;
            }
        } else {//pass event to children
            // Other keys reach every child; their results are dropped and null is returned.
            for(int i = 0; i < children.size(); i++) {
                Component child = (Component) children.elementAt(i);
                child.handleKey(keyCode);
            }
        }
        return null;
    }
    public void onImageReady(ImageLoader loader, Image image) {
        // The loaded image goes through the same size limit as any other icon.
        setIcon(image);
        // release unregisters from this loader and removes the task under its url.
        url = loader.url;
        callback = loader;
        dirty = true;
        onPause();
    }

    public void onValueChanged(String url, String value) {
        // With dirty cleared, a later release still resets the icon and unregisters from the
        // loader, but removes no registry task.
        dirty = false;
        setIcon(defaultIcon);
    }

    public void setLayoutMode(byte layoutMode) {
        this.layoutMode = layoutMode;
    }
}
