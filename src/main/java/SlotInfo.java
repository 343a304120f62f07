/**
 * Plain mutable record of an id (initially -1), name, mode and flags.
 */
public class SlotInfo {

	public int id= -1;
	public String name=null;
	
	public int mode=0;
	public int flags=0;
	
	public SlotInfo(){
	
	}
}
