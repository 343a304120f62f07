import javax.microedition.lcdui.Graphics;

/**
 * 面板: a plain container (full screens, footers, dialog bars, icon buttons, the layout file's
 * form). marginLeft/marginTop is the animated position and left/top the target, as in TabBar:
 * show() and onExit() start a slide that TaskScheduler drives through reset().
 */
public class Panel extends Component {

	/** compared with StateImageView.targetKey */
	public int depth;

	/** 0 none, 1 sliding in, 2 sliding out */
	private int transitionState = 0;
	/** draw a focus frame while selected */
	private boolean frame = false;

	public Panel() {
		super();
		this.kind = 2;
	}

	public void show() {
		transitionState = 1;
		visible = true;
	}

	public void onExit() {
		// The overlay keeps the panel painting until setOn ends the slide.
		transitionState = 2;
		DisplayCanvas.setOverlay(this);
	}

	public void setShowFrame(boolean frame) {
		this.frame = frame;
	}

	public boolean isOn() {
		return marginLeft != left || marginTop != top;
	}

	/**
	 * The argument is ignored: state 2 hides the panel, state 1 shows it, then no transition.
	 */
	public void setOn(boolean on) {
		if (transitionState == 2) {
			visible = false;
		} else if (transitionState == 1) {
			visible = true;
		}
		transitionState = 0;
	}

	/**
	 * One step 40px toward left/top, snapping within 40; with the animation switched off it jumps
	 * at once.
	 */
	public void reset() {
		if (!AppSettings.flag) {
			marginLeft = left;
			marginTop = top;
			return;
		}
		int step = 40;
		if (Math.abs(left - marginLeft) < step)
			marginLeft = left;
		else if (marginLeft < left)
			marginLeft += step;
		else if (marginLeft > left)
			marginLeft -= step;
		if (Math.abs(top - marginTop) < step)
			marginTop = top;
		else if (marginTop < top)
			marginTop += step;
		else if (marginTop > top)
			marginTop -= step;
	}

	public void paint(Graphics g) {
		if (!this.visible)
			return;
		if (transitionState > 0) {
			// A sliding panel is laid out at 0,0 and its children keep absolute coordinates, so
			// everything moves by the animated position. On the way out left/top already hold the
			// target, so the panel's own box is drawn at 0,0 here.
			int dx = marginLeft;
			int dy = marginTop;
			g.translate(dx, dy);
			if (left != 0 || top != 0) {
				if (alpha == -1 && this.drawBorder) {
					g.setColor(fillColor);
					g.fillRect(0, 0, width, height);
				}
				drawAligned(g, background, 0, 0);
			}
			super.paint(g);
			g.translate(-dx, -dy);
		} else {
			super.paint(g);
		}
		if (selected && frame) {
			g.setColor(UiConstants.highlightColor);
			g.drawRect(left - 1, top - 1, width + 1, height + 1);
			g.drawRect(left - 2, top - 2, width + 3, height + 3);
		}
	}
}
