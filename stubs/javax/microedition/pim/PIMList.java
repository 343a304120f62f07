/*
 * Stand-in for the PIM API (JSR-75) javax.microedition.pim.PIMList.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
	Enumeration items() throws PIMException;

	void close() throws PIMException;
}
