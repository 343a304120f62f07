/*
 * Static table of pending image loaders keyed by URL, which merges listeners for repeated requests
 * of the same URL. Once a loader's last listener is removed, the loader leaves the table and goes
 * to ImageCache.
 */
import java.util.Hashtable;

public class TaskRegistry
{
	public static Hashtable tasks = new Hashtable();

	public static void addTask(ImageLoader entry)
	{
		// When the URL is already present, only the new entry's listeners are moved to the stored
		// loader, and the new entry is dropped.
		if (hasTask(entry.url))
		{
			getTask(entry.url)
					.addListeners(entry.getListeners());
			return;
		}
		tasks.put(entry.url, entry);
	}

	public static ImageLoader getTask(String key)
	{
		if (tasks.containsKey(key))
		{
			return (ImageLoader) tasks.get(key);
		}
		return null;
	}

	public static boolean hasTask(String key)
	{
		return tasks.containsKey(key);
	}

	public static void removeTask(String url, ResourceCallback callback)
	{
		// Null or blank URLs and null callbacks are ignored.
		if ((callback == null) || (url == null) || (url.trim().length() < 1))
			return;
		if (tasks.containsKey(url))
		{
			ImageLoader loader = getTask(url);
			if (loader == null)
				return;
			loader.removeListener(callback);
			if (loader.getListeners().size() <= 0)
			{
				tasks.remove(url);
				ImageCache.putImage(url, loader);
			}
		}
	}
}
