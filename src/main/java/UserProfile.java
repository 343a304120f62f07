/*
 * Keeps the user profile and a list of filter words in the MIDP record store. load reads record 1
 * of the conf store field by field. save deletes that store and writes one record in the same
 * field order, so the two sequences must change together; AppSettings.flag travels in the same
 * record. loadFilters and saveFilters keep filterWords as one UTF-8 record per word in the filter
 * store. getInstance loads the profile once into the shared instance that saveInstance writes
 * back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class UserProfile {
	public static UserProfile instance = null; 
	public static String profileName = "UserInformation";
	
	public static UserProfile load(){
		UserProfile up = new UserProfile();
		
		RecordStore   record = null;
		try {
			// A missing store throws instead of being created, and the catch returns the defaults.
			record = RecordStore.openRecordStore("conf", false);
			if(record==null)return up;
			
			byte[] data = record.getRecord(1);
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream    r = new DataInputStream(in);
			
			// Fields are read until the data runs out; a shorter record keeps the fields read so
			// far and leaves the rest at their defaults.
			up.userId = r.readUTF();
			if(up.userId.startsWith("73,"))
				up.userId = "";
			
			up.statusCode = r.readByte();
			up.password = r.readUTF();
			up.age = r.readInt();
			up.imei = r.readUTF();
			up.logonStatus = r.readInt();
			up.nickname = r.readUTF();
			up.coins = r.readUTF();
			up.gradeName = r.readUTF();
			up.signature = r.readUTF();
			up.remark = r.readUTF();
			up.skin = r.readUTF();
			up.savePath = r.readUTF();
			
			AppSettings.flag = r.readBoolean();
			up.notify = r.readBoolean();
			up.version = r.readInt(); 
			in.close();
			r.close();
		}
		catch(Exception ex){
			
		}
		finally{
			if(record!=null){
				try{
				record.closeRecordStore();
				}catch(Throwable e){}
			}
		}
		return up;
	}
	
	public static boolean save(UserProfile up){
		RecordStore   record = null;
		boolean saved = false;
		try{
			try{
				// Deleting first leaves a fresh store whose only record gets ID 1, the one load
				// reads.
				RecordStore.deleteRecordStore("conf");
			}
			catch(Throwable e){}
				
			record = RecordStore.openRecordStore("conf", true);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream      w   = new DataOutputStream(out);
			// writeUTF throws on null, so every string field except imei must be non-null or save
			// returns false.
			w.writeUTF(up.userId);
			w.writeByte(up.statusCode);
			w.writeUTF(up.password);
			w.writeInt(up.age);
			// A device without an IMEI property leaves imei null, which writeUTF cannot write.
			w.writeUTF(up.imei == null ? "" : up.imei);
			w.writeInt(up.logonStatus);
			w.writeUTF(up.nickname);
			w.writeUTF(up.coins);
			w.writeUTF(up.gradeName);
			w.writeUTF(up.signature);
			w.writeUTF(up.remark);
			w.writeUTF(up.skin);
			w.writeUTF(up.savePath);
			w.writeBoolean(AppSettings.flag);
			w.writeBoolean(up.notify);
			w.writeInt(up.version);
			
			w.flush();
			byte[] data = out.toByteArray();
			record.addRecord(data, 0, data.length);
			saved = true;
			w.close();
			out.close();
		}
		catch(RecordStoreFullException ex){
			
		}
		catch(Exception ex){
		}
		finally{
			if(record!=null){
				try{
				record.closeRecordStore();
				}catch(Throwable e){}
			}
		}
		// False when the profile could not be written, the old one being deleted already.
		return saved;
	}

	public static void loadFilters(){
		RecordStore   record = null;
		try {
			record = RecordStore.openRecordStore("filter", false);
			if(record==null)return;
			// The list is cleared only after the store opens, so a missing store keeps the current
			// words.
			filterWords.removeAllElements();
			int num = record.getNumRecords();
			for(int i=0;i<num;i++){
				// Record IDs are taken as 1 to num, which holds for a store rebuilt by
				// saveFilters.
				byte[] data = record.getRecord(i+1);
				String val = new String(data, "utf-8");
				filterWords.addElement(val);
			}
		}
		catch(Exception ex){
			
		}
		finally{
			if(record!=null){
				try{
				record.closeRecordStore();
				}catch(Throwable e){}
			}
		}
	}
	
	public static void saveFilters(){
		RecordStore   record = null;
		try{
			try{
				// Recreating the store restarts record IDs at 1; a full store ends the loop with
				// the words written so far.
				RecordStore.deleteRecordStore("filter");
			}
			catch(Throwable e){}
				
			record = RecordStore.openRecordStore("filter", true);
			
			if(record==null)return;
			for(int i=0;i<filterWords.size();i++){
				byte[] val = ((String)filterWords.elementAt(i)).getBytes("utf-8");
				record.addRecord(val, 0, val.length);
			}
		}
		catch(RecordStoreFullException ex){
			
		}
		catch(Exception ex){
		}
		finally{
			if(record!=null){
				try{
				record.closeRecordStore();
				}catch(Throwable e){}
			}
		}
	}
	
	public static String readImei(){
		// 依次尝试各厂商的 IMEI 系统属性
		String imei = System.getProperty("IMEI");
		if(null==imei) imei = System.getProperty("phone.IMEI");
		if(null==imei) imei = System.getProperty("com.nokia.mid.imei");
		if(null==imei) imei = System.getProperty("com.sonyericsson.imei");
		// Null when none of the four properties is set.
		return imei;
	}
	
	private UserProfile(){
		imei = readImei();
	}
	
	public static UserProfile getInstance(){
		// Loaded once; later calls return the same object without reading the store.
		if(null==instance){
			instance = load();
			if(null==instance){
				instance =new UserProfile();
			}
		}
		return instance;
	}
	
	public static boolean saveInstance() {
		// instance is null until getInstance runs, so call that first.
		return save(instance);
	}
	
	/**
	 * These defaults are what load returns wherever the stored record does not supply a value.
	 */
	public String userId = "";
	public byte statusCode = 0;
	public String password = "";
	public int age = 0;
	public String imei = null;
	public int logonStatus = -1;
	public String nickname = "佚名";
	public String coins = "0";
	public String gradeName = "未知";
	public String signature = "此人太懒啥都没写";
	public String remark = "";
	public String skin = "default";
	public String savePath = "null";
	public boolean notify = true;
	public int version = 0;
	
	public static Vector filterWords = new Vector();
	
}
