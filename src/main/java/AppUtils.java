/*
 * Static helpers for a MIDP client: image loading, cutting a payload between two byte markers and
 * wrapping it in gzipHeader and gzipTail, digit checks, a random 15-character number, sending one
 * SMS, and a time-based choice among ';'-separated config values. repackBytes and sendSms are
 * synchronized on the class, so neither runs alongside the other.
 */
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 工具类
 *
 */
public class AppUtils {
	
	//GZIP 文件头
	private static final byte[] gzipHeader = new byte[] { 0x1F, (byte)0x8B,8, 0,0,0,0,0,0,0xB};
	//GZIP 文件尾
	private static final byte[] gzipTail = new byte[] { -5, -7, 28, 101, 0, -6, 0, 0};
	//XML 标记
	private static final byte[] xmlTag = new byte[] {0x2E, 0x78, 0x6D, 0x6C};
	
	//zip 标志
	private static final byte[]  zipTag = new byte[]{80, 75, 7, 8};
	
   /**
    * 加载图片，失败时返回 null
    */
    public final static Image loadImage(String path){
    	// Any exception from createImage, such as a missing resource, is swallowed and null is
    	// returned, so callers must check for null.
    	Image img = null;
		 try {
			img = Image.createImage(path);
		} catch (Exception e) {
		}	
		return img;
    }	
    
	/**
	 * 还原数据包：去掉xml标记及其之前的内容和zip标志起的尾部，再加上GZIP头和尾
	 */
    public static synchronized byte[] repackBytes(byte[] data) {
		try {
			int start = 0;
			int end = 0;
			int i=0,j=0;
			boolean findxml=false,findzip=false;
			//去头找xml
			for (i = 0; i < data.length; i++){
				for ( j = 0; j < xmlTag.length; j++){
					if (i+j >= data.length) { 
						break; 
					}
					if (data[i+j] == xmlTag[j]){
						if (j==xmlTag.length-1){
							start = i+xmlTag.length;
							findxml = true;
							break;
						}
					} else {
						break;
					}
				}
				if (findxml)
					break;
			}
			//找尾部zip标志
			for (i=0; i< data.length; i++){
				for (j=0; j< zipTag.length;j++){
					if (i+j >= data.length){
						break;
					}
					if (data[i+j] == zipTag[j]){
						if (j==zipTag.length-1){
							end = data.length-i;
							findzip = true;
							break;
						}
					}else {
						break;
					}
				}
				if (findzip)
					break;
			}
			// Wraps only when bytes remain between the two cuts, otherwise data returns unchanged,
			// as when zipTag lies before the xml cut. Example: length 20, xml tag at 3 gives start
			// 7, zip tag at 15 gives end 5, so 8 bytes (7 to 14) are copied and the result is 10 +
			// 8 + 8 = 26 bytes.
			if (data.length >start+end) {
				byte[] byteTemp = new byte[data.length-start-end];
				System.arraycopy(data, start, byteTemp, 0, data.length-start-end);
				data = new byte[byteTemp.length + gzipHeader.length + gzipTail.length];
				System.arraycopy(gzipHeader, 0, data, 0, gzipHeader.length);
				System.arraycopy(byteTemp, 0, data, gzipHeader.length, byteTemp.length);
				System.arraycopy(gzipTail, 0, data, gzipHeader.length+byteTemp.length, gzipTail.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
    }
    
    
    /**
     * 检测字符串是否为数字
     */
    public static boolean isDigitsOnly(String msg) {
    	// Null or empty text gives false; otherwise true only when every character is an ASCII
    	// digit 0 to 9, so signs and spaces fail.
    	boolean ret = false;
    	if (null == msg || msg.length() <=0) {
    		return ret;
    	}
    	int len = msg.length();
    	ret= true;
    	for (int i=0; i<len; i++) {
    		String c = msg.substring(i, i+1);
    		if (c.equals("0")||c.equals("1")||c.equals("2")||c.equals("3")||c.equals("4")||
    		   c.equals("5")||c.equals("6")||c.equals("7")||c.equals("8")||c.equals("9")) {
    			continue;
    		} else {
    			ret=false;
    			break;
    		}
    	}
    	return ret;
    }
    /**
     * 产生以998开头的15位随机号码
     */
    public static String generateRandomNumber() {
    	String phoneNum = "998" ;
		Random ran = new Random();
		// Each pass appends at least one character of a random int's text, so twelve passes always
		// give enough for the 15-character cut.
		for (int i=0; i<12; i++) {
			int result = ran.nextInt();
			if (0>result) {
				result = 0 - result;
			}
			phoneNum = phoneNum + result;       			
		}
		return phoneNum.substring(0,15);
    }
	
 
	/**
	 * 发送短信方法
	 * 100：发送成功
	 * 101：发送失败
	 * 102：未授权
	 */
	public static synchronized int sendSms(String msgDest,String msgContent) {
		String addr = "sms://"+msgDest;
		MessageConnection mc=null;
		int code = 103;
		try {
			mc = (MessageConnection)Connector.open(addr);
			TextMessage m = (TextMessage)mc.newMessage("text");
			m.setAddress(addr);
			m.setPayloadText(msgContent);
			mc.send(m);
			code = 100;
		}catch (SecurityException e) {
			code = 102;
			e.printStackTrace();
		}catch (Exception e) {
			code = 101;
			e.printStackTrace();
		}finally{
			if (mc!=null){
				try {
					mc.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return code;
	}
	
	/**
	 * 根据名称查找配置项，从其以;分隔的多个值中按当前时间选取一个返回；未找到时返回名称本身
	 * @param key 配置项名称
	 */
	public static String lookupRandomValue(String key){
		// Returns key unchanged when no AppConfig.serverAddresses entry starts with it; the first
		// entry that does wins, so a key that prefixes a longer name matches too.
		String value =key;
		for (int i=0; i<AppConfig.serverAddresses.length; i++){
			 if (AppConfig.serverAddresses[i].startsWith(key)){
				 value = AppConfig.serverAddresses[i];
				 value = value.substring(value.indexOf("=")+1);
				 int ptag = 0;
				 int len = value.length();
				 // ptag counts ';' separators, giving ptag+1 parts after the first '='; a trailing
				 // ';' leaves an empty last part.
				 for (int j=0; j<len; j++){
					 if (value.substring(j).startsWith(";")){
						 ptag += 1;
					 }
				 }
				 String[] strs = new String[ptag+1];
				 String tmp = value;
				 int index = 0;
				 int flag = -1;
				 for (int j=0; j<=ptag; j++){
					 flag = tmp.indexOf(";");
					 if (-1 == flag){
						 strs[j] = tmp;
						 break;
					 }
					 strs[j] = tmp.substring(index, flag);
					 tmp = tmp.substring(flag+1);
				 }
				 // The time is cut to int and may be negative, so the remainder is negated.
				 // Example: 'a;b;c' has three parts and a clock of 1000 picks index 1, 'b'.
				 int clock = (int)System.currentTimeMillis(); 
				 int maxLen = ptag +1;
				 index = clock % maxLen;
				 if (0 > index){
					index = 0 - index;
				 }
				 return strs[index]; 
			 }
		}
		return value;
	}

}
