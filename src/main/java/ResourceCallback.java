import javax.microedition.lcdui.Image;

/**
 * 资源回调: ImageLoader tells its listeners that the image of loader.url has arrived, or that the
 * fetch failed.
 */
public interface ResourceCallback {
	/** image fetched for loader.url */
	void onImageReady(ImageLoader loader, Image image);

	/** fetch failed: ImageLoader calls (url, "") */
	void onValueChanged(String key, String value);
}
