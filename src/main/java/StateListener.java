/**
 * Receives item added and removed events, and a request to clear all items.
 */
public interface StateListener {  
	public void onItemAdded(UiEvent _event);
	public void onItemRemoved(UiEvent _event);
    public void clearItems();	
}
