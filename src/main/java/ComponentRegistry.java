/*
 * Keeps a static map from id to component. Unregistering also detaches the component from its
 * owner and calls release on it.
 */
import java.util.Hashtable;

public class ComponentRegistry
{
	public static Hashtable components = new Hashtable();
	
	public static Component getComponent(String id)
	{
		// Returns null for an id that is not registered.
		return (Component)components.get(id);
	}

	public static void registerComponent(String regId,Component comp)
	{
		components.put(regId,comp);
	}
	
	public static void unregisterComponent(String regId)
	{
		if(components.containsKey(regId)) {
			Component comp = (Component)components.get(regId);
			Component parent = comp.getOwner();
			if(parent != null) {
				parent.removeChild(comp);
			}
			components.remove(regId);
			comp.release();
			comp = null; 
		}
		
	}

}
