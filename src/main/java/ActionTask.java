/*
 * When scheduled on a java.util.Timer, calls the owner by action code: 1 calls loadEpg, 2 calls
 * switchToMain, and any other code does nothing.
 */
import java.util.TimerTask;

public class ActionTask extends TimerTask {
	private final WonHot owner;
	
	private byte action;
	
	public ActionTask(WonHot _owner, byte _action) {
		owner = _owner;
		action = _action;
	}

	/* (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	public void run() {
		switch(action){	
		case 1:
			owner.loadEpg();
			break;
        
		case 2:
			owner.switchToMain();
			break;
			
		default:
			break;
		}
	}
}
