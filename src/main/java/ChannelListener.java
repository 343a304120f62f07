/**
 * Callback for delivering objects, text and status updates to a listener.
 */
public interface ChannelListener{
	public void notifyObject(Object obj);
	
	public void notifyText(String text);
	
	public void notifyStatus(Object status);
}
