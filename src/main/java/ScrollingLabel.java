/*
 * Draws one line of text in the component's box, either shortened with "..." or, in marquee mode,
 * scrolled inside a clip window on repeated paints. setText, setCaption and setTextFitted rebuild
 * textChars and sum textWidth from the font. The last two do nothing while textChars is null.
 * paint then chooses marquee or static drawing, and left or right placement by alignment.
 * scrollTick drives both scroll painters: a text change resets it, each paint with overflowing
 * text advances it, and after 30 paints the text slides left one pixel per paint, restarting once
 * the tick passes textWidth + 10.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollingLabel extends Component{
	public byte alignment = 0;
	public boolean marquee = true;
	
	// 滚动偏移量
	private int scrollTick = 0;

	public ScrollingLabel ()
	{	
		super();
		valid = false;
		kind = 8;
	}
	
	/**
	 * Only ever sets 1, meaning left placement; any other string leaves the current value, which
	 * starts as 0 for right placement.
	 */
	public void setAlignment(String _alignment)
	{
		if (_alignment.endsWith("LEFT") || _alignment.endsWith("left"))
		{
			alignment = 1;
		}
	}
	
	public void setText(String text)
	{
		super.setText(text);
		setCaption(text);
	}
	
	public void setCaption(String capt1)
	{
		if(textChars == null)
		{
			return;
		}
		
		scrollTick = 0;
		
		StringBuffer captionBuf = new StringBuffer();
		captionBuf.append(capt1);
		// Outside marquee mode, text over 8 characters keeps its first 9 and gains "...", so
		// "ABCDEFGHIJK" becomes "ABCDEFGHI...".
		if (capt1.length() > 8 && !marquee)
		{
			captionBuf.setLength(9);
			captionBuf.append("...");
		}
		
		// Empty text leaves the previous textChars and textWidth unchanged.
		if (captionBuf.length() > 0) 
		{
			textChars = new char [captionBuf.length()];
			textWidth = 0;
			for (int i = 0; i < captionBuf.length(); i++) 
			{
				textChars[i] = captionBuf.charAt(i);
				textWidth+=font.charWidth(textChars[i]);
			}
		}

		captionBuf.setLength(0);
		captionBuf = null;		
	}
	
	public void setTextFitted(String _text, boolean _fitted)
	{
		if(textChars == null)
		{
			return;
		}
		
		scrollTick = 0;
		
		StringBuffer captionBuf = new StringBuffer();
		captionBuf.append(_text);
		if (_text.length() > 8 && !marquee && !_fitted)
		{
			captionBuf.setLength(9);
			captionBuf.append("...");
		}
		
		if (captionBuf.length() > 0) 
		{
			//看是否超过最大宽度
			textChars = new char [captionBuf.length()];
			// Unlike setCaption, the width is checked per character, so the text ends before the
			// first character that would pass the limit; for a width of 100, that limit is 56
			// pixels.
			textWidth = 0;
			for (int i = 0; i < captionBuf.length(); i++) 
			{
				textChars[i] = captionBuf.charAt(i);
				textWidth+=font.charWidth(textChars[i]);
				// The text is cut before the first character that takes it past width minus 44.
				if(textWidth > (width - 44))
				{
					textWidth-=font.charWidth(textChars[i]);
					captionBuf.setLength(i);
					textChars = captionBuf.toString().toCharArray();
					break;
				}
			}//for
		}//if

		captionBuf.setLength(0);
		captionBuf = null;				
	}
	
	public void paint (Graphics g)
	{
		super.paint(g);
		if (textChars != null)
		{
			g.setColor (textColor);
			g.setFont(font);
			
			if (marquee)
			{
				paintText(g);
			}
			else
			{
				// Left placement starts 2 pixels inside the box; otherwise the text is drawn with
				// its right edge on the box's right edge.
				int textOffsetX = (left + width - textWidth) - 4;
				if (alignment == 1)
					textOffsetX = left + 2;
	
				// Centres the text vertically: a height of 20 with a 14-pixel font puts it 3
				// pixels below top.
				int textOffsetY = top + ((height - font.getHeight()) >> 1);
	
				if (alignment == 1)
					g.drawChars(textChars, 0, textChars.length, textOffsetX, textOffsetY, Graphics.LEFT | Graphics.TOP);
	            else
					g.drawChars(textChars, 0, textChars.length, left + width - textWidth, textOffsetY, Graphics.LEFT | Graphics.TOP);				
			}
		}
    }

	public void paintText(Graphics g)
	{
		// 根据对齐方式画文字
		if (alignment == 1)
			paintLeftScrolling(g);
		else
			paintRightScrolling(g);
	}

	public void paintLeftScrolling(Graphics g){
		int sx = left + 2;
		int sy = top + ((height - font.getHeight()) >> 1);

		// The scroll window is a third of the width plus 15, so 240 gives 95; text wider than 93
		// scrolls.
		int width_display = this.width/3+15;
		
		if (textWidth > width_display - 2)
		{
			scrollTick++;
			// 当要显示的（主窗口的一部分）宽度不够时，让文本滚动吧
			int drawX;
			// For ticks 1 to 29 the text holds still; at tick 40 it is drawn 10 pixels left of sx.
			if(scrollTick < 30)
			{
			    drawX = sx;
			}
		    else
			{
			    drawX = sx + (30 - scrollTick);
			}
				
			int c_x = g.getClipX();
			int c_y = g.getClipY();
			int c_w = g.getClipWidth();
			int c_h = g.getClipHeight();
			
			// The caller's clip is saved and restored around this, so only the window is limited
			// to showing the text.
			g.setClip(sx, sy, width_display, g.getFont().getHeight());

			// draw the string
			g.drawChars(textChars, 0, textChars.length,drawX,sy,Graphics.LEFT | Graphics.TOP);
			
			g.setClip(c_x, c_y, c_w, c_h);
			// Resetting after textWidth + 10 ticks lets the text slide fully out of view before it
			// returns to the start.
			if(scrollTick > (textWidth + 10)){
				scrollTick = 0;
			}
		}
		else
		{															     
			g.drawChars(textChars, 0, textChars.length, sx, sy, Graphics.LEFT | Graphics.TOP);
		}			
	}
	
	public void paintRightScrolling(Graphics g){
		int sx = left + width - textWidth;
		int sy = top + ((height - font.getHeight()) >> 1);
		// The right scroller uses the box's right half as its window, so its scrolled text starts
		// at that half's left edge.
		int width_display = width>>1;
			
		if (textWidth > width_display)
		{
			scrollTick++;
			// 当要显示的（主窗口的一部分）宽度不够时，让文本滚动吧
			int clipLeft = left + width - width_display;
			if(scrollTick < 30)
			{
			    sx = clipLeft;
			}
			else
			{
				sx = clipLeft + (30 - scrollTick);
			}
				
			int c_x = g.getClipX();
			int c_y = g.getClipY();
			int c_w = g.getClipWidth();
			int c_h = g.getClipHeight();
			
			g.setClip(clipLeft, sy, width_display, g.getFont().getHeight());

			// draw the string
			g.drawChars(textChars, 0, textChars.length,sx,sy,Graphics.LEFT | Graphics.TOP);
		
			g.setClip(c_x, c_y, c_w, c_h);
			if(scrollTick > (textWidth + 10)){
				scrollTick = 0;
			}
		}
		else
		{
			g.drawChars(textChars, 0, textChars.length, sx, sy, Graphics.LEFT | Graphics.TOP);
		}			
	}
}
