/*
 * Stand-in for the PIM API (JSR-75) javax.microedition.pim.Contact: a name and its numbers.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
	int FORMATTED_NAME = 105;
	int TEL = 115;
}
