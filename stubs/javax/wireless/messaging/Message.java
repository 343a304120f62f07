/*
 * Stand-in for the SMS API (JSR-120) javax.wireless.messaging.Message, which MicroEmulator lacks:
 * the members the program calls.
 */
package javax.wireless.messaging;

public interface Message {
	String getAddress();

	void setAddress(String address);
}
