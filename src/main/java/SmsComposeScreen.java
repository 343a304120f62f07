/*
 * Builds and drives a message screen on a fixed 240 by 320 layout: a phone-number field, a content
 * field and a send button, plus a second panel listing phone contacts with check icons. Key events
 * arrive through onKeyReleased, which moves focus, opens text input, switches between the two
 * panels and, on send, validates numbers and starts one SaveTask thread per distinct number. The
 * mode field records which panel is showing and decides how the back and left-command keys act;
 * confirming the picker merges checked numbers into the number field as a '#'-joined list without
 * duplicates. Static accessors expose private fields within the package.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.ContactList;

public class SmsComposeScreen implements StateListener,DataCollection{
	
	private Panel screen;
	public StateListener listener;
	private TextPanel mobileLabel;
	private TextInputItem mobileInput;
	private TextPanel contentLabel;
	private TextInputItem contentInput;
	private Panel sendButton;
	private MenuItem phoneBookButton;
	private MenuItem backButton;
	private ScrollingLabel titleBar;
	private Panel bottomBar;
	private Panel contactPickerForm;
	private Image uncheckedIcon;
	private Image checkedIcon;
	
	/**
	 * 0 while the compose panel shows and 1 while the contact picker is open; onKeyReleased also
	 * handles 2 by returning to the compose panel, and addItem resets it to 0.
	 */
	private int mode = 0;
	
	ListView contactListView;
	StateImageView noticeLabel;
	ContactList phoneContacts ;
	
	private Object[] data;
	
	/**
	 * buildUi must run before anything touches the widgets; the two check icons are then read from
	 * UiConstants.imageCache.
	 */
	public SmsComposeScreen() {
		super();
		buildUi();
		
		uncheckedIcon =(Image)UiConstants.imageCache.get("checked1");
		checkedIcon =(Image)UiConstants.imageCache.get("checked2");
	}
	
	public void setContent(String content) {
		if (contentInput != null) {
			contentInput.setInputText(content);
		}
	}
	public void setTitle(String caption){
		if(titleBar != null && caption != null) {
			titleBar.setCaption(caption);
		}
	}
	
	/**
	 * Creates both panels from scratch and resets mode to 0. titleBar, bottomBar and backButton
	 * are copied once from ComponentRegistry templates and then shared by the compose panel and
	 * the picker, so a caption change on backButton shows in both.
	 */
	public void buildUi() {
		mode=0;
		screen  = new Panel();
		screen.setId("commend");
		screen.setLeft(0);
		screen.setTop(0);
		screen.setWidth(240);
		screen.setHeight(320);
		
		ScrollingLabel label = (ScrollingLabel)ComponentRegistry.getComponent("title");
		titleBar = new ScrollingLabel();
		titleBar = (ScrollingLabel)label.copyStateTo(titleBar);
		titleBar.setBackgroundImage("bot_line");
		titleBar.setAlign(1);
		titleBar.setCaption("好友推荐");
		titleBar.valid=false;
		titleBar.addChild(EpgMainScreen.logoForm);
		
		Panel foot = (Panel)ComponentRegistry.getComponent("foot");
		bottomBar = new Panel();
		bottomBar = (Panel)foot.copyStateTo(bottomBar);
		bottomBar.setBackgroundImage("bot_line");
		bottomBar.setAlign(1);
		bottomBar.valid=false;
		
		sendButton = new Panel();
		sendButton.setBackgroundImage("sendMSM");
		sendButton.setAlignFromString("CENTER");
		sendButton.setWidth(sendButton.getBackground().getWidth());
		sendButton.setHeight(sendButton.getBackground().getHeight());
		// Places the send button 3 pixels above the bottom bar; with a 30-pixel bar and a 40-pixel
		// button its top is 320 - 30 - 40 - 3 = 247.
		sendButton.setTop(320-bottomBar.getHeight()-sendButton.getHeight()-3);
		
		// Centers it horizontally: a 100-pixel button gets left (240 - 100) >> 1 = 70.
		sendButton.setLeft((240-sendButton.getWidth())>>1);
		sendButton.setShowFrame(true);
		
		mobileLabel = new TextPanel();
		mobileLabel.setLeft(2);
		mobileLabel.valid=false;
		mobileLabel.setTop(titleBar.getTop()+titleBar.getHeight()+3);
		mobileLabel.setWidth(250);
		mobileLabel.setHeight(UiConstants.smallFont.getHeight()+3);
		mobileLabel.setTextColor(0x010101);
		mobileLabel.setFont(UiConstants.smallFont);
		mobileLabel.setCaption("手机号(多个手机号以#号分开):");
		
		mobileInput = new TextInputItem(256);
		mobileInput.setId("inputMobile");
		mobileInput.setLeft(mobileLabel.getLeft());
		mobileInput.setTop(mobileLabel.getTop()+mobileLabel.getHeight()+3);
		mobileInput.setWidth(236);
		mobileInput.setHeight(22);
		mobileInput.setTextColor(0x010101);
		mobileInput.setFont(UiConstants.smallFont);
		mobileInput.setFillColor(0xffffff);
		
		contentLabel = new TextPanel();
		contentLabel.setLeft(2);
		contentLabel.valid=false;
		contentLabel.setTop(mobileInput.getTop()+mobileInput.getHeight()+5);
		contentLabel.setWidth(mobileLabel.getWidth());
		contentLabel.setHeight(mobileLabel.getHeight());
		contentLabel.setTextColor(0x010101);
		contentLabel.setFont(UiConstants.smallFont);
		contentLabel.setCaption("发送内容(少于120个字符):");
		
		contentInput = new TextInputItem(120);
		contentInput.setId("inputContent");
		contentInput.setFillColor(0xffffff);
		contentInput.setTextColor(0x010101);
		contentInput.setFont(UiConstants.smallFont);
		contentInput.setLeft(2);
		contentInput.setTop(contentLabel.getTop()+contentLabel.getHeight()+3);
		contentInput.setWidth(236);
		// Stretches the content field toward the send button; with bar 30, button 40 and top 120
		// the height is 320 - 30 - 40 - 6 - 120 - 6 = 118, ending 9 pixels above the button at
		// 247.
		contentInput.setHeight(320-bottomBar.getHeight()-sendButton.getHeight()-6-contentInput.getTop()-6);
		contentInput.setDisplayMode((byte) 1);
		
		MenuItem exit = (MenuItem)ComponentRegistry.getComponent("exit");
		backButton = new MenuItem();
		backButton = (MenuItem)exit.copyStateTo(backButton);
		backButton.setCaption("返  回");
		backButton.setVisible(true);
		
		MenuItem phoneBook = (MenuItem)ComponentRegistry.getComponent("optionMenu");
		phoneBookButton = new MenuItem();
		phoneBookButton.setId("phoneBook");
		phoneBookButton.setLeft(phoneBook.getLeft());
		phoneBookButton.setTop(phoneBook.getTop());
		phoneBookButton.setWidth(phoneBook.getWidth());
		phoneBookButton.setHeight(phoneBook.getHeight());
		phoneBookButton.setDrawBorder(false);
		phoneBookButton.setMode(0);
		phoneBookButton.setCaption("电话簿");
		phoneBookButton.setSideByName("LEFT");
		phoneBookButton.setTextColor(0xffffff);
		
		screen.setLeftCommand(phoneBookButton);
		screen.addChild(phoneBookButton);
		screen.addChild(titleBar);
		screen.addChild(mobileLabel);
		screen.addChild(mobileInput);
		screen.addChild(contentLabel);
		screen.addChild(contentInput);
		screen.addChild(bottomBar);
		screen.addChild(sendButton);
		screen.setRightCommand(backButton);
		backButton.setSideByName("RIGHT");
		screen.setListener(this);
		// onKeyReleased tracks focus by comparing active child ids, so one field must start active.
		screen.setActiveChild(mobileInput);
		mobileInput.setSelected(true);
		
		//联系人选择界面
		contactPickerForm = new Panel();
		contactPickerForm.setLeft(0);
		contactPickerForm.setTop(0);
		contactPickerForm.setWidth(240);
		contactPickerForm.setHeight(320);
		contactPickerForm.setListener(this); 
		
		contactListView = new ListView();
		contactListView.setLeft(3);
		contactListView.setTop(titleBar.getTop()+titleBar.getHeight());
		contactListView.setWidth(234);
		contactListView.setHeight(320-contactListView.getTop()-bottomBar.getHeight());
		contactListView.setMode(ListView.MODE_UD);
		contactListView.setSelected(true);
		// The same titleBar and bottomBar instances become children of the picker too, and
		// backButton is its right command as well.
		contactPickerForm.addChild(titleBar);
		contactPickerForm.addChild(bottomBar);
		contactPickerForm.setRightCommand(backButton);
		contactPickerForm.addChild(contactListView);
		// The list is the picker's active child, so FIRE in mode 1 reads its active row.
		contactPickerForm.setActiveChild(contactListView);
		
		// Confirm is the picker's left command; in mode 1 the -6 key merges checked contacts into
		// the number field.
		MenuItem confirm = new MenuItem();
		confirm.setLeft(phoneBook.getLeft());
		confirm.setTop(phoneBook.getTop());
		confirm.setWidth(phoneBook.getWidth());
		confirm.setHeight(phoneBook.getHeight());
		confirm.setTextColor(backButton.getTextColor());
		confirm.setDrawBorder(false);
		confirm.setSideByName("LEFT");
		confirm.setMode(0);
		confirm.setCaption("确  认");
		
		contactPickerForm.setLeftCommand(confirm);
		noticeLabel = new StateImageView();
		noticeLabel.setTop(titleBar.getHeight()+15);
		noticeLabel.setLeft(3);
		noticeLabel.setTextColor(0x00000);
		noticeLabel.setDrawBorder(false);
		noticeLabel.setVisible(false);
		contactPickerForm.addChild(noticeLabel);
	}
	
	/**
	 * DOWN cycles focus forward through number, content and send, and UP cycles it backward.
	 * FIRE acts on the focused item, -7 goes back and -6 triggers the left command. The send
	 * button has no id set here, so it always falls into the else branches.
	 */
	public void onKeyReleased(UiEvent event) {
		if (event == null) {
			return;
		}
		int key = event.getKeyCode();
		if (key == Canvas.DOWN) {
			if (screen.getActiveChild().getId().equals(mobileInput.getId())){
				mobileInput.setSelected(false);
				sendButton.setSelected(false);
				screen.setActiveChild(contentInput);
				contentInput.setSelected(true);
			}else if (screen.getActiveChild().getId().equals(contentInput.getId())){
				contentInput.setSelected(false);
				mobileInput.setSelected(false);
				screen.setActiveChild(sendButton);
				sendButton.setSelected(true);
			}else {
				contentInput.setSelected(false);
				sendButton.setSelected(false);
				screen.setActiveChild(mobileInput);
				mobileInput.setSelected(true);
			}
		}else if (key ==Canvas.UP){
			if (screen.getActiveChild().getId().equals(mobileInput.getId())){
				contentInput.setSelected(false);
				mobileInput.setSelected(false);
				screen.setActiveChild(sendButton);
				sendButton.setSelected(true);
			}else if (screen.getActiveChild().getId().equals(contentInput.getId())){
				contentInput.setSelected(false);
				sendButton.setSelected(false);
				screen.setActiveChild(mobileInput);
				mobileInput.setSelected(true);
			}else {
				mobileInput.setSelected(false);
				sendButton.setSelected(false);
				screen.setActiveChild(contentInput);
				contentInput.setSelected(true);
			}
		}else if (key==Canvas.FIRE){
			// In the picker, FIRE toggles the active contact. checkedIcon marks it checked and
			// uncheckedIcon marks it unchecked.
			if (mode==1){
				// Rows are cast to IconTextItem, so the list must hold only that type; with no
				// active row nothing changes.
				Component child = contactListView.getActiveChild();
				if (null != child){
					IconTextItem item = (IconTextItem)child;
					if (!item.isChecked()){
						item.setIcon(checkedIcon);
						item.setChecked(true);
					}else {
						item.setIcon(uncheckedIcon);
						item.setChecked(false);
					}
				}
				
			}else if (screen.getActiveChild().getId().equals(mobileInput.getId())){
				// Opens platform text entry prefilled with the current text; PHONENUMBER limits it
				// to dialable input, while the content field uses ANY.
				mobileInput.showInput(key, "输入手机号码", mobileInput.getInputText(), TextField.PHONENUMBER);
			}else if (screen.getActiveChild().getId().equals(contentInput.getId())){
				contentInput.showInput(key, "输入短信内容", contentInput.getInputText(), TextField.ANY);
			}else {
				// Any other active child is the send button, so FIRE there sends the two field
				// texts.
				sendMessage(mobileInput.getInputText(), contentInput.getInputText());
			}
		}else if (key==-7) {
			// Slides the screen off to x=240 only when the listener is EpgMainScreen. showScreen
			// is still called for any listener.
			if (mode==0){
				// Mode 0 hands control back to listener, which must be non-null by now.
				listener.showScreen();
				if (listener instanceof EpgMainScreen){
					screen.setMarginLeft(0);
					screen.setMarginTop(0);
					screen.setLeft(240);
					screen.setTop(0);
					screen.onExit();
					TaskScheduler.schedule(screen);
				}
			}else if (mode ==1){
				// Back from the picker discards the checks without touching the number field,
				// restores the compose panel, calls EpgMainScreen.dismissLoading and shows the
				// picker's left command again.
				mode = 0;
				screen.setVisible(true);
				contactListView.setVisible(false);
				EpgMainScreen.dismissLoading(this, screen);
				backButton.setCaption("返  回");
				backButton.setVisible(true);
				DisplayCanvas.pushScreen(screen);
				if (contactPickerForm.getLeftCommand()!=null){
					
					contactPickerForm.getLeftCommand().setVisible(true);
				}
			}else if (mode ==2){
				// Same return as mode 1 but without dismissLoading or touching the picker's left
				// command.
				mode = 0;
				screen.setVisible(true);
				contactListView.setVisible(false);
				DisplayCanvas.pushScreen(screen);
				backButton.setCaption("返  回");
				backButton.setVisible(true);
			}
		}else if (key==-6)
		{
			// Mode 0 opens the picker: the list is cleared and reloaded through refreshContacts
			// before the picker panel is pushed.
			if (mode == 0) {
				mode = 1;
				screen.setVisible(false);
				contactListView.setVisible(true);
				refreshContacts();
				DisplayCanvas.pushScreen(contactPickerForm);
			}else if (mode==1){
				try {
					// Pauses the handling thread 300 ms before merging; an interrupt only cuts the
					// wait short.
					Thread.sleep(300);
				} catch (Exception e) {
					//do noting
				}	
				mode = 0;
				screen.setVisible(true);
				contactListView.setVisible(false);
				if (null != contactListView) {
					int i = 0;
					StringBuffer strBuf = new StringBuffer();
					String exist = mobileInput.getInputText();
					// Existing text is kept only when longer than three characters after trimming,
					// so '139' is dropped but '1390' is kept.
					if (exist!=null && exist.trim().length()>3){
						strBuf.append(exist);
					}
					// Each checked row with a non-blank description adds that text, with '#'
					// before it when the buffer is not empty.
					for (; i < contactListView.children.size(); i++) {
						IconTextItem item = (IconTextItem)contactListView.children.elementAt(i);
						if (item.isChecked()) {
							if (item.getDescription() != null && item.getDescription().trim().length() > 0) {
								if (strBuf.length() > 0 ) {
									strBuf.append("#");
								}
								strBuf.append(item.getDescription());
							}
						}
                    }
					String str = strBuf.toString();
					// Splitting on '#' into a Hashtable keyed by each number removes duplicates:
					// '138#139#138' leaves two entries. The rejoined order follows hash
					// enumeration, not input order.
					Hashtable hash = new Hashtable();
					strBuf.setLength(0);
					for (int n=0; n<str.length(); n++){
						char ch = str.charAt(n);
						if (ch=='#'){
							hash.put(strBuf.toString(), strBuf.toString());
							strBuf.setLength(0);
						}else {
							strBuf.append(ch);
						}
					}
					if (strBuf.length()>0){
						hash.put(strBuf.toString(), strBuf.toString());
					}
					//去重后的号码重新以#号连接
					strBuf.setLength(0);
					Enumeration enumer = hash.elements();
					while (enumer.hasMoreElements()){
						String value = (String)enumer.nextElement();
						// Values of one trimmed character or fewer are left out, and so is the '#'
						// before them.
						if (strBuf.length()>0 && null !=value && value.trim().length()>1){
							strBuf.append("#");
						}
						if (null !=value && value.trim().length()>1){
							strBuf.append(value);
						}
					}
					// Overwrites the number field with the merged list, even when it is empty.
					mobileInput.setInputText(strBuf.toString());
					hash.clear();
					hash = null;
					strBuf = null;
					
				}
				
				DisplayCanvas.pushScreen(screen);
			}
		}
	}
	
	/**
	 * Clears the rows before starting ContactLoader, passing this object for both constructor
	 * arguments.
	 */
	private void refreshContacts(){
		contactListView.children.removeAllElements();
		ContactLoader task = new ContactLoader(this,this);
		task.start();
		
	}
	/**
	 * Accepts digits, '+', '-' and '#', so a '#'-joined list passes; an empty string passes too,
	 * leaving emptiness to sendMessage.
	 */
	private boolean isValidPhoneNumber(String str){
		boolean bln = true;
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch >= '0' && ch <= '9'){
				continue;
			}
			if (ch == '+'|| ch=='-'|| ch=='#'){
				continue;
			}
			bln = false;
			break;
		}
		return bln;
	}
	private void sendMessage(String msgDest,String msgContent){
		try {

			DisplayCanvas.logDebug("需发送好友:"+msgDest);
			DisplayCanvas.logDebug("需发送内容:"+msgContent);
			// Spaces, as in a phone book number "139 0013 9002", are dropped first, so blank input
			// reaches EmptyInputTask. Other characters are checked before the emptiness check.
			StringBuffer dest = new StringBuffer();
			for (int i = 0; i < msgDest.length(); i++) {
				if (msgDest.charAt(i) != ' ') {
					dest.append(msgDest.charAt(i));
				}
			}
			msgDest = dest.toString();
			if (!isValidPhoneNumber(msgDest)){
				EpgMainScreen.showMessage(screen,"含有不正确的电话号码，无法发送", null, null, 3000);
				return;
			}
			// Both texts must be non-blank after trimming; otherwise an EmptyInputTask thread
			// starts instead of any send.
			if (null != msgDest && null != msgContent && msgDest.trim().length() > 0
					&& msgContent.trim().length() > 0) {
				// Without '#', the whole text is one number and gets one SaveTask thread.
				if (msgDest.indexOf("#") < 0) {
					new Thread(new SaveTask(this, msgDest, msgContent)).start();
				} else {
					// With '#', numbers are split and deduplicated in a Hashtable, and each
					// distinct one longer than one trimmed character gets its own SaveTask thread;
					// '138#139#138' starts two threads and empty parts from '##' start none.
					Hashtable phones = new Hashtable();
					StringBuffer buf = new StringBuffer();
					for (int n = 0; n < msgDest.length(); n++) {
						char ch = msgDest.charAt(n);
						if (ch == '#') {
							phones.put(buf.toString(), buf.toString());
							buf.setLength(0);
						} else {
							buf.append(ch);
						}
					}
					if (buf.length() > 0) {
						phones.put(buf.toString(), buf.toString());
						buf = null;
					}
					Enumeration enumer = phones.elements();
					while (enumer.hasMoreElements()) {
						String phone = (String) enumer.nextElement();
						if (null != phone && phone.trim().length() > 1) {
							new Thread(new SaveTask(this, phone, msgContent))
									.start();
						}
					}
				}
			} else {
				new Thread(new EmptyInputTask(this)).start();
			}
		} catch (Exception e) {
		}
	}
	public void onKeyPressed(UiEvent event) {		
	}
	/**
	 * Sets a left margin of 240 with left 0, the reverse of the back-key exit that sets left 240,
	 * then calls show, schedules the panel with TaskScheduler and pushes it.
	 */
	public void showScreen() {
		screen.setMarginLeft(240);
		screen.setMarginTop(0);
		screen.setLeft(0);
		screen.setTop(0);
		screen.show();
		TaskScheduler.schedule(screen);
		DisplayCanvas.pushScreen(screen);
	}
	public Object[] getItems() {
		return data;
	}
	public void addLabel(String label) {
		
	}
	/**
	 * Any call returns to mode 0 and renames the right command. item must be a String[]; a
	 * MessageDisplayTask thread starts only when it has at least two entries and the second is
	 * non-null.
	 */
	public void addItem(Object item) {
		mode = 0;
		if (item != null) {
			if (screen.getRightCommand()!=null){
				screen.getRightCommand().setCaption("返  回");
			}
			String[] params = (String[])item;
			if (null!=params && params.length>1 && null !=params[1]){
				new Thread(new MessageDisplayTask (this, params)).start() ;
			}
		}
	}

	/**
	 * Package-level static accessors give other classes read access to the private panels, mode,
	 * unchecked icon and back button.
	 */
	static Panel getContactPickerForm(SmsComposeScreen owner) {
		return owner.contactPickerForm;
	}

	static int getMode(SmsComposeScreen owner) {
		return owner.mode;
	}

	static Image getUncheckedIcon(SmsComposeScreen owner) {
		return owner.uncheckedIcon;
	}

	static MenuItem getBackButton(SmsComposeScreen owner) {
		return owner.backButton;
	}

	static Panel getScreen(SmsComposeScreen owner) {
		return owner.screen;
	}
}
