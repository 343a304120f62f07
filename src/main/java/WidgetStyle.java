/**
 * Holds plain style values for a widget: position, size, title, text, an opacity starting at 100
 * and a colour string starting at "#FFFFFF". Only text has a getter here, so the other fields can
 * be set but not read back.
 */
public class WidgetStyle
{
	private int left;
	private int top;
	private int width;
	private int height;
	private String title;
	private int opacity = 100 ;
	private String color = "#FFFFFF";
	private String text;
	public void setLeft(int left)
	{
		this.left = left;
	}

	public void setTop(int top)
	{
		this.top = top;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
