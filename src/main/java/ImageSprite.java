/*
 * Holds an image with a position that starts off-screen at -99,-99, and draws it centered on that
 * point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite
{
	public ImageSprite(LoadingSpinner fragment) {
		spinner = fragment;
		x = -99;
		y = -99;
		z = 5;
	}

	public void paint(Graphics g) {
		g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

    Image img;

    int x, y, z;

    private final LoadingSpinner spinner;
}
