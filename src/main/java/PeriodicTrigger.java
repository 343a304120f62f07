/**
 * Counts reset calls and makes the owning DownloadPage reload its list on calls 99, 199 and so on;
 * setOn does nothing.
 */
class PeriodicTrigger implements Switchable {
	public PeriodicTrigger(DownloadPage owner){
		this.owner = owner;
		active = true;
	}
	
	public boolean isOn() {
		return active;
	}

	public void setOn(boolean on) {
		
	}

	public void reset(){
		count++;
		if((count%100)==99){
			owner.reloadList();
		}
	}
	
	private final DownloadPage owner;
	boolean active;
	private int count;
}
