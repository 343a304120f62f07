/*
 * Holds a vertical list of child items with one focused entry, pixel scrolling and a tiled
 * scrollbar. addChild and every focus change end in relayout, which calls layoutItems to stack
 * each child below the last with a 3-pixel gap, give the focused child the selected background,
 * and shift targetScroll so the focused child stays inside the list's bounds. paintContent draws
 * each child moved by currentScroll, skips those outside the area, and then draws a scrollbar
 * whose thumb length follows focusIndex. reset moves currentScroll one step toward targetScroll,
 * and handleKey turns UP, DOWN, FIRE, LEFT and RIGHT into focus moves or UiEvent objects.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListView extends Component {
	/**
	 * Holds MODE_UD or MODE_LR; in MODE_UD with an overlay set, LEFT and RIGHT go to the overlay
	 * instead of producing an event.
	 */
	public int mode = ListView.MODE_UD;
	public static byte MODE_UD = 0;
	public static byte MODE_LR = 1;
	/**
	 * Index of the focused child; layoutItems clamps it to the last child and makes that child
	 * activeChild.
	 */
	public int focusIndex = 0;

	private Image scrollBgImage;
	private Image scrollTopImage;
	private Image scrollBottomImage;
	private Image scrollBarImage;
	private Image selectedImage = null;
	private Image unselectedImage = null;
	/**
	 * Page bar painted after the list; while one is attached, its height is taken off this.height.
	 */
	private CurrentPageBar overlay;
	private byte style = 0;
	private byte rowFlag = 0;

	/**
	 * Scrollbar geometry cached by paintContent, which computes scrollTrackLength and scrollBarX
	 * only when they are zero; setWidth zeroes them so the next paint recomputes them.
	 */
	int scrollTrackLength = 0;
	int scrollBarX = 0;
	int trackTop = 0;
	int trackWidth = 0;
	/**
	 * Recorded from the scrollbar drawn on the last paint: the top cap position and the y of the
	 * bottom cap.
	 */
	int scrollX, scrollY, barX, barBottomY;

	/**
	 * First on-screen item in whole-item terms, kept by updateScrollOffset; drawing itself uses
	 * currentScroll, in pixels.
	 */
	public int scrollOffset = 0;
	/**
	 * Number of rows that fit, recomputed by setSelectionImages; the scrollbar is drawn only when
	 * the child count exceeds it.
	 */
	public int visibleCount = 6;

	/**
	 * When true, DOWN on the last item and UP on the first produce a focuslost event instead of
	 * wrapping.
	 */
	private boolean canLoseFocus = false;

	private int totalItemsHeight = 0;

	private boolean animating = false;
	/**
	 * targetScroll is the pixel shift layoutItems wants and is zero or negative once layoutItems
	 * returns; currentScroll is what paintContent applies, and reset moves it toward targetScroll.
	 */
	private int targetScroll = 0;
	private int currentScroll = 0;
	/**
	 * Pixels moved per reset call; grows by scrollAcceleration each call up to 24 and returns to 1
	 * on arrival.
	 */
	public int scrollSpeed = 1;
	public static int scrollAcceleration = 3;

	/**
	 * Loads the four scrollbar images from the shared cache; paintContent needs them whenever
	 * there are more children than visibleCount.
	 */
	public ListView() {
		this.kind = 1;
		this.scrollBgImage = (Image) UiConstants.imageCache.get("Scrollbar_bg");
		this.scrollBottomImage = (Image) UiConstants.imageCache
				.get("Scrollbar_bot");
		this.scrollTopImage = (Image) UiConstants.imageCache
				.get("Scrollbar_top");
		this.scrollBarImage = (Image) UiConstants.imageCache
				.get("Scrollbar_bar");
	}

	public int getMode() {
		return this.mode;
	}

	/**
	 * Only MODE_UD installs the list_slct and list_none images, which also recomputes
	 * visibleCount; MODE_LR keeps the current images.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (this.mode == MODE_UD)
			setSelectionImages(
					(Image) UiConstants.imageCache.get("list_slct"),
					(Image) UiConstants.imageCache.get("list_none"));
	}

	/**
	 * Matches by suffix, so any name ending in UD or LR selects that mode; null or any other name
	 * leaves the mode unchanged.
	 */
	public void setModeByName(String modeName) {
		if (modeName != null)
			if (modeName.endsWith("UD")) {
				setMode(MODE_UD);
			} else {
				if (modeName.endsWith("LR")) {
					setMode(MODE_LR);
				}
			}
	}

	public void setSelectionImages(Image selectedImage, Image unselectedImage) {
		this.unselectedImage = unselectedImage;
		this.selectedImage = selectedImage;
		if ((this.selectedImage != null) && (this.unselectedImage != null)) {
			// The selected row takes its own height and every other row its height plus the
			// 3-pixel gap. For example height 200, selected 40, unselected 37: (200 - 40) / 40 =
			// 4, plus 1 for the selected row gives 5.
			this.visibleCount = ((this.height - this.selectedImage.getHeight()) / (3 + this.unselectedImage
							.getHeight()));
				this.visibleCount++;
		} else {
			// Without both images, rows are one font line high and one row is held back: height
			// 120 with a 20-pixel font gives 6 - 1 = 5.
			this.visibleCount = (this.height / this.font.getHeight());
			this.visibleCount--;
		}
	}

	/**
	 * Shrinks the list by the bar's height when a bar is first attached and restores it on
	 * removal; swapping one bar for another keeps the first bar's reduction.
	 */
	public void setOverlay(CurrentPageBar pageBar) {
		if (pageBar == null) {
			if (this.overlay != null) {
				this.height += this.overlay.getHeight();
				this.overlay = null;
				relayout();
			}
		} else {
			if (this.overlay == null)
				this.height -= pageBar.getHeight();
			relayout();
			this.overlay = pageBar;
		}
	}

	public CurrentPageBar getOverlay() {
		return this.overlay;
	}

	public void addChild(Component component) {
		if (component == null) {
			return;
		}
		// The first child added becomes focused and active with the scroll offset reset.
		if (this.children.size() == 0) {
			this.focusIndex = 0;
			this.scrollOffset = 0;
			this.activeChild = component;
			component.setSelected(true);
		}
		// Only IconTextItem children receive the list's style as their layout mode.
		if ((component instanceof IconTextItem)) {
			((IconTextItem) component).setLayoutMode(this.style);
		}
		this.children.addElement(component);
		relayout();
		onResume();
	}

	public void relayout() {
		layoutItems();
	}

	public void paint(Graphics g) {
		if (!visible)
			return;
        // The background fill is painted only when alpha is -1 and drawBorder is set.
        if((alpha == -1 )&&drawBorder){
        	g.setColor(fillColor);
        	g.fillRect(left, top, width, height);
        }
		
		g.setFont(font);
		paintContent(g);
	}

	public void setWidth(int width) {
		super.setWidth(width);
		this.scrollTrackLength = 0;
		this.scrollBarX = 0;
	}

	public void paintContent(Graphics g) {
		g.setClip(this.left, this.top, this.width, this.height);
		for (int i = 0; i < this.children.size(); i++) {
			IconTextItem item = (IconTextItem) this.children
					.elementAt(i);
			// only items inside the visible area are drawn
			if ((item.getTop() + this.currentScroll + item
					.getHeight() < this.top)
					|| (item.getTop() + this.currentScroll > this.top
							+ this.height))
				continue;
			item.paintAt(g, item.getLeft(), 
					item.getTop() + this.currentScroll);
		}
		// Resets the clip to the full 240 by 320 area so the scrollbar and overlay are not cut off
		// by the list's own clip.
		g.setClip(0, 0, 240, 320);
		if (this.children.size() > this.visibleCount) {
			if (this.scrollBarX == 0)
				this.scrollBarX = (this.left + this.width - this.scrollTopImage
						.getWidth());
			this.scrollX = this.scrollBarX;
			this.scrollY = this.top;
			g.drawImage(this.scrollTopImage, this.scrollBarX, this.top, Graphics.TOP | Graphics.LEFT);
			this.barX = this.scrollBarX;
			this.barBottomY = (this.top + this.height - this.scrollBottomImage
					.getHeight());
			g.drawImage(this.scrollBottomImage, this.scrollBarX, this.top
					+ this.height - this.scrollBottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			if (this.scrollTrackLength == 0)
				this.scrollTrackLength = (this.height
						- this.scrollTopImage.getHeight() - this.scrollBottomImage
						.getHeight());
			int tileY = this.top + this.scrollTopImage.getHeight();
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			// Clipping to the track stops the last background tile, drawn by a do-while that
			// always runs at least once, from spilling into the bottom cap.
			g.setClip(this.scrollBarX, tileY, this.scrollBgImage.getWidth(),
					this.scrollTrackLength);
			this.trackTop = tileY;
			this.trackWidth = this.scrollBgImage.getWidth();
			do {
				g.drawImage(this.scrollBgImage, this.scrollBarX, tileY, Graphics.TOP | Graphics.LEFT);
				tileY += this.scrollBgImage.getHeight();
			} while (tileY < this.top + this.height
					- this.scrollBottomImage.getHeight());
			// Thumb length is proportional to how far focus is through the list: track 100, 10
			// children and focusIndex 4 give a thumb ending 5 * 100 / 10 = 50 pixels below the top
			// cap.
			int thumbBottom = this.top + this.scrollTopImage.getHeight()
					+ (this.focusIndex + 1) * this.scrollTrackLength
					/ this.children.size();
			// Centres the thumb in the track; subtraction binds before the shift, so this is half
			// the width difference.
			int thumbX = this.scrollBarX
					+ (this.scrollBgImage.getWidth() - this.scrollBarImage
							.getWidth() >> 1);
			int thumbY = this.top + this.scrollTopImage.getHeight();
			// A thumb tile is drawn only if it fits completely above thumbBottom, so when focus is near the
			// top no tile may be drawn at all.
			while (thumbY <= thumbBottom - this.scrollBarImage.getHeight()) {
				g.drawImage(this.scrollBarImage, thumbX, thumbY, Graphics.TOP | Graphics.LEFT);
				thumbY += this.scrollBarImage.getHeight();
			}
			// Restores the full-area clip saved before the track was clipped, so the overlay
			// paints unclipped.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		if (this.overlay != null)
			this.overlay.paint(g);
	}

	/**
	 * Moves scrollOffset by at most one item per focus step, except at the ends: focus 0 jumps to
	 * the top, and focus on the last item of an overfull list jumps to size - visibleCount. With
	 * 10 items and 6 visible, wrapping UP from 0 to 9 gives offset 4.
	 */
	public void updateScrollOffset() {
		if (this.focusIndex == 0){
			this.scrollOffset = 0;
		}else if (this.focusIndex == this.scrollOffset - 1) {
			this.scrollOffset = this.focusIndex;
		} else if (this.focusIndex == this.children.size() - 1
				&& this.children.size() > this.visibleCount) {
			this.scrollOffset = (this.children.size() - this.visibleCount);
		} else {
			// Focus is one past the last visible item, so the window slides down one.
			if (this.focusIndex > this.scrollOffset
					+ this.visibleCount - 1) {
				this.scrollOffset += 1;
			}
		}
	}

	/**
	 * Only wraps the key in a keyPressed event whose source is the active child; focus does not
	 * change.
	 */
	public UiEvent dispatchPress(int keyCode) {
		UiEvent e = new UiEvent();
		e.setView(this);
		e.setDesc("keyPressed");
		e.setKeyCode(keyCode);
		e.setSource(this.activeChild);
		return e;
	}

	/**
	 * The active child is deselected first and reselected after the move; relayout in between
	 * points activeChild at the newly focused child.
	 */
	public UiEvent handleKey(int keyCode) {
		UiEvent e;
		if (this.activeChild != null)
			this.activeChild.setSelected(false);
		if (keyCode == Canvas.DOWN) {
			// With canLoseFocus, DOWN on the last item puts focus back on the first item and
			// reports focuslost.
			if ((this.focusIndex == this.children.size() - 1)
					&& (this.canLoseFocus)) {
				this.focusIndex = 0;
				this.activeChild = (Component) this.children.elementAt(0);
				this.activeChild.setSelected(true);
				e = new UiEvent();
				e.setView(this);
				e.setDesc("focuslost");
				e.setKeyCode(keyCode);
				e.setSource(this.activeChild);
				updateScrollOffset();
				relayout();
				return e;
			}
			if (this.children.size() > 0) {
				this.focusIndex += 1;
				// Wraps from the last item to the first; landing on 0 also snaps both scroll
				// values to the top.
				this.focusIndex %= this.children.size();
				if (this.focusIndex == 0) {
					this.currentScroll = 0;
					this.targetScroll = 0;
				}
				updateScrollOffset();
				relayout();
			}
		} else if (keyCode == Canvas.UP) {
			// UP on the first item reports focuslost and leaves focusIndex unchanged.
			if ((this.focusIndex == 0) && (this.canLoseFocus)) {
				e = new UiEvent();
				e.setView(this);
				e.setDesc("focuslost");
				e.setKeyCode(keyCode);
				e.setSource(this.activeChild);
				return e;
			}
			if (this.children.size() > 0) {
				this.focusIndex -= 1;
				if (this.focusIndex < 0)
					this.focusIndex = (this.children.size() - 1);
				updateScrollOffset();
				relayout();
			}
		}
		if (this.activeChild != null)
			this.activeChild.setSelected(true);
		if (keyCode == Canvas.FIRE) {
			if (this.activeChild != null)
				return this.activeChild.handleKey(keyCode);
		} else if ((keyCode == Canvas.LEFT) || (keyCode == Canvas.RIGHT)) {
			// LEFT and RIGHT become a left|right event unless the list is in MODE_UD with an
			// overlay, in which case the page bar handles the key.
			if ((this.overlay == null) || (this.mode != MODE_UD)) {
				e = new UiEvent();
				e.setView(this);
				e.setDesc("left|right");
				e.setKeyCode(keyCode);
				e.setSource(this.activeChild);
				return e;
			}
			return this.overlay.handleKey(keyCode);
		}
		// Plain UP and DOWN moves, FIRE without an active child, and every other key return null.
		return null;
	}

	/**
	 * Restores a saved position clamped to the current child count. An out-of-range focus goes to
	 * the last item and the offset drops by one; otherwise the offset is pulled back when fewer
	 * than visibleCount items remain. With 8 items, 6 visible and offset 5, 3 remain, so the
	 * offset becomes 5 - 3 = 2.
	 */
	public void setFocusAndOffset(int focusIndex, int scrollOffset) {
		if (this.children.size() < 1) {
			return;
		}
		this.scrollOffset = scrollOffset;
		this.focusIndex = focusIndex;
		if (this.focusIndex >= this.children.size()) {
			this.focusIndex = (this.children.size() - 1);
			if (this.scrollOffset > 0)
				this.scrollOffset -= 1;
		} else {
			int i = this.children.size() - this.scrollOffset;
			if (i < this.visibleCount) {
				this.scrollOffset -= this.visibleCount - i;
				if (this.scrollOffset < 0)
					this.scrollOffset = 0;
				if (this.focusIndex >= this.children.size()) {
					this.focusIndex = (this.children.size() - 1);
				}
			}
		}
		if (this.activeChild != null)
			this.activeChild.setSelected(false);
		relayout();
		if (this.activeChild != null)
			this.activeChild.setSelected(true);
	}

	public byte getStyle() {
		return this.style;
	}

	public void setStyle(byte style) {
		this.style = style;
	}

	public int getFocusIndex() {
		return this.focusIndex;
	}

	public int getScrollOffset() {
		return this.scrollOffset;
	}

	public boolean isOn() {
		return this.animating;
	}

	/**
	 * Snaps currentScroll to targetScroll, whatever the argument.
	 */
	public void setOn(boolean on) {
		this.currentScroll = this.targetScroll;
	}

	/**
	 * One animation step: speed grows by scrollAcceleration up to 24, and once the gap is below
	 * the speed it lands on the target and speed resets to 1. With current 0 and target -30,
	 * speeds 4, 7 and 10 reach -21, then the gap of 9 is below 13, so it snaps to -30.
	 */
	public void reset() {
		this.scrollSpeed += scrollAcceleration;
		if (this.scrollSpeed > 24) {
			this.scrollSpeed = 24;
		}
		if (Math.abs(this.targetScroll - this.currentScroll) < this.scrollSpeed) {
			this.currentScroll = this.targetScroll;
			this.animating = false;
			this.scrollSpeed = 1;
			if (this.targetScroll > 0) {
				this.currentScroll = 0;
				this.targetScroll = 0;
			}
		} else if (this.currentScroll < this.targetScroll)
			this.currentScroll += this.scrollSpeed;
		else if (this.currentScroll > this.targetScroll) {
			this.currentScroll -= this.scrollSpeed;
		}
		// A positive target reached by stepping is cleared to zero with speed 34, so the next
		// call, capped at 24, heads back toward zero at full speed.
		if ((this.currentScroll == this.targetScroll) && (this.currentScroll > 0)) {
			this.targetScroll = 0;
			this.scrollSpeed = 34;
		}
	}

	/**
	 * Stacks every child from this.top at the full list width, giving the focused child the
	 * selected background and every other child the unselected one.
	 */
	public void layoutItems() {
		if (this.children.size() < 1)
			return;
		if (this.focusIndex > this.children.size() - 1)
			this.focusIndex = (this.children.size() - 1);
		this.activeChild = (Component) this.children
				.elementAt(this.focusIndex);

		int y = this.top;
		for (int i = 0; i < this.children.size(); i++) {
			Component child = (Component) this.children
					.elementAt(i);
			{
				child.setLeft(this.left);
				child.setTop(y);
				child.setWidth(this.width);
				if (i == this.focusIndex) {
					child.setBackground(this.selectedImage);
					child.setSelected(true);
				} else {
					child.setBackground(this.unselectedImage);
					child.setSelected(false);
				}
				child.setHeight(child.getHeight());
				y += child.getHeight();
				y += 3;
				}
 
		}
		// The trailing gap is left out of the total. For example, two 20-pixel items starting at
		// top 10 end with y at 56, so the total is 56 - 3 - 10 = 43.
		this.totalItemsHeight = (y - 3 - this.top);
		// keep the focused item inside the visible area
		while (this.targetScroll + this.activeChild.getTop()
				+ this.activeChild.getHeight() > this.top + this.height) {
			// Shifts up one focused-item height at a time until its bottom fits, so the last step
			// can overshoot by less than one item; currentScroll follows at once, so the jump is
			// not animated.
			this.targetScroll -= this.activeChild.getHeight();
			this.currentScroll = this.targetScroll;
		}
		while (this.targetScroll + this.activeChild.getTop() < this.top) {
			// The downward correction is capped at zero, so the list is never pushed below its
			// natural position.
			this.targetScroll += this.activeChild.getHeight();
			if (this.targetScroll > 0)
				this.targetScroll = 0;
			this.currentScroll = this.targetScroll;
		}
		if (this.targetScroll > 0) {
			this.currentScroll = 0;
			this.targetScroll = 0;
		}
	}
}
