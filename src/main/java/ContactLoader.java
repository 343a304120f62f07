import java.util.Enumeration;

import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * 电话簿读取线程: reads the phone book (JSR-75) into the contact picker of SmsComposeScreen, one
 * unchecked row per contact number. A failure is handed to callback.addItem as {code, message}.
 */
class ContactLoader extends Thread {
	private final SmsComposeScreen owner;
	private final DataCollection callback;

	ContactLoader(SmsComposeScreen owner, DataCollection callback) {
		this.owner = owner;
		this.callback = callback;
	}

	public void run() {
		Panel picker = SmsComposeScreen.getContactPickerForm(owner);
		EpgMainScreen.showLoading(owner, picker);
		String[] failure = null;
		try {
			owner.phoneContacts = (ContactList) PIM.getInstance().openPIMList(
					PIM.CONTACT_LIST, PIM.READ_ONLY);
			Image icon = SmsComposeScreen.getUncheckedIcon(owner);
			int count = 0;
			Enumeration items = owner.phoneContacts.items();
			while (items.hasMoreElements()) {
				Contact contact = (Contact) items.nextElement();
				String name = "";
				if (contact.countValues(Contact.FORMATTED_NAME) > 0) {
					name = contact.getString(Contact.FORMATTED_NAME, 0);
				}
				// 每个号码一行: caption the name, second line the number
				for (int k = 0; k < contact.countValues(Contact.TEL); k++) {
					String number = contact.getString(Contact.TEL, k);
					if (number == null || number.trim().length() < 1) {
						continue;
					}
					IconTextItem item = new IconTextItem();
					item.setCaption(name);
					item.setDescription(number);
					// a tagged row hands OK (8) on to the picker's listener, which ticks it
					item.setTag(number);
					if (icon != null) {
						item.setIcon(icon);
					}
					item.setChecked(false);
					owner.contactListView.addChild(item);
					count++;
				}
			}
			owner.phoneContacts.close();
			if (count == 0) {
				owner.noticeLabel.setCaption("电话簿中没有联系人号码");
				owner.noticeLabel.setVisible(true);
			} else {
				owner.noticeLabel.setVisible(false);
			}
		} catch (SecurityException e) {
			failure = new String[] { "102", "读取电话簿没有被允许！请对万花筒接入权限进行设置。" };
		} catch (Exception e) {
			e.printStackTrace();
			failure = new String[] { "101", "读取电话簿失败，请稍候重试！" };
		}
		// Only while the picker is still open (the back key may have left it during loading).
		if (SmsComposeScreen.getMode(owner) == 1) {
			MenuItem back = SmsComposeScreen.getBackButton(owner);
			back.setCaption("返  回");
			back.setVisible(true);
			if (picker.getLeftCommand() != null) {
				picker.getLeftCommand().setVisible(true);
			}
			if (failure == null) {
				EpgMainScreen.dismissLoading(owner, picker);
			} else {
				// 读取失败: back to the compose screen, where the message shows
				Panel screen = SmsComposeScreen.getScreen(owner);
				screen.setVisible(true);
				owner.contactListView.setVisible(false);
				EpgMainScreen.dismissLoading(owner, screen);
			}
		}
		if (failure != null) {
			callback.addItem(failure);
		}
	}
}
