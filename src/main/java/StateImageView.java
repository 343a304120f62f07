/*
 * A component that draws an image and caption and, when selected, a description and its children,
 * switching among four images by state. The base image comes from a named background or from a URL
 * loaded through ResourceCache, which later calls onImageReady; the pressed, focused and selected
 * images come from cached variants or ImageUtil.crop of the base. TaskScheduler drives a slide:
 * isOn stays true while the margins differ from left/top, each reset moves them up to 10 pixels
 * closer, and paint draws at the margins while moveDirection is set. FIRE becomes an event
 * carrying the tag, or goes to the active child when there is no tag.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StateImageView extends Component  implements ResourceCallback{
	private Image currentImage;
	/** 图片状态开关 */
	public boolean stateImagesEnabled = true;
	private Image pressedImage; //点按
	private Image focusedImage; //获得焦点
	private Image selectedImage; //当前项
	/**
	 * Last value given to onSelect, reapplied when a downloaded image arrives.
	 */
	private int state=0;
	
	public boolean showText = true;
	private String description = "";
	char[] captionChars;
	public int targetKey;
	public Vector linkedItems;
	/**
	 * Set by reset when the margins differ from left/top; any nonzero value makes paint draw at
	 * the margins, and setOn clears it.
	 */
	private int moveDirection = 0;
	public StateImageView() {
		super();
		this.kind = 7;
	}
	public void setShowText(boolean s) {
		this.showText = s;
	}
	/**
	 * 设置背景图
	 * @param image
	 */
	public void setBackgroundImage(String image) {
		super.setBackgroundImage(image);
		// The base shows at once; with state images off no variants are built.
		currentImage = this.background;
		//background不变
		if(!stateImagesEnabled) return;
		// A cached image named with suffix 2 is preferred for pressed and suffix 3 for focused,
		// otherwise each is cropped from the background; the selected image is always cropped.
		String tmp = image+ "2";
		if(UiConstants.imageCache.containsKey(tmp)) {
			pressedImage = (Image) UiConstants.imageCache.get(tmp);
		} else {
			pressedImage = ImageUtil.crop(this.background, 2, 3);
		}
		String tmp1 = image+ "3";
		if(UiConstants.imageCache.containsKey(tmp1)) {
			focusedImage = (Image) UiConstants.imageCache.get(tmp1);
		} else {
			focusedImage = ImageUtil.crop(this.background, 1, 2);
		}
		selectedImage = ImageUtil.crop(this.background, 2, 5);
	}
	/**
	 * Replaces only the base and shown image; the state variants keep their old values.
	 */
	public void setBackground(Image s) {
		this.background = s;
		currentImage = this.background;
	}
	/**
	 * 设置网络图片地址: the url is kept as the tag (PictureViewer reloads from it) and queued on
	 * ResourceCache; onImageReady applies the image.
	 * @param url
	 */
	public void setImageUrl(String url) {
		// The tag is also the event source handleKey sends on FIRE.
		setTag(url);
		ImageLoader l = new ImageLoader();
		l.url = url;
		l.addListener(this);
		ResourceCache.addResource(l);
	}
	public void setCaption(String s) {
		//将文本拷贝为字符数组，供绘制时使用
		StringBuffer textBuffers=new StringBuffer();
		textBuffers.append(s);
		captionChars = new char[s.length()];
		for(int i = 0; i< textBuffers.length();i++) {
			captionChars[i] = textBuffers.charAt(i);
		}
		textBuffers.setLength(0);
		textBuffers = null;
	}
	
	public void paint(Graphics g) {
		if(!isVisible()) return;
		int x = this.left;
		int y = this.top;
		// While moveDirection is set, drawing starts from the margins instead of left/top.
		if(this.moveDirection>0) {
			x = this.marginLeft;
			y = this.marginTop;
		}
		if(currentImage!=null) {
			g.drawImage(currentImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(textColor);
		g.setFont(font);
		int y2 = y + ((this.height - (g.getFont().getHeight())) >> 1);
		if(captionChars!=null) {
			if(selected) {
				// When selected, the caption moves up by half a font height so the caption and the
				// description line below it are centered together. For example, height 40 and font 12
				// give y+14 unselected, and y+8 selected with description at y+20.
				y2= y+ ((this.height - (g.getFont().getHeight()) - (g.getFont().getHeight())) >> 1);
			} 
			g.drawChars(captionChars, 0, captionChars.length, x+3, y2, Graphics.TOP |Graphics.LEFT);
		}  
		// Description and children are painted only when selected, after the caption.
		if(selected) {
			if(description!=null&&showText) {
				g.drawString(description, left+5, y2+g.getFont().getHeight(), Graphics.TOP |Graphics.LEFT);
			}
			for(int i = 0; i < children.size(); i++) {
				Component c = (Component)children.elementAt(i);
				c.paint(g);
			}
		}
	}
	/**
	 * Size follows the shown image once one exists, so it can change with the state.
	 */
	public int getWidth() {
		if(currentImage!=null) return currentImage.getWidth();
		return super.getWidth();
	}

	public int getHeight() {
		if(currentImage!=null) return currentImage.getHeight();
		return super.getHeight();
	}
	public void onSelect( int state) {
		if(!this.stateImagesEnabled) return;
		this.state = state;
		// 0 shows the base, 1 pressed, 2 focused, any other value selected; with state images off
		// the call is ignored and state is not stored.
		if(state == 0) {
			currentImage = this.background;
		} else if(state== 1) {
			currentImage = this.pressedImage;
		} else if(state == 2) 
			currentImage = this.focusedImage;
		else currentImage = this.selectedImage;
	}
	public UiEvent handleKey(int keyCode) {
		if(keyCode == Canvas.FIRE) {  
			// FIRE without a tag is passed to the active child and its result returned; with a tag
			// it yields an event whose source is the tag.
			if(this.tag == null) { //如果没有返回的tag 则将控制权交给子项
				if(children.size()>0) {
					activeChild = getActiveChild();
					return activeChild.handleKey(keyCode);
				} else { //没有子项则返回null
					return null;
				}
			} 
			//如果有返回的tag，则后面子项失去处理权限
			UiEvent event = new UiEvent();
			event.setView(this);
			event.setKeyCode(keyCode);
			event.setSource(this.tag);
			return event;
		} 
		// Other keys go to every child, their results dropped, and null is returned.
		for(int i = 0; i< children.size();i++) {
			Component c = (Component) children.elementAt(i);
			c.handleKey(keyCode);
		}
		return null;
	}
	
	public boolean isOn() {
		// TaskScheduler keeps resetting the view while this is true; once both margins match, it
		// removes the view and calls setOn.
		if(this.marginLeft == this.left &&this.marginTop == this.top) {
			return false;
		}
		return true;
	}//end isOn
	public void setOn(boolean s) {
		// Ends the slide so paint goes back to left/top.
		moveDirection = 0;
		onResume();
	}
	public void reset() {
		// The vertical test runs last, so a vertical difference overrides the horizontal
		// direction.
		if(left > this.marginLeft) {
			moveDirection = 2;
		} else if(left < this.marginLeft) {
			moveDirection = 1;
		}
		if(top > this.marginTop) {
			moveDirection = 4;
		} else if(top < this.marginTop) {
			moveDirection = 3;
		}
		// Margins step 10 pixels toward left/top and snap when closer than 10: marginLeft 240 with
		// left 0 goes 230, 220, down to 10, then 0.
		int d = 10;
		if(Math.abs(left-this.marginLeft)<d) {
			this.marginLeft = left;
		} else {
			if(this.marginLeft < left) this.marginLeft+=d;
			else if(this.marginLeft > left) this.marginLeft-=d;
		}
		if(Math.abs(top-this.marginTop)<d) {
			this.marginTop = top;
		} else {
			if(this.marginTop < top) this.marginTop+=d;
			else if(this.marginTop > top) this.marginTop-=d;
		}
		onResume();
	}
	
	public void onImageReady(ImageLoader imageLoader, Image image) {
		// With state images disabled, the loaded image becomes the background and the shown image,
		// and its loader is removed from ResourceCache.
		if(!this.stateImagesEnabled) {
			this.background = image;
			currentImage = image;
			onResume();
			ResourceCache.removeResource(imageLoader.url);
			imageLoader= null;
			return;
		}
		
		// Narrow downloads are cropped first, under 24 pixels wide with 4, 2 and under 30 with 3,
		// 2; wider images are used as they are.
		if(image.getWidth()<24) {
			image = ImageUtil.crop(image, 4, 2);
		} else if(image.getWidth()<30) {
			image = ImageUtil.crop(image, 3, 2);
		}
		this.background = image;
		pressedImage = ImageUtil.crop(image, 2, 3);
		focusedImage = ImageUtil.crop(image, 1, 2);
		selectedImage = ImageUtil.crop(image, 2, 5);
		// Reapplies the stored state so the new image set shows at once.
		onSelect(this.state);
		if(linkedItems!=null) {
			for(int i = 0; i< linkedItems.size();i++) {
				Panel p = (Panel) linkedItems.elementAt(i);
				// Every linked item is cast to Panel; those whose depth equals targetKey get the
				// same image as background.
				if(p.depth == targetKey) {
					p.setBackground(image);
				}
			}
		}
		onResume();
	}
	public void onValueChanged(String currentState, String text) {
		
	}
	public void release() {
		// Afterwards children is null, so the view must not be painted or given keys again.
		if(children!=null&&children.size()>0) {
			children.removeAllElements();
		}
		children = null;
		description = null;
		background = null;
		pressedImage = null;
		focusedImage = null;
		selectedImage = null;
		currentImage = null;
	}
	
}// end class StateImageView
