/**
 * Receives a screen's key presses, releases and repeats, and a request to show the screen again.
 */
public interface StateListener {  
	public void onKeyReleased(UiEvent event);
	public void onKeyPressed(UiEvent event);
    public void showScreen();	
}
