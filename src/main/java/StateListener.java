/**
 * Receives a screen's key presses, and its key releases and repeats, and a request to clear all items.
 */
public interface StateListener {  
	public void onKeyReleased(UiEvent event);
	public void onKeyPressed(UiEvent event);
    public void clearItems();	
}
