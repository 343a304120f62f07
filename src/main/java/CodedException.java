/**
 * A Throwable that carries a message and a byte code, which stays 0 unless the second constructor
 * sets it.
 */
public class CodedException extends Throwable {
	private byte code = 0;
	
	public CodedException(String message) {
		super(message);
	}
	
	public CodedException(String message, byte errorCode) {
		super(message);
		code = errorCode; 
	}
	
	public byte getCode() {
		return code;
	}
}
