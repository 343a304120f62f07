/*
 * Lays out child components as a wrap-around carousel centred on the selected child, in either a
 * vertical column or a horizontal row, and moves the selection with the arrow keys. Each layout
 * pass centres the selected child in this component's box. It then walks up to half the child
 * count forward and backward around the list, stacking neighbours on each side with fixed gaps and
 * passing each its distance from the selection through onSelect. The key handlers deselect the
 * active child, change selectedIndex with wrap-around, run a direction-specific layout, hand every
 * child to TaskScheduler, reselect and return a UiEvent for the key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CarouselMenu extends Component
{
	/**
	 * Index in children of the centred child; the key handlers keep it in 0..size-1 by wrapping at
	 * both ends.
	 */
	public int selectedIndex = 0;
	private byte orientation = CarouselMenu.LEFT_RIGHT;
	public static byte LEFT_RIGHT = 0;
	public static byte UP_DOWN = 1;

	public CarouselMenu()
	{
		this.kind = 12;
	}

	/**method:setOrientation
	 *@param orientation
	 */
	public void setOrientation(byte orientation)
	{
		this.orientation = orientation;
	}

	/**method:getOrientation
	 */
	public byte getOrientation()
	{
		return orientation;
	}

	/**方法名:方向
	 */
	public void setOrientationByName(String orientation)
	{
		// Only the suffix is checked: a name ending in UD picks vertical and one ending in LR
		// picks horizontal, while null or any other name keeps the current orientation.
		if(orientation != null) {
			if(orientation.endsWith("UD")) {
				this.setOrientation(CarouselMenu.UP_DOWN);
			} else if(orientation.endsWith("LR")) {
				this.setOrientation(CarouselMenu.LEFT_RIGHT);
			}
		}
	}

	/**
	 * Null is ignored. The first child added becomes the active, selected one, and later children
	 * are not marked selected. Every add re-runs layoutItems, so the positions always include the
	 * new child.
	 */
	public void addChild(final Component comp)
	{
		if(comp == null) {
			return ;
		}
		if(this.children.size() == 0) {
			this.selectedIndex = 0;
			activeChild = comp ;
			comp.setSelected(true);
		}
		this.children.addElement(comp);
		this.layoutItems();
	}

	/**方法:布局
	 */
	public void layoutItems()
	{
		// Any orientation value other than UP_DOWN falls back to the horizontal layout.
		if(this.orientation == this.UP_DOWN) {
			this.layoutVertical();
		} else {
			this.layoutHorizontal();
		}
	}

	/**
	 * selectedIndex must lie within children, because elementAt is called with no range check and
	 * Vector throws otherwise.
	 */
	public void layoutVertical()
	{
		if(children.size() < 1) {
			return  ;
		}
		this.activeChild = (Component)this.children.elementAt(this.selectedIndex);
		// onSelect receives the distance from the selection: 0 for the active child, and i for the
		// i-th neighbour on either side.
		this.activeChild.onSelect(0);
		// Centres the active child in this component's box. Height is taken from getHeight on
		// both sides.
		int left = this.left+(this.getWidth() - this.activeChild.getWidth())/2;
		int top = this.top+(this.getHeight() - this.activeChild.getHeight())/2;
		this.activeChild.setLeft(left);
		this.activeChild.setTop(top);
		this.activeChild.setMarginLeft(left);
		this.activeChild.setMarginTop(top);
		// The first following child starts 22 pixels below the active one, and each later one 11
		// pixels below the one before; an active top of 100 and height of 40 put the first at 162.
		int offsetY = top+this.activeChild.getHeight();
		offsetY+= 11;
		offsetY+= 11 ;
		Component comp = null ;
		// The forward walk runs size/2 times: with 5 children and selection 0 it places children 1
		// and 2 below, and the backward walk places 4 and 3 above.
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = (this.selectedIndex+i)%this.children.size();
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.onSelect(i);
				comp.setTop(offsetY);
				comp.setLeft(this.left+ ((this.width-comp.getWidth())>>1));
				comp.setMarginLeft(comp.getLeft());
				comp.setMarginTop(comp.getTop());
				offsetY+=comp.getHeight();
				offsetY+=11;
			}
		}
		// The backward walk starts 11 above the active top and subtracts each height plus another
		// 11, so the gap above is also 22. With active top 100, a 30-pixel neighbour gets top 48.
		int comp_y = this.activeChild.getTop();
		offsetY= comp_y;
		offsetY-=11 ;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			// i never exceeds size/2, so one wrap by adding size keeps the index in range. With an
			// even count, the child opposite the selection is reached by both walks, and the
			// position set here is the one kept.
			int index = this.selectedIndex - i;
			if(index<0) {
				index = this.children.size()+index ;
			}
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.onSelect(i);
				offsetY-=comp.getHeight();
				offsetY-=11 ;
				comp.setTop(offsetY);
				comp.setLeft(this.left+ ((this.width-comp.getWidth())>>1));
				comp.setMarginLeft(comp.getLeft());
				comp.setMarginTop(comp.getTop());
			}
		}
	}

	/**
	 * Same scheme as layoutVertical but along the x axis with 7-pixel steps, so the first
	 * neighbour on each side sits 14 pixels from the active child.
	 */
	public void layoutHorizontal()
	{
		if(children.size() < 1) {
			return  ;
		}
		this.activeChild = (Component)this.children.elementAt(this.selectedIndex);
		this.activeChild.onSelect(0);
		int left = this.left+(this.getWidth() - this.activeChild.getWidth())/2;
		int top = this.top+(this.getHeight() - this.activeChild.getHeight())/2;
		this.activeChild.setLeft(left);
		this.activeChild.setTop(top);
		this.activeChild.setMarginLeft(left);
		this.activeChild.setMarginTop(top);
		int offsetX = left+this.activeChild.getWidth();
		offsetX+=7 ;
		offsetX+=7 ;
		Component comp = null ;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = (this.selectedIndex+i)%this.children.size();
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.setLeft(offsetX);
				comp.onSelect(i);
				// Each neighbour is centred vertically and raised i pixels, so children farther
				// from the selection sit slightly higher.
				comp.setTop(this.top+ ((this.height-comp.getHeight())>>1) - (i));
				comp.setMarginLeft(comp.getLeft());
				comp.setMarginTop(comp.getTop());
				offsetX+=comp.getWidth();
				offsetX+=7;
			}
		}
		int comp_x = this.activeChild.getLeft();
		offsetX= comp_x;
		offsetX-=7;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = this.selectedIndex - i;
			if(index<0) {
				index = this.children.size()+index ;
			}
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.onSelect(i);
				offsetX-=comp.getWidth();
				offsetX-=7;
				comp.setLeft(offsetX);
				comp.setTop(this.top+ (this.height-comp.getHeight()>>1)-i);
				comp.setMarginLeft(comp.getLeft());
				comp.setMarginTop(comp.getTop());
			}
		}
	}

	/**
	 * paint this component to the graphics context
	 */
	public void paint(final Graphics g)
	{
		// fillColor fills the box only when alpha is -1 and drawBorder is set; drawAligned with
		// the background runs in every case.
		if(this.alpha == -1 && this.drawBorder) {
			g.setColor(fillColor);
			g.fillRect(left, top, width, height);

		}
		super.drawAligned(g,background,left,top);
		g.setFont(font);
		this.paintItems(g);
	}

	public void paintItems(final Graphics g)
	{
		// The highlight runs from 7 left of the active child's margin left to 7 past its width,
		// spans all but one pixel at the top and bottom of the box, and has corner arcs half the
		// child's width. Because it is drawn before the children, they paint over it.
		if(this.activeChild != null && this.drawBorder) {
			g.setColor(fillColor);
			g.fillRoundRect(activeChild.getMarginLeft()-7,top+1 , activeChild.getWidth()+7+7,  height-2, activeChild.getWidth()>>1, activeChild.getWidth()>>1);
		}
		// Children paint in list order, so where they meet, later ones cover earlier ones.
		for(int i = 0;i< this.children.size();i++) {
			Component comp = (Component)this.children.elementAt(i);
			comp.paint(g);
		}
	}

	/**
	 * Builds a "keyPressed" event for the active child.
	 */
	public UiEvent dispatchPress(int keyCode)
	{
		// Only builds the event; the selection and layout stay unchanged.
		UiEvent evt = new UiEvent() ;
		evt.setView(this);
		evt.setDesc("keyPressed");
		evt.setKeyCode(keyCode);
		evt.setSource(activeChild);
		return evt ;
	}

	/**
	 * Hands every child to the task scheduler.
	 */
	public void recycleItems()
	{
		// The key handlers call this after every selection move, and it covers all children rather
		// than only the moved ones.
		for(int i = 0;i< this.children.size();i++) {
			TaskScheduler.schedule((Component)this.children.elementAt(i));
		}
	}

	/**
	 * Used for the UP key. Left and top come out as in layoutVertical, but each margin top is set
	 * above the child: for the active child it is top minus height minus 11 (49 for top 100 and
	 * height 40). Following children sit one height and gap above, and preceding ones one height
	 * plus 11*i above.
	 */
	public void layoutVerticalUp()
	{
		if(children.size() < 1) {
			return  ;
		}
		this.activeChild = (Component)this.children.elementAt(this.selectedIndex);
		this.activeChild.onSelect(0);
		int left = this.left+(this.getWidth() - this.activeChild.getWidth())/2;
		int top = this.top+(this.getHeight() - this.activeChild.getHeight())/2;
		this.activeChild.setLeft(left);
		this.activeChild.setTop(top);
		this.activeChild.setMarginLeft(left);
		this.activeChild.setMarginTop(top-this.activeChild.getHeight()-11);
		int offsetY = top+this.activeChild.getHeight();
		offsetY+= 11;
		offsetY+= 11 ;
		Component comp = null ;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = (this.selectedIndex+i)%this.children.size();
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.onSelect(i);
				comp.setTop(offsetY);
				comp.setLeft(this.left+ ((this.width-comp.getWidth())>>1));
				comp.setMarginLeft(comp.getLeft());
				comp.setMarginTop(offsetY-comp.getHeight()-11);
				offsetY+=comp.getHeight();
				offsetY+=11 ;
			}
		}
		int comp_y = this.activeChild.getTop();
		offsetY= comp_y;
		offsetY-=11 ;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = this.selectedIndex - i;
			if(index<0) {
				index = this.children.size()+index ;
			}
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.onSelect(i);
				offsetY-=comp.getHeight();
				offsetY-=11 ;
				comp.setTop(offsetY);
				comp.setLeft(this.left+ ((this.width-comp.getWidth())>>1));
				comp.setMarginTop(offsetY-comp.getHeight()-11*i);
				comp.setMarginLeft(comp.getLeft());
			}
		}
	}

	/**
	 * Used for the DOWN key. Positions match layoutVertical, and margins go below: the active
	 * child's margin top is top plus height minus 11 (129 for top 100 and height 40). Following
	 * children get their top plus height plus 11, and preceding ones their top plus height plus
	 * 11*i.
	 */
	public void layoutVerticalDown()
	{
		if(children.size() < 1) {
			return  ;
		}
		this.activeChild = (Component)this.children.elementAt(this.selectedIndex);
		this.activeChild.onSelect(0);
		int left = this.left+(this.getWidth() - this.activeChild.getWidth())/2;
		int top = this.top+(this.getHeight() - this.activeChild.getHeight())/2;
		this.activeChild.setLeft(left);
		this.activeChild.setTop(top);
		this.activeChild.setMarginLeft(this.activeChild.getLeft());
		this.activeChild.setMarginTop(top+this.activeChild.getHeight()-11);
		int offsetY = top+this.activeChild.getHeight();
		offsetY+= 11;
		offsetY+= 11 ;
		Component comp = null ;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = (this.selectedIndex+i)%this.children.size();
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.onSelect(i);
				comp.setTop(offsetY);
				comp.setLeft(this.left+ ((this.width-comp.getWidth())>>1));
				comp.setMarginLeft(comp.getLeft());
				comp.setMarginTop(offsetY+comp.getHeight()+11);
				offsetY+=comp.getHeight();
				offsetY+=11 ;
			}
		}
		int comp_y = this.activeChild.getTop();
		offsetY= comp_y;
		offsetY-=11 ;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = this.selectedIndex - i;
			if(index<0) {
				index = this.children.size()+index ;
			}
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.onSelect(i);
				offsetY-=comp.getHeight();
				offsetY-=11 ;
				comp.setTop(offsetY);
				comp.setLeft(this.left+ ((this.width-comp.getWidth())>>1));
				comp.setMarginLeft(comp.getLeft());
				comp.setMarginTop(offsetY+comp.getHeight()+11*i);
			}
		}
	}

	/**
	 * Used for the LEFT key. Positions match layoutHorizontal, and margin left is shifted left:
	 * left minus width plus 7 for the active child, left minus width minus 7 for following
	 * children, and left minus width minus 7*i for preceding ones.
	 */
	public void layoutHorizontalLeft()
	{
		if(children.size() < 1) {
			return  ;
		}
		this.activeChild = (Component)this.children.elementAt(this.selectedIndex);
		this.activeChild.onSelect(0);
		int left = this.left+(this.getWidth() - this.activeChild.getWidth())/2;
		int top = this.top+(this.getHeight() - this.activeChild.getHeight())/2;
		this.activeChild.setLeft(left);
		this.activeChild.setTop(top);
		this.activeChild.setMarginTop(this.activeChild.getTop());
		this.activeChild.setMarginLeft(left-this.activeChild.getWidth()+7);
		int offsetX = left+this.activeChild.getWidth();
		offsetX+=7 ;
		offsetX+=7 ;
		Component comp = null ;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = (this.selectedIndex+i)%this.children.size();
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.setLeft(offsetX);
				comp.onSelect(i);
				comp.setTop(this.top+ ((this.height-comp.getHeight())>>1) - (i));
				comp.setMarginTop(comp.getTop());
				comp.setMarginLeft(offsetX-comp.getWidth()-7);
				offsetX+=comp.getWidth();
				offsetX+=7;
			}
		}
		int comp_x = this.activeChild.getLeft();
		offsetX= comp_x;
		offsetX-=7;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = this.selectedIndex - i;
			if(index<0) {
				index = this.children.size()+index ;
			}
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.onSelect(i);
				offsetX-=comp.getWidth();
				offsetX-=7;
				comp.setLeft(offsetX);
				comp.setTop(this.top+ (this.height-comp.getHeight()>>1)-i);
				comp.setMarginTop(comp.getTop());
				comp.setMarginLeft(offsetX-comp.getWidth()-7*i);
			}
		}
	}

	/**
	 * Used for the RIGHT key; this mirrors layoutHorizontalLeft with margins to the right. They
	 * are left plus width minus 7 for the active child, plus width plus 7 for following children,
	 * and plus width plus 7*i for preceding ones.
	 */
	public void layoutHorizontalRight()
	{
		if(children.size() < 1) {
			return  ;
		}
		this.activeChild = (Component)this.children.elementAt(this.selectedIndex);
		this.activeChild.onSelect(0);
		int left = this.left+(this.getWidth() - this.activeChild.getWidth())/2;
		int top = this.top+(this.getHeight() - this.activeChild.getHeight())/2;
		this.activeChild.setLeft(left);
		this.activeChild.setTop(top);
		this.activeChild.setMarginTop(this.activeChild.getTop());
		this.activeChild.setMarginLeft(left+this.activeChild.getWidth()-7);
		int offsetX = left+this.activeChild.getWidth();
		offsetX+=7 ;
		offsetX+=7 ;
		Component comp = null ;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = (this.selectedIndex+i)%this.children.size();
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.setLeft(offsetX);
				comp.onSelect(i);
				comp.setTop(this.top+ ((this.height-comp.getHeight())>>1) - (i));
				comp.setMarginTop(comp.getTop());
				comp.setMarginLeft(offsetX+comp.getWidth()+7);
				offsetX+=comp.getWidth();
				offsetX+=7;
			}
		}
		int comp_x = this.activeChild.getLeft();
		offsetX= comp_x;
		offsetX-=7;
		for(int i = 1;i<(this.children.size()/2)+1;i++) {
			int index = this.selectedIndex - i;
			if(index<0) {
				index = this.children.size()+index ;
			}
			comp = (Component)this.children.elementAt(index);
			if(comp != null) {
				comp.onSelect(i);
				offsetX-=comp.getWidth();
				offsetX-=7;
				comp.setLeft(offsetX);
				comp.setTop(this.top+ (this.height-comp.getHeight()>>1)-i);
				comp.setMarginTop(comp.getTop());
				comp.setMarginLeft(offsetX+comp.getWidth()+7*i);
			}
		}
	}

	public UiEvent handleKey(final int key)
	{
		if(this.orientation == this.UP_DOWN) {
			return this.handleVerticalKey(key);
		} else {
			return this.handleHorizontalKey(key);
		}
	}

	// keys 2/5 move the selection, 1/6 go to the active child, 8 is answered by the active child
	public UiEvent handleHorizontalKey(final int key)
	{
		// activeChild is used before any check, so at least one child must have been added. It is
		// deselected first because the layout call may replace activeChild with another child.
		activeChild.setSelected(false);
		if(key == Canvas.LEFT) {
			// Wraps below zero: with 3 children, selection 0 becomes 2.
			this.selectedIndex--;
			if(this.selectedIndex<0) {
				this.selectedIndex = this.children.size()-1 ;
			}
			this.layoutHorizontalLeft();
			this.recycleItems();
		} else if(key == Canvas.RIGHT) {
			this.selectedIndex++;
			// The modulo wraps past the end: with 3 children, selection 2 becomes 0.
			this.selectedIndex%=this.children.size();
			this.layoutHorizontalRight();
			this.recycleItems();
		} else if(key == Canvas.DOWN) {
			// The child's return value is dropped; the caller gets the up|down event built below.
			this.activeChild.handleKey(key);
		} else if(key == Canvas.UP) {
			this.activeChild.handleKey(key);
		}
		this.activeChild.setSelected(true);
		// key is compared with the Canvas game-action constants, so callers pass a game action,
		// not a raw key code. FIRE returns whatever the active child produces, and any other
		// unlisted key returns null.
		if(key == Canvas.FIRE) {
			return this.activeChild.handleKey(key);
		} else if(key == Canvas.LEFT || key == Canvas.RIGHT) {
			UiEvent evt = new UiEvent();
			evt.setView(this);
			evt.setDesc("left|right");
			evt.setKeyCode(key);
			evt.setSource(this.activeChild);
			return evt ;
		} else if(key == Canvas.UP || key == Canvas.DOWN) {
			UiEvent evt = new UiEvent();
			evt.setView(this);
			evt.setDesc("up|down");
			evt.setKeyCode(key);
			evt.setSource(this.activeChild);
			return evt ;
		}
		return null ;
	}

	// keys 1/6 move the selection, 2/5 go to the active child, 8 is answered by the active child
	public UiEvent handleVerticalKey(final int key)
	{
		// Mirrors handleHorizontalKey with the axes swapped; the same one-child precondition
		// applies.
		activeChild.setSelected(false);
		if(key == Canvas.UP) {
			this.selectedIndex--;
			if(this.selectedIndex<0) {
				this.selectedIndex = this.children.size()-1 ;
			}
			this.layoutVerticalUp();
			this.recycleItems();
		} else if(key == Canvas.DOWN) {
			this.selectedIndex++;
			this.selectedIndex%=this.children.size();
			this.layoutVerticalDown();
			this.recycleItems();
		} else if(key == Canvas.LEFT) {
			this.activeChild.handleKey(key);
		} else if(key == Canvas.RIGHT) {
			this.activeChild.handleKey(key);
		}
		this.activeChild.setSelected(true);
		if(key == Canvas.FIRE) {
			return this.activeChild.handleKey(key);
		} else if(key == Canvas.LEFT || key == Canvas.RIGHT) {
			UiEvent evt = new UiEvent();
			evt.setView(this);
			evt.setDesc("left|right");
			evt.setKeyCode(key);
			evt.setSource(this.activeChild);
			return evt ;
		} else if(key == Canvas.UP || key == Canvas.DOWN) {
			UiEvent evt = new UiEvent();
			evt.setView(this);
			evt.setDesc("up|down");
			evt.setKeyCode(key);
			evt.setSource(this.activeChild);
			return evt ;
		}
		return null ;
	}
}
