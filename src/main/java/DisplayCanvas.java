import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 主画布：显示当前屏幕的 Canvas。logDebug 输出调试信息。
 */
public class DisplayCanvas extends Canvas {

	public static void logDebug(String message) {
		System.out.println(message);
	}

	protected void paint(Graphics g) {
	}
}
