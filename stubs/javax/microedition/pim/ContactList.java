/*
 * Stand-in for the PIM API (JSR-75) javax.microedition.pim.ContactList.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
