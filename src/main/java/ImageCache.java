/*
 * Caches loaded images by URL in a static table. It tracks the entry count and the summed pixel
 * area, and evicts entries once either one grows past its limit.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class ImageCache
{
	public static Hashtable images = new Hashtable();
	public static int count = 0;
	public static int totalArea = 0;

	public static void putImage(String url, ImageLoader imageItem)
	{
		if(hasImage(url)) {
			return;
		}
		if(url == null || url.trim().length() < 1) {
			return;
		}
		if(imageItem.image == null) {
			return;
		}
		images.put(url, imageItem);
		count++;
		totalArea += imageItem.image.getWidth() * imageItem.image.getHeight();
		// Two entries are evicted whenever either limit is passed, so adding a 14th entry brings
		// the count back to 12.
		if(count > 13 || totalArea > 68266) {
			evictOne();
			evictOne();
		}
	}

	public static boolean hasImage(String url)
	{
		if(url == null)
			return false;
		return images.containsKey(url);
	}

	public static ImageLoader getImage(String url)
	{
		if(hasImage(url)) {
			return (ImageLoader) images.get(url);
		}
		return null;
	}

	public static void evictOne()
	{
		if(images.size() > 0) {
			Enumeration imageEnum = images.keys();
			// Hashtable key order is not insertion order, so the evicted entry need not be the
			// oldest.
			String key = (String) imageEnum.nextElement();
			if(key != null) {
				Object imageItem = images.get(key);
				images.remove(key);
				ImageLoader weak = (ImageLoader) imageItem;
				count--;
				totalArea -= weak.image.getWidth() * weak.image.getHeight();
				weak.image = null;
				weak.url = null;
				weak.removeAllListeners();
				weak=null;
			}
		}
	}

	/**
	 * Unlike evictOne, this leaves the loader's image, url and listeners as they are.
	 */
	public static void removeImage(String url)
	{
		if(hasImage(url)) {
			ImageLoader imageItem = (ImageLoader) images.remove(url);
			count--;
			totalArea -= imageItem.image.getWidth() * imageItem.image.getHeight();
		}
	}
}
