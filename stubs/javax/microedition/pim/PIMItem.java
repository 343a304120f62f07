/*
 * Stand-in for the PIM API (JSR-75) javax.microedition.pim.PIMItem: the members the program calls.
 */
package javax.microedition.pim;

public interface PIMItem {
	int countValues(int field);

	String getString(int field, int index);
}
