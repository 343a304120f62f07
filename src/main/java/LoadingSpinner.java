import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 载入动画: cycles through frames, one per TaskScheduler step, with an optional caption. Mode 0
 * puts the frame above the caption, mode 1 left of it; both are centred in the box.
 */
public class LoadingSpinner extends Component {

	private Image[] frames;
	private int frame = 0;
	private int mode = 0;
	/** false after deactivate(): TaskScheduler drops it, painting goes on */
	private boolean active = true;
	private ImageSprite sprite = new ImageSprite(this);

	/** 帧与文字的间距 */
	private static final int GAP = 4;

	public LoadingSpinner() {
		super();
		this.kind = 6;
		this.drawBorder = false;
	}

	public void setFrames(Image[] frames) {
		this.frames = frames;
		this.frame = 0;
		if (frames != null && frames.length > 0)
			sprite.img = frames[0];
	}

	/** The text is the caption. */
	public void setText(String text) {
		super.setText(text);
		setCaption(text);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void deactivate() {
		this.active = false;
	}

	public boolean isOn() {
		return active;
	}

	public void setOn(boolean on) {
		// must not restart
	}

	/**
	 * One step: the next frame, wrapping to the first.
	 */
	public void reset() {
		if (frames == null || frames.length == 0)
			return;
		frame = (frame + 1) % frames.length;
		sprite.img = frames[frame];
	}

	public void paint(Graphics g) {
		if (!this.visible)
			return;
		if (alpha == -1 && this.drawBorder) {
			g.setColor(fillColor);
			g.fillRect(left, top, width, height);
		}
		boolean hasCaption = textWidth > 0 && textChars != null;
		int captionWidth = 0;
		int fontHeight = font.getHeight();
		if (hasCaption)
			captionWidth = font.charsWidth(textChars, 0, textChars.length);
		int frameWidth = 0;
		int frameHeight = 0;
		if (sprite.img != null) {
			frameWidth = sprite.img.getWidth();
			frameHeight = sprite.img.getHeight();
		}
		int textX;
		int textY;
		if (mode == 1) {
			// 帧在左, 文字在右
			int total = frameWidth;
			if (hasCaption)
				total += (frameWidth > 0 ? GAP : 0) + captionWidth;
			int x = left + ((width - total) >> 1);
			sprite.x = x + (frameWidth >> 1);
			sprite.y = top + (height >> 1);
			textX = x + frameWidth + (frameWidth > 0 ? GAP : 0);
			textY = top + ((height - fontHeight) >> 1);
		} else {
			// 帧在上, 文字在下
			int total = frameHeight;
			if (hasCaption)
				total += (frameHeight > 0 ? GAP : 0) + fontHeight;
			int y = top + ((height - total) >> 1);
			sprite.x = left + (width >> 1);
			sprite.y = y + (frameHeight >> 1);
			textX = left + ((width - captionWidth) >> 1);
			textY = y + frameHeight + (frameHeight > 0 ? GAP : 0);
		}
		if (sprite.img != null)
			sprite.paint(g);
		if (hasCaption) {
			g.setColor(textColor);
			g.setFont(font);
			g.drawChars(textChars, 0, textChars.length, textX, textY,
					Graphics.TOP | Graphics.LEFT);
		}
	}
}
