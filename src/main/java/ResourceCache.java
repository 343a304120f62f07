import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 资源缓存维护
 */
public class ResourceCache {
	/** 资源池[全局] key为资源URL，value为对应的加载对象 */
	public static Hashtable entries = new Hashtable();

	/** 存放所有资源 */
	public static Vector entryOrder = new Vector();

	/**
	 * 向资源池中添加一个任务
	 * 
	 * @param imageLoader
	 *            图片加载
	 */
	public final static synchronized void addResource(ImageLoader imageLoader) {
		// Only loaders marked ready are merged with existing work. Any other loader goes in as a
		// new entry, replacing one with the same URL, and its URL moves to the head of
		// entryOrder.
		String url = imageLoader.url;
		if (imageLoader.ready) {
			// An image held in ImageCache moves to TaskRegistry and listeners are notified at
			// once.
			if (ImageCache.hasImage(url)) {
				// 如果已经存在，从图片缓存里取出图片，存入现有的动态画面任务列表
				ImageLoader existing = ImageCache.getImage(url);
				Image image = existing.image;
				TaskRegistry.addTask(existing);
				ImageCache.removeImage(url);
				imageLoader.notifyListeners(image);
				return;
			}
			if (TaskRegistry.hasTask(url)) {
				// 如果动态列表中已经存在，
				ImageLoader existing = TaskRegistry.getTask(url); // 取出已有的加载对象
				Vector listenerVector = imageLoader.getListeners();
				// 获取当前资源请求中的监听器
				Image image = existing.image;
				existing.addListeners(listenerVector);
				// 把现有动态任务列表对应资源的图片赋值给当前的imageLoader
				imageLoader.image = image;
				imageLoader.notifyListeners(image);
				return;
			}
			// A pending loader for the same URL takes over this loader's listeners, and nothing
			// new is queued.
			if (entries.containsKey(url)) {
				ImageLoader existing = (ImageLoader) entries.get(url);
				Vector listenerVector = imageLoader.getListeners();
				// 将当前资源池与现有资源池对象合并
				Vector newListenerVector = existing.getListeners();
				for (int i = 0; i < listenerVector.size(); i++) {
					newListenerVector.addElement(listenerVector.elementAt(i));
				}
				return;
			}
		}
		entries.put(imageLoader.url, imageLoader);
		entryOrder.removeElement(imageLoader.url);
		// The newest request goes to the front, so getFirstResource serves the last one added
		// first.
		entryOrder.insertElementAt(imageLoader.url, 0);
	}

	/**
	 * 获取URL位置上的资源
	 * 
	 * @param url
	 *            地址
	 * @return 资源
	 */
	public static ImageLoader getResource(String url) {
		if (!entries.containsKey(url)) {
			return null;
		}
		return ((ImageLoader) entries.get(url));
	}

	/**
	 * 获取第一个资源
	 * 
	 * @return 资源
	 */
	public static ImageLoader getFirstResource() {
		if (size() > 0 && entryOrder.size() > 0) {
			return getResource((String) entryOrder.elementAt(0));
		}
		return null;
	}

	/**
	 * 资源大小
	 * 
	 * @return 资源大小
	 */
	public static int size() {
		return entries.size();
	}

	/**
	 * 清除指定资源
	 * */
	public static void removeResource(String url) {
		entries.remove(url);
		// addResource keeps each URL once in entryOrder, so removeElement drops it.
		entryOrder.removeElement(url);
	}
}
// end class ResourceCache
