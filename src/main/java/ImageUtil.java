import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 图片工具: nearest-neighbour resizing, scaling by a fraction and splitting an animation strip into
 * frames, with the MIDP 2.0 Image API only.
 */
public class ImageUtil {

	/**
	 * A null source gives null; a size of 0 or less, or the source's own size, gives the source
	 * itself. Otherwise a new image of width x height with the source's pixels (alpha kept).
	 */
	public static Image resize(Image source, int width, int height) {
		if (source == null)
			return null;
		int srcWidth = source.getWidth();
		int srcHeight = source.getHeight();
		if (width <= 0 || height <= 0)
			return source;
		if (width == srcWidth && height == srcHeight)
			return source;
		int[] srcPixels = new int[srcWidth * srcHeight];
		source.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int srcRow = (y * srcHeight / height) * srcWidth;
			int row = y * width;
			for (int x = 0; x < width; x++) {
				pixels[row + x] = srcPixels[srcRow + x * srcWidth / width];
			}
		}
		srcPixels = null;
		return Image.createRGBImage(pixels, width, height, true);
	}

	/**
	 * 按比例缩放: the source scaled to numerator/denominator of its size, e.g. (2, 3) of a 60x30
	 * image gives 40x20. Null gives null.
	 */
	public static Image crop(Image source, int numerator, int denominator) {
		if (source == null || denominator == 0)
			return source;
		return resize(source, source.getWidth() * numerator / denominator,
				source.getHeight() * numerator / denominator);
	}

	/**
	 * 切分动画帧: square frames side by side along a horizontal strip, width / height of them
	 * (a 96x24 strip gives four 24x24 frames). A strip less than two frames wide gives {strip};
	 * null gives an empty array.
	 */
	public static Image[] splitFrames(Image strip) {
		if (strip == null)
			return new Image[0];
		int h = strip.getHeight();
		int n = 0;
		if (h > 0)
			n = strip.getWidth() / h;
		if (n < 2)
			return new Image[] { strip };
		Image[] frames = new Image[n];
		for (int i = 0; i < n; i++) {
			frames[i] = Image.createImage(strip, i * h, 0, h, h, Sprite.TRANS_NONE);
		}
		return frames;
	}
}
