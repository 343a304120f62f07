/*
 * Tab strip component that owns a list of child components, each paired with a label, and shows
 * the selected child's content under the strip. Keys move the selection, scroll a window of
 * visible tabs given by firstVisible and visibleCount, and forward UP, DOWN and FIRE to the
 * selected child; every key yields a UiEvent. Painting uses a single-row strip or a multi-row grid
 * depending on rows. A slide transition moves the drawn position (marginLeft, marginTop) toward
 * the real one through reset(), while setOn ends the transition by setting visibility. The
 * decoration images are static and shared by all instances.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TabBar extends Component {

    /**
     * Loaded from UiConstants.imageCache on first construction and reused by later instances.
     */
    private static Image selectedImage;
    private static Image tabNoneImage;
    private static Image arrowLeftImage;
    private static Image arrowRightImage;

    /**
     * Overwritten by loadImages with the selected-tab image size.
     */
    public int tabWidth = 58;
    public int tabHeight = 22;
    /**
     * Parallel to tabLabels: index i in both refers to the same tab, and addTab and clearTabs keep
     * their lengths equal.
     */
    private Vector tabs = new Vector();
    private Vector tabLabels = new Vector();
    private int firstVisible = 0;
    private int selectedIndex = 0;
    /**
     * How many tabs fit in one row; recomputed by updateSelection.
     */
    private int visibleCount = 1;
    private int rows = 1;
    private Component selectedTab;
    /**
     * 0 idle, 1 showing, 2 hiding; any non-zero value makes paint draw at marginLeft and
     * marginTop.
     */
    public int transitionState = 0;
    private boolean showTabBackground = true;

    public TabBar() {
        super();
        kind = 13;
        loadImages();
    }

    /**
     * The cache must hold the selected-tab image, since its width and height are read without a
     * null check.
     */
    public void loadImages() {
        if (selectedImage == null)
            selectedImage = (Image) UiConstants.imageCache.get("tab_slct");
        if (tabNoneImage == null)
            tabNoneImage = (Image) UiConstants.imageCache.get("tab_none");
        if (arrowLeftImage == null)
            arrowLeftImage = (Image) UiConstants.imageCache.get("arrow_l");
        if (arrowRightImage == null)
            arrowRightImage = (Image) UiConstants.imageCache.get("arrow_r");
        tabWidth = selectedImage.getWidth();
        tabHeight = selectedImage.getHeight();
    }

    public void setLeft(int l) {
        left = l;
    }

    public void setTop(int t) {
        top = t;
    }

    /**
     * The child gets the bar's width and sits under the strip, using left, top, width and height
     * as they are now, so set those before adding tabs. The first tab becomes selected; later tabs
     * only recompute visibleCount.
     */
    public void addTab(String text, Component tab) {
        tab.setLeft(left);
        tab.setTop(top + tabHeight);
        tab.setWidth(width);
        tab.setHeight(height - tabHeight);
        tabs.addElement(tab);
        tabLabels.addElement(text);
        if (tabs.size() == 1) {
            selectedTab = tab;
            selectedIndex = 0;
        } else
            updateSelection();
    }

    public void updateSelection() {
        // E.g. width 240, two 10-px arrows and tabWidth 58 give (240-10-10-2)/60 = 3 tabs, with 2
        // px between tabs.
        visibleCount = (width - arrowLeftImage.getWidth() - arrowRightImage.getWidth() - 2) / (tabWidth + 2);
        if (selectedIndex < tabs.size())
            selectedTab = (Component) tabs.elementAt(selectedIndex);
    }

    /**
     * selectedTab and selectedIndex keep their values until the next addTab.
     */
    public void clearTabs() {
        tabs.removeAllElements();
        tabLabels.removeAllElements();
    }

    public Component getActiveChild() {
        return selectedTab;
    }

    /**
     * Starts the hide transition; setOn later finishes it by making the bar invisible.
     */
    public void onExit() {
        transitionState = 2;
        DisplayCanvas.setOverlay(this);
    }

    public boolean isOn() {
        // True while the drawn position still differs from the real one.
        if (marginLeft == left && marginTop == top)
            return false;
        return true;
    }

    public void setOn(boolean f) {
        // Finishes the running transition: hiding leaves the bar invisible and showing makes it
        // visible; with state 0 nothing changes.
        if (transitionState == 2) {
            transitionState = 0;
            visible = false;
        } else if (transitionState == 1) {
            transitionState = 0;
            visible = true;
        }
    }

    /**
     * One animation step of at most 40 px per axis, snapping once within 40. E.g. marginLeft 100
     * toward left 0 goes 60, 20, then 0.
     */
    public void reset() {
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

    public void selectTab(int index) {

        // Out-of-range indexes are ignored, and firstVisible is not adjusted, so the selection can
        // lie outside the visible window.
        if (index < 0 || index > tabs.size() - 1)
            return;
        selectedIndex = index;
        selectedTab = (Component) tabs.elementAt(index);
    }

    public void paintTabs(Graphics g, int target_l, int target_t) {
        int l = target_l;
        int t = target_t;
        g.setClip(left, top, width, height);
        // Tiles the unselected image from target_l until it passes the right edge, clipped to the
        // bar.
        while (l <= left + width) {
            g.drawImage(tabNoneImage, l, t, Graphics.TOP | Graphics.LEFT);
            l += tabNoneImage.getWidth();
        }
        g.setClip(0, 0, 240, 320);
        // Labels start after the left arrow plus a 3-px gap.
        l = target_l + arrowLeftImage.getWidth() + 3;
        g.setColor(textColor);
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
            if (i > tabs.size() - 1)
                break;
            Image bg = tabNoneImage;
            if (i == selectedIndex)
                bg = selectedImage;
            String l_text = (String) tabLabels.elementAt(i);
            // A lone tab draws only its label, with no background, nudged 2 px left.
            if (tabLabels.size() == 1) {
                l -= 2;
                g.drawString(l_text, l,
                             t
                             + (tabHeight
                                - g.getFont().getHeight() >> 1),
                             Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(bg, l, t, Graphics.TOP | Graphics.LEFT);
                // Shift binds looser than minus, so this centres the text: tabWidth 58 and text
                // width 30 give an offset of 14.
                g.drawString(l_text, l
                             + (tabWidth
                                - g.getFont().stringWidth(l_text) >> 1),
                             t
                             + (tabHeight
                                - g.getFont().getHeight() >> 1),
                             Graphics.TOP | Graphics.LEFT);
            }
            l += tabWidth;
            // Keeps looping only while a visible slot remains and the next tab starts inside the
            // bar.
            if (i - firstVisible < visibleCount - 1
                && l <= target_l + width)
                ;
            else
                break;
        }
    }

    /**
     * Grid layout: visibleCount tabs per row, 2-px gaps, at most rows rows, starting at
     * firstVisible. The selected label is white when the bar is selected and black otherwise; with
     * backgrounds off it is underlined instead.
     */
    public void paintRows(Graphics g, int target_l, int target_t) {
        int target_l1 = target_l + arrowLeftImage.getWidth() + 3;
        int l1 = target_l1;
        int t = target_t;
        int column = 0;
        int j = 1;
        g.setColor(textColor);
        for (int i = firstVisible; i < tabs.size(); i++) {
            Image bg = tabNoneImage;
            if (i == selectedIndex)
                bg = selectedImage;
            if (showTabBackground)
                g.drawImage(bg, l1, t, Graphics.TOP | Graphics.LEFT);
            String l_text = (String) tabLabels.elementAt(i);
            if (selectedIndex == i && isSelected())
                g.setColor(0xffffff);
            else
                g.setColor(0);
            g.drawString(l_text, l1
                         + (tabWidth
                            - g.getFont().stringWidth(l_text) >> 1),
                         t
                         + (tabHeight
                            - g.getFont().getHeight() >> 1),
                         Graphics.TOP | Graphics.LEFT);
            if (!showTabBackground && i == selectedIndex && isSelected())
                g.drawLine(l1
                           + (tabWidth
                              - g.getFont().stringWidth(l_text) >> 1),
                           t + tabHeight,
                           l1
                           + (tabWidth
                              - g.getFont().stringWidth(l_text) >> 1)
                           + g.getFont().stringWidth(l_text), t
                           + tabHeight);
            l1 += 2;
            l1 += tabWidth;
            column++;
            // After visibleCount tabs the next one wraps to the row start, one tab height plus 2
            // px lower.
            if (column >= visibleCount) {
                l1 = target_l1;
                t += selectedImage.getHeight() + 2;
                j++;
                column = 0;
            }
            if (j > rows)
                break;
        }
    }

    public void paint(Graphics g) {
        if (!visible)
            return;
        g.setFont(font);
        int target_l = left;
        int target_t = top;
        if (transitionState > 0) {
            target_l = marginLeft;
            target_t = marginTop;
        }
        drawAligned(g, background, target_l, target_t);
        if (rows == 1)
            paintTabs(g, target_l, target_t);
        else
            paintRows(g, target_l, target_t);
        // Shifts the origin so children painted at their own coordinates slide along with the bar;
        // the matching translate below restores it.
        if (transitionState > 0)
            g.translate(target_l - left, target_t - top);
        for (int i = 0; i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (c != null)
                c.paint(g);
        }
        if (selectedTab != null)
            selectedTab.paint(g);
        if (transitionState > 0)
            g.translate(left - target_l, top - target_t);
        // Arrows appear only when there is more than one tab to scroll through.
        if (arrowLeftImage != null && tabLabels.size() > 1)
            g.drawImage(arrowLeftImage, target_l,
                        target_t
                        + (tabHeight
                           - arrowLeftImage.getHeight() >> 1),
                        Graphics.TOP | Graphics.LEFT);
        if (arrowRightImage != null && tabLabels.size() > 1)
            g.drawImage(arrowRightImage, target_l + width
                        - arrowRightImage.getWidth(),
                        target_t
                        + (tabHeight
                           - arrowRightImage.getHeight() >> 1),
                        Graphics.TOP | Graphics.LEFT);
        if (leftCommand != null)
            leftCommand.paint(g);
        if (rightCommand != null)
            rightCommand.paint(g);
    }

    public UiEvent handleKeyHorizontal(int key) {
        UiEvent e;
        if (key == Canvas.LEFT) {
            // Leaving the window's first tab scrolls back one first. E.g. firstVisible 2, selected
            // 2 gives 1 and 1; at index 0 both stay at 0.
            if (selectedIndex == firstVisible)
                firstVisible--;
            if (selectedIndex > 0)
                selectedIndex--;
            if (firstVisible < 0)
                firstVisible = 0;
            updateSelection();
        } else if (key == Canvas.RIGHT) {
            if (selectedIndex < tabs.size() - 1)
                selectedIndex++;
            // E.g. visibleCount 3, firstVisible 0: moving to index 3 scrolls to firstVisible 1.
            if (selectedIndex > firstVisible + visibleCount - 1)
                firstVisible++;
            updateSelection();
        } else if (key == Canvas.DOWN || key == Canvas.UP) {
            // Needs a selected tab, so at least one tab must have been added; a non-null event
            // from the child is returned as is.
            e = selectedTab.handleKey(key);
            if (e != null)
                return e;
        } else if (key == Canvas.FIRE) {
            e = selectedTab.handleKey(key);
            if (e != null)
                return e;
        }

        // Built for LEFT and RIGHT, for other keys, and when the child returns null.
        e = new UiEvent();
        e.setView(this);
        e.setSource(selectedTab);
        e.setKeyCode(key);
        e.setDesc("tab");
        return e;
    }

    public UiEvent handleKeyGrid(int key) {
        UiEvent e;
        if (key == Canvas.LEFT) {
            if (selectedIndex == firstVisible)
                firstVisible--;
            if (selectedIndex > 0)
                selectedIndex--;
            if (firstVisible < 0)
                firstVisible = 0;
            updateSelection();
        } else if (key == Canvas.RIGHT) {
            if (selectedIndex < tabs.size() - 1)
                selectedIndex++;
            // Same as the strip version, except that the window covers visibleCount times rows
            // tabs.
            if (selectedIndex > firstVisible + visibleCount * rows - 1)
                firstVisible++;
            updateSelection();
        } else if (key == Canvas.DOWN || key == Canvas.UP) {
            e = selectedTab.handleKey(key);
            if (e != null)
                return e;
        } else if (key == Canvas.FIRE) {
            e = selectedTab.handleKey(key);
            if (e != null)
                return e;
        }

        e = new UiEvent();
        e.setView(this);
        e.setSource(selectedTab);
        e.setKeyCode(key);
        e.setDesc("tab");
        return e;
    }

    public UiEvent handleKey(int key) {
        // rows starts at 1 and is never changed in this class, so the strip handler is used unless
        // rows is changed elsewhere.
        if (rows < 2)
            return handleKeyHorizontal(key);
        else
            return handleKeyGrid(key);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getFirstVisible() {
        return firstVisible;
    }

    public void setFirstVisible(int firstVisible) {
        // Keeps the window from running past the end: with 5 tabs and visibleCount 3, a request of
        // 4 becomes 2. With fewer tabs than visibleCount the result is negative and is clamped to
        // 0.
        if (firstVisible > tabs.size() - visibleCount)
            firstVisible = tabs.size() - visibleCount;
        if (firstVisible < 0)
            firstVisible = 0;
        this.firstVisible = firstVisible;
    }
}
