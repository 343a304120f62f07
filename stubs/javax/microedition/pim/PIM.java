/*
 * Stand-in for the PIM API (JSR-75) javax.microedition.pim.PIM with the phone's phone book: the
 * UTF-8 file named by the system property pim.contacts, one contact a line "name,number" (split at
 * the last comma; the lines of one name make one contact with several numbers). Without the
 * property the phone book is empty.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static PIM instance;

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PhoneBook();
		}
		return instance;
	}

	public abstract PIMList openPIMList(int type, int mode) throws PIMException;

	static class PhoneBook extends PIM {
		/**
		 * The mode argument is ignored, unlike JSR-75, where an invalid mode throws
		 * IllegalArgumentException. Every call reads the file again into a new list.
		 */
		public PIMList openPIMList(int type, int mode) throws PIMException {
			if (type != CONTACT_LIST) {
				throw new PIMException("list type not supported: " + type);
			}
			final Vector contacts = new Vector();
			String file = System.getProperty("pim.contacts");
			if (file != null) {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
					try {
						String line;
						while ((line = in.readLine()) != null) {
							int comma = line.lastIndexOf(',');
							if (comma > 0 && comma < line.length() - 1) {
								add(contacts, line.substring(0, comma).trim(), line.substring(comma + 1).trim());
							}
						}
					} finally {
						in.close();
					}
				} catch (IOException e) {
					throw new PIMException("phone book unreadable: " + e.getMessage());
				}
			}
			return new ContactList() {
				public Enumeration items() {
					return contacts.elements();
				}

				// Closing does nothing here. In JSR-75, use of a closed list throws PIMException.
				public void close() {
				}
			};
		}

		private static void add(Vector contacts, String name, String number) {
			for (int i = 0; i < contacts.size(); i++) {
				Entry e = (Entry) contacts.elementAt(i);
				if (e.name.equals(name)) {
					e.numbers.addElement(number);
					return;
				}
			}
			Entry e = new Entry(name);
			e.numbers.addElement(number);
			contacts.addElement(e);
		}
	}

	static class Entry implements Contact {
		final String name;
		final Vector numbers = new Vector();

		Entry(String name) {
			this.name = name;
		}

		public int countValues(int field) {
			if (field == FORMATTED_NAME) {
				return 1;
			}
			return field == TEL ? numbers.size() : 0;
		}

		public String getString(int field, int index) {
			if (field == FORMATTED_NAME && index == 0) {
				return name;
			}
			if (field == TEL && index >= 0 && index < numbers.size()) {
				return (String) numbers.elementAt(index);
			}
			throw new IndexOutOfBoundsException(field + "/" + index);
		}
	}
}
