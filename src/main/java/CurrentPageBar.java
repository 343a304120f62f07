/*
 * Draws a row of page numbers between a left and a right arrow image for a ListView, and turns
 * LEFT and RIGHT keys into paging events. The owner keeps currentPage and lastPage up to date; the
 * bar only reads them when painting and when deciding whether a key can page.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CurrentPageBar extends Component {

	private int currentPage = 1;
	private int lastPage = 2;

	private Image arrowLeft;
	private Image arrowRight;

	private ListView list;

	private byte mode = 0;

	public CurrentPageBar(ListView list) {
		super();
		this.kind = 11;
		this.list = list;
		this.width = list.getWidth();
		this.height = 16;
		// Mode 1 matches a list that scrolls left-right; in that mode handleKey never produces
		// paging events.
		if (list.mode == ListView.MODE_LR)
			this.mode = 1;
		else
			this.mode = 0;
		setArrows((Image) UiConstants.imageCache
				.get("arrow_l"), (Image) UiConstants.imageCache
				.get("arrow_r"));
	}

	public void setArrows(Image arrowLeft, Image arrowRight) {
		this.arrowLeft = arrowLeft;
		this.arrowRight = arrowRight;

		if (arrowLeft == null || arrowRight == null) {
			;
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getLastPage() {
		return lastPage;
	}

	public void setLastPage(int lastPage) {
		this.lastPage = lastPage;
	}

	// 绘制页面
	public void paint(Graphics g) {
		g.setColor(this.fillColor);
		g.fillRect(this.left, this.top, this.width, this.height);
		g.setFont(this.font);
		if (background != null)
			g.drawImage(background, left, top, Graphics.TOP | Graphics.LEFT);
		if (mode == 1)
			paintPages(g);
		else
			paintPages(g);
	}

	/**
	 * Numbers start 5 px past the left arrow. With left 0 and an arrow 10 px wide, the first
	 * number is drawn at x 15, and each one advances by its string width plus 8 px. The loop stops
	 * once x passes the right arrow's edge minus 8, so only the numbers that fit are drawn, with
	 * the current page in red.
	 */
	public void paintPages(Graphics g) {
		int x = left + arrowLeft.getWidth() + 5;
		int y = top + (height - g.getFont().getHeight() >> 1);
		for (int i = currentPage; i <= lastPage; i++) {

			if (i == currentPage) {
				g.setColor(0xff0000);
			} else {
				g.setColor(textColor);
			}
			String page = "" + i;
			if (x > left + width - arrowRight.getWidth() - 8)
				break;
			g.drawString(page, x, y, Graphics.LEFT | Graphics.TOP);
			x += g.getFont().stringWidth(page);

			x += 8;
		}

		if (arrowLeft != null)
			g.drawImage(arrowLeft, left, top + (height - arrowLeft
					.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		if (arrowRight != null)
			g.drawImage(arrowRight, left + width - arrowRight.getWidth(),
					top + (height - arrowRight.getHeight()) / 2, Graphics.LEFT
							| Graphics.TOP);

	}

	public UiEvent dispatchPress(int keyCode) {
		return null;
	}

	// 按左右键可翻页时返回事件，否则返回 null
	public UiEvent handleKey(int keyCode) {
		if (mode != 1) {
			UiEvent e = new UiEvent();
			e.setView(this);
			e.setKeyCode(keyCode);
			e.setDesc("pageNuber");
			e.setSource(list);

			if (keyCode == Canvas.LEFT && currentPage > 1)
				return e;
			else if (keyCode == Canvas.RIGHT && currentPage < lastPage)
				return e;
		}
		return null;
	}

}
