import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 主画布: the one full-screen Canvas of the program. It paints the previous screen, the current
 * screen and an overlay, queues the translated keys and hands them to the current screen and its
 * listener on its own thread.
 */
public class DisplayCanvas extends Canvas implements Runnable {

	/** queued int[]{phase, code}; phase 0 press, 1 release or repeat */
	public static Vector pendingEvents = new Vector();
	/** painted under the current screen */
	public static Component previousScreen;
	/** the running player, or null */
	public static Object activePlayer;

	private static DisplayCanvas instance;
	private static Component current;
	private static Component overlay;
	/** Vector of int[]{x, y, w, h}; null means the whole canvas */
	private static Vector dirty;
	private static int background = 0x000000;

	public DisplayCanvas() {
		super();
		instance = this;
		setFullScreenMode(true);
		new Thread(this).start();
	}

	public static void logDebug(String message) {
		System.out.println(message);
	}

	/**
	 * The same screen pushed twice does not become its own previous screen.
	 */
	public static void pushScreen(Component screen) {
		if (screen != current) {
			previousScreen = current;
			current = screen;
		}
		flushDirtyRegions();
	}

	public static Component getCurrentScreen() {
		return current;
	}

	/**
	 * A sliding-out panel stays on top through the overlay; null clears it.
	 */
	public static void setOverlay(Component overlay) {
		DisplayCanvas.overlay = overlay;
	}

	public static void setDirtyRegions(Vector regions) {
		dirty = regions;
	}

	/**
	 * 立即重画: nothing before the canvas exists.
	 */
	public static void flushDirtyRegions() {
		DisplayCanvas canvas = instance;
		if (canvas == null)
			return;
		canvas.repaintRegions();
		canvas.serviceRepaints();
	}

	public static void fillBackground(int color) {
		background = color;
		dirty = null;
		flushDirtyRegions();
	}

	public void refresh() {
		repaint();
		serviceRepaints();
	}

	private void repaintRegions() {
		Vector regions = dirty;
		if (regions == null) {
			repaint();
			return;
		}
		for (int i = 0; i < regions.size(); i++) {
			int[] r = (int[]) regions.elementAt(i);
			if (r != null)
				repaint(r[0], r[1], r[2], r[3]);
		}
	}

	/**
	 * Once per dirty region (once in all when there are none): fill with the background, then the
	 * previous screen, the current screen and the overlay, each with the clip reset to the region.
	 */
	protected void paint(Graphics g) {
		Vector regions = dirty;
		if (regions == null) {
			paintRegion(g, 0, 0, getWidth(), getHeight());
			return;
		}
		for (int i = 0; i < regions.size(); i++) {
			int[] r = (int[]) regions.elementAt(i);
			if (r != null)
				paintRegion(g, r[0], r[1], r[2], r[3]);
		}
	}

	private void paintRegion(Graphics g, int x, int y, int w, int h) {
		Component p = previousScreen;
		Component c = current;
		Component o = overlay;
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(x, y, w, h);
		g.setColor(background);
		g.fillRect(x, y, w, h);
		if (p != null && p != c)
			paintComponent(g, p, x, y, w, h);
		if (c != null)
			paintComponent(g, c, x, y, w, h);
		if (o != null && o != c)
			paintComponent(g, o, x, y, w, h);
	}

	private void paintComponent(Graphics g, Component c, int x, int y, int w,
			int h) {
		// 有些组件自己设置剪裁区或平移, 每次都复位
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(x, y, w, h);
		try {
			c.paint(g);
		} catch (Throwable t) {
			logDebug("paint err:" + t);
			t.printStackTrace();
		}
	}

	/**
	 * Soft keys stay raw (some phones give them game actions); arrows and select become the game
	 * actions 1, 6, 2, 5 and 8; everything else stays raw.
	 */
	int translate(int keyCode) {
		if (keyCode == -6 || keyCode == -7)
			return keyCode;
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		if (action == UP || action == DOWN || action == LEFT || action == RIGHT
				|| action == FIRE)
			return action;
		return keyCode;
	}

	/** keys pressed on this canvas and not yet released */
	private static Vector heldKeys = new Vector();

	protected void keyPressed(int keyCode) {
		heldKeys.addElement(new Integer(keyCode));
		pendingEvents.addElement(new int[] { 0, translate(keyCode) });
	}

	/**
	 * A release whose press went to another Displayable is dropped: a TextBox soft key fires its
	 * command on the press, and its release would then act on the screen shown again.
	 */
	protected void keyReleased(int keyCode) {
		if (!heldKeys.removeElement(new Integer(keyCode)))
			return;
		pendingEvents.addElement(new int[] { 1, translate(keyCode) });
	}

	protected void keyRepeated(int keyCode) {
		pendingEvents.addElement(new int[] { 1, translate(keyCode) });
	}

	private static int[] nextEvent() {
		synchronized (pendingEvents) {
			if (pendingEvents.size() <= 0)
				return null;
			int[] ev = (int[]) pendingEvents.elementAt(0);
			pendingEvents.removeElementAt(0);
			return ev;
		}
	}

	/**
	 * 事件循环: a press goes to dispatchPress and onKeyPressed, a release or repeat to handleKey
	 * and onKeyReleased; then the screen is repainted, because marquees, lists and slides advance
	 * per paint.
	 */
	public void run() {
		while (true) {
			int[] ev;
			while ((ev = nextEvent()) != null) {
				Component s = current;
				if (s == null)
					continue;
				try {
					StateListener l = s.getListener();
					if (ev[0] == 0) {
						UiEvent e = s.dispatchPress(ev[1]);
						if (l != null && e != null)
							l.onKeyPressed(e);
					} else {
						UiEvent e = s.handleKey(ev[1]);
						if (l != null && e != null)
							l.onKeyReleased(e);
					}
				} catch (Throwable t) {
					logDebug("key err:" + t);
					t.printStackTrace();
				}
			}
			repaintRegions();
			try {
				Thread.sleep(TaskScheduler.idleDelay);
			} catch (InterruptedException e) {
			}
		}
	}
}
