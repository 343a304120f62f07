/*
 * openReader turns a packed, compressed byte array into an XmlReader over UTF-8 text, and the read
 * methods pull one value from an existing reader. Each helper catches its own exceptions and
 * returns null or 0, so callers cannot tell a failure from an absent value.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public class XmlReaderUtil {
	/**
	 * Returns null for null input, or when unpacking, decompressing or decoding fails.
	 */
	public static XmlReader openReader(byte[] bytes) {
		XmlReader reader = null;
		
		if (null == bytes) {
			return reader;
		}
				
		// The bytes go through repackBytes and then decompress. Anything before the first '<' is
		// dropped; text with no '<' is kept whole.
		byte[] unpackedBytes = AppUtils.repackBytes(bytes);
		String xmlString = "";
		try {
         unpackedBytes = CipherUtil.decompress(unpackedBytes);
         xmlString = new String(unpackedBytes, "UTF-8");
         if (xmlString != null) {
            xmlString = xmlString.trim();
         }
         unpackedBytes = null;
         int index = xmlString.indexOf("<");
         if( 0 <= index )
         {
        	 xmlString = xmlString.substring(index);
         }		          
         ByteArrayInputStream input = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));		
         xmlString = null;
         InputStreamReader readerSource = new InputStreamReader(input, "UTF-8");
         // Closing a ByteArrayInputStream has no effect, so the reader can still read from it.
         input.close();
         input = null;
         reader = new XmlReader(readerSource);
		} catch (Exception e) {
		   e.printStackTrace();
		} finally {
		   xmlString = null;
		   unpackedBytes = null;
		}
		
		return reader;
  	}
	
  	/**
  	 * Advances exactly one event and returns its text only when that event is type 4; otherwise
  	 * the event is still consumed.
  	 */
  	public static String readText(XmlReader reader) {
  		String string = null;
  		
  		try {
  			int eventType = reader.next();
  			if (4 == eventType) {
  				string = reader.getText(); 
  			}
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  		
  		return string;
  	}
  	
  	/**
  	 * Missing, empty or non-numeric attribute values such as "12a" give 0.
  	 */
  	public static int readIntAt(XmlReader reader, int index) {
  		int value = 0;
  		
  		String string = reader.getAttributeValue(index);
  		if (string != null && string.length() > 0) {
  			try {
  				value = Integer.parseInt(string);
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
  		}
 
  		return value;
  	}
  	
  	/**
  	 * A real 0 and a failure both return 0.
  	 */
  	public static int readInt(XmlReader reader) {
  		int value = 0;
  		
  		try {
  			int eventType = reader.next();
  			if (4 == eventType) {
  				String string = reader.getText();
  		  		if (string != null && string.length() > 0) {
  		  			try {
  		  				value = Integer.parseInt(string);
  		  			} catch (Exception e) {
  		  				e.printStackTrace();
  		  			}
  		  		}
  			}
  		} catch (Exception e) {
  			e.printStackTrace();
  		}

  		
  		return value;	
  	}
}
