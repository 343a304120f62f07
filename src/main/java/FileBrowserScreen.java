/*
 * Local-file browser screen for a 240x320 canvas UI. It lists storage roots and folders as tabs of
 * icon lists, plays video files, deletes entries and lets the user pick a new download directory.
 * Key events reach onKeyReleased, which sends soft keys and FIRE to menu actions, to folder
 * navigation through openEntry and showFolder, or to a confirmation dialog built by createDialog.
 * Before each navigation step the current folder, tab, focus, scroll offset and mode are pushed
 * onto navStack, and popState or restoreState rebuild the view from that history. Deletion runs on
 * a ConnectionWorker thread: startWork shows a spinner and clears the soft keys, and addItem and
 * the static accessors at the end serve the worker's return.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class FileBrowserScreen implements StateListener, DataCollection, CommandListener
{

	
	public static final String[] IMAGE_EXTENSIONS=new String[]{"png","jpg","gif"};
	/**
	 * Lower-case extensions compared exactly with a file's trimmed, lower-cased getExtension(). A
	 * match picks the video icon in showFolder and starts ProgramPlayer on FIRE.
	 */
	public static final String[] VIDEO_EXTENSIONS=new String[]{"mp4","3gp","amr","aac","acc"};
	/**
	 * Entry the pending action works on: the entry awaiting delete confirmation, the entry renamed
	 * from the text box, or the folder recorded when a download-directory change starts.
	 */
	private ResourceEntry selectedEntry; 
	/**
	 * Folder under which a confirmed name from the text box is created as a new directory.
	 */
	private ResourceEntry renameTarget; 
	/**
	 * Operation waiting for user input, using the STATE_ values as codes: STATE_ROOT is a delete
	 * awaiting confirmation, STATE_MOVE a download-directory change, STATE_SELECT a rename and
	 * STATE_RENAME a new folder. Zero means none.
	 */
	private byte pendingAction;
	/**
	 * Value pendingAction returns to once a new folder is created.
	 */
	private byte savedAction;
	// navigation history, newest entry last
	private Vector navStack=new Vector(); 
	/**
	 * Shared by all instances; it is created the first time the download menu is used and reused
	 * after that.
	 */
	public static DownloadPage transferDialog; 
	private ProgramPlayer player;
	
	private  TextBox nameInput;
	/**
	 * Compared with the entered text in commandAction; an equal name skips the file operation.
	 */
	private String lastName;
	private Command okCommand;
	private Command backCommand;
	/**
	 * Root panel holding the title, the foot and either navigator or driveForm, never both, as
	 * showPopup arranges.
	 */
	private Panel mainForm; 
	public StateListener returnTarget; 
	/**
	 * One tab per listed folder; each tab is a Panel tagged with its ResourceEntry that holds a
	 * ListView of the folder's children.
	 */
	private TabBar navigator; 
	/**
	 * Storage-root list shown inside driveForm while a location is being chosen.
	 */
	private ListView fileList; 
	private Panel driveForm; 
	private ScrollingLabel pathLabel;
	private ScrollingLabel titleBar; 
	private Panel footBar;
	MenuItem optionMenu;
	MenuItem deleteMenu;
	MenuItem confirmMenu;
	MenuItem downloadMenu;
	MenuItem changeDirMenu;
	MenuItem viewDirMenu;
	MenuItem backMenu;
	MenuItem exitMenu;
	MenuItem exitSoftKey;
	MenuItem helpMenuBar;

	private Image dirIcon; 
	private Image fileIcon; 
	private Image videoIcon;
	
	/**
	 * 0 while browsing; 1 or 2 while choosing a location, with 2 used for changing the download
	 * directory. openEntry and showFolder branch on it.
	 */
	private byte mode; 
	/**
	 * The STATE_ values name soft-key layouts for updateMenu and also serve as pendingAction
	 * codes.
	 */
	private final byte STATE_ROOT = 1; 
	private final byte STATE_FOLDER = 3; 
	private final byte STATE_SELECT = 4; 
	private final byte STATE_RENAME = 5; 
	private final byte STATE_MOVE = 6; 
	private final byte STATE_EXTRA = 7; 
	
	/**
	 * Set only between showLoading and the end of the background work.
	 */
	LoadingSpinner loadingIndicator; 
	/**
	 * Soft keys saved by showLoading and put back by addItem or hideLoading.
	 */
	MenuItem savedRightCommand; 
	MenuItem savedLeftCommand; 

	/**
	 * The text box and its two commands are built once and reused for every naming prompt. The
	 * icons load before initUi so the lists can use them.
	 */
	public FileBrowserScreen()
	{
		nameInput=new TextBox("请输入名字：",null,64,TextField.ANY);
		okCommand=new Command("确定", Command.OK , 0);
		backCommand=new Command("返回",Command.BACK,1);
		nameInput.addCommand(okCommand);
		nameInput.addCommand(backCommand);
		nameInput.setCommandListener(this);
		
		dirIcon=AppUtils.loadImage("/file_dir.png");
		fileIcon=AppUtils.loadImage("/file_file.png");
		videoIcon=AppUtils.loadImage("/file_video.png");
		 
		initUi();
	}

	/**
	 * Builds the whole widget tree for a fixed 240x320 screen. The title, foot and soft-key items
	 * start as copies of registry templates via copyStateTo, whose return value replaces the fresh
	 * instance.
	 */
	public void initUi()
	{
		mainForm=new Panel();
		mainForm.setId("explorer");
		mainForm.setLeft(0);
		mainForm.setTop(0);
		mainForm.setWidth(240);
		mainForm.setHeight(320);

		ScrollingLabel titleTemplate=(ScrollingLabel)ComponentRegistry.getComponent("title");
		titleBar=new ScrollingLabel();
		titleBar=(ScrollingLabel)titleTemplate.copyStateTo(titleBar);
		titleBar.setBackgroundImage("bot_line");
		titleBar.setAlign(1);
		titleBar.setCaption("本地文件");

		Panel footTemplate=(Panel)ComponentRegistry.getComponent("foot");
		footBar=new Panel();
		footBar=(Panel)footTemplate.copyStateTo(footBar);
		footBar.setBackgroundImage("bot_line");
		footBar.setAlign(1);
		footBar.valid=false;
		
		MenuItem exitTemplate=(MenuItem)ComponentRegistry.getComponent("exit");
		backMenu=new MenuItem();
		backMenu=(MenuItem)exitTemplate.copyStateTo(backMenu);
		backMenu.setSideByName("RIGHT");
		backMenu.setCaption("返  回");
		
		exitSoftKey=new MenuItem();
		exitSoftKey=(MenuItem)exitTemplate.copyStateTo(exitSoftKey);
		exitSoftKey.setCaption("退  出");
		exitSoftKey.setSideByName("RIGHT");
		
		mainForm.addChild(titleBar);
		mainForm.addChild(footBar);
		mainForm.setListener(this);
		
		navigator=new TabBar();
		navigator.setId("navigator");
		navigator.setLeft(0);
		// The navigator fills the space between title and foot. With a 30-pixel title and a
		// 30-pixel foot it starts at 30 and is 320-30-30 = 260 high.
		navigator.setTop(titleBar.getHeight());
		navigator.setWidth(240);
		navigator.setHeight(320-footBar.getHeight()-titleBar.getHeight());
		navigator.setAlignFromString("CENTER");
		navigator.setSelected(true);

		driveForm=new Panel();
		driveForm.setId("drivForm");
		driveForm.setLeft(navigator.getLeft());
		driveForm.setTop(navigator.getTop());
		driveForm.setWidth(navigator.getWidth());
		driveForm.setHeight(navigator.getHeight());
		driveForm.setEnabled(true);
		driveForm.setDrawBorder(false);
		driveForm.setSelected(true);

		pathLabel=new ScrollingLabel();
		pathLabel.setLeft(driveForm.getLeft()+10);
		pathLabel.setTop(driveForm.getTop()+10);
		pathLabel.setWidth(driveForm.getWidth()-20);
		// Two lines of the small font, enough for the wrapped prompt or path.
		pathLabel.setHeight(UiConstants.smallFont.getHeight()*2);
		pathLabel.setDrawBorder(false);
		pathLabel.setText("请选择一个位置：");

		fileList=new ListView();
		fileList.setId("drivSelector");
		fileList.setLeft(driveForm.getLeft());
		fileList.setTop(pathLabel.getTop()+pathLabel.getHeight());
		fileList.setWidth(driveForm.getWidth());
		// The list takes whatever height is left below the path label inside the navigator-sized
		// area.
		fileList.setHeight(navigator.getHeight()-fileList.getTop());
		fileList.setMode(ListView.MODE_UD);
		fileList.setAlignFromString("CENTER");
		fileList.setDrawBorder(false);
		fileList.setTextColor(0xFFFFFF);
		fileList.setSelected(true);
		driveForm.addChild(pathLabel);
		driveForm.addChild(fileList);
		driveForm.setActiveChild(fileList);

		
		// The option menu copies the template's geometry and look one property at a time, so its
		// children can be swapped freely by updateMenu.
		MenuItem optionTemplate=(MenuItem)ComponentRegistry.getComponent("optionMenu");
		optionMenu=new MenuItem();
		optionMenu.setLeft(optionTemplate.getLeft());
		optionMenu.setTop(optionTemplate.getTop());
		optionMenu.setWidth(optionTemplate.getWidth());
		optionMenu.setHeight(optionTemplate.getHeight());
		optionMenu.setSide(optionTemplate.getSide());
		optionMenu.setCaption(optionTemplate.getTextString());
		optionMenu.setMode(optionTemplate.getMode());
		optionMenu.setDrawBorder(optionTemplate.isDrawBorder());
		optionMenu.setTextColor(optionTemplate.getTextColor());
		
		helpMenuBar=new MenuItem();
		helpMenuBar.setWidth(110);
		helpMenuBar.setMode(0);
		helpMenuBar.setBackgroundImage("menu_bar");
		helpMenuBar.setAlignFromString("BOTTOM");
		helpMenuBar.setTextColor(0);
		helpMenuBar.setFillColor(0xffffff);
		helpMenuBar.setDrawBorder(true);
		helpMenuBar.setFocusColor(0xffffff);
		helpMenuBar.setShowFrame(false);
		helpMenuBar.setCaption("帮  助");
		helpMenuBar.setId("help");
		
		
		// All popup items share the same 110-pixel style and differ only in caption and id;
		// onKeyReleased tells them apart by object identity.
		deleteMenu=new MenuItem();
		deleteMenu.setWidth(110);
		deleteMenu.setMode(0);
		deleteMenu.setBackgroundImage("menu_bar");
		deleteMenu.setAlignFromString("BOTTOM");
		deleteMenu.setTextColor(0);
		deleteMenu.setFillColor(0xffffff);
		deleteMenu.setDrawBorder(true);
		deleteMenu.setFocusColor(0xffffff);
		deleteMenu.setShowFrame(false);
		deleteMenu.setCaption("删  除");
		deleteMenu.setId("del");
		
		confirmMenu=new MenuItem();
		confirmMenu.setWidth(110);
		confirmMenu.setMode(0);
		confirmMenu.setBackgroundImage("menu_bar");
		confirmMenu.setAlignFromString("BOTTOM");
		confirmMenu.setTextColor(0);
		confirmMenu.setFillColor(0xffffff);
		confirmMenu.setDrawBorder(true);
		confirmMenu.setFocusColor(0xffffff);
		confirmMenu.setShowFrame(false);
		confirmMenu.setCaption("保  存");
		confirmMenu.setId("confirm");
		
		downloadMenu=new MenuItem();
		downloadMenu.setWidth(110);
		downloadMenu.setMode(0);
		downloadMenu.setBackgroundImage("menu_bar");
		downloadMenu.setAlignFromString("BOTTOM");
		downloadMenu.setTextColor(0);
		downloadMenu.setFillColor(0xffffff);
		downloadMenu.setDrawBorder(true);
		downloadMenu.setFocusColor(0xffffff);
		downloadMenu.setShowFrame(false);
		downloadMenu.setCaption("下载管理");
		downloadMenu.setId("downloadList");
		
		changeDirMenu=new MenuItem();
		changeDirMenu.setWidth(110);
		changeDirMenu.setMode(0);
		changeDirMenu.setBackgroundImage("menu_bar");
		changeDirMenu.setAlignFromString("BOTTOM");
		changeDirMenu.setTextColor(0);
		changeDirMenu.setFillColor(0xffffff);
		changeDirMenu.setDrawBorder(true);
		changeDirMenu.setFocusColor(0xffffff);
		changeDirMenu.setShowFrame(false);
		changeDirMenu.setCaption("更改下载目录");
		changeDirMenu.setId("selectSaveDir");
		
		viewDirMenu=new MenuItem();
		viewDirMenu.setWidth(110);
		viewDirMenu.setMode(0);
		viewDirMenu.setBackgroundImage("menu_bar");
		viewDirMenu.setAlignFromString("BOTTOM");
		viewDirMenu.setTextColor(0);
		viewDirMenu.setFillColor(0xffffff);
		viewDirMenu.setDrawBorder(true);
		viewDirMenu.setFocusColor(0xffffff);
		viewDirMenu.setShowFrame(false);
		viewDirMenu.setCaption("查看下载位置");
		viewDirMenu.setId("getSaveDir");
		
		exitMenu=new MenuItem();
		exitMenu.setWidth(110);
		exitMenu.setMode(0);
		exitMenu.setBackgroundImage("menu_bar");
		exitMenu.setAlignFromString("BOTTOM");
		exitMenu.setTextColor(0);
		exitMenu.setFillColor(0xffffff);
		exitMenu.setDrawBorder(true);
		exitMenu.setFocusColor(0xffffff);
		exitMenu.setShowFrame(false);
		exitMenu.setCaption("退  出");
		exitMenu.setId("exit");
		
	}

	public void onPause(){}

	/**
	 * Lists every storage root in driveForm with its free space. It records mode so that FIRE on a
	 * root later opens it in selection mode, and it uses the back-only soft-key layout.
	 */
	public void showStorageRoots(byte mode)
	{
		closePopup();
		this.mode=mode;
		fileList.children.removeAllElements();
		ResourceEntry[] roots=FileUtils.listRootEntries(false);
		if(roots!=null)
		{
			long[] freeSpace=new long[roots.length];
			for(int i=0;i< freeSpace.length;i++)
			{
				try
				{
					// availableSize can throw for an unreadable root; such a root counts as 0
					// bytes and the loop goes on.
					freeSpace[i]=FileUtils.availableSize(roots[i]);
				}
				catch(Exception e)
				{
					freeSpace[i]=0;
				}

				IconTextItem item=new IconTextItem();	
				item.setCaption(roots[i].getQualifiedName());
				String freeSpaceStr=FileUtils.formatSize(freeSpace[i]);
				// A null from formatSize marks the root as unavailable.
				if(freeSpaceStr!=null)
				{
					item.setDescription("可用空间："+freeSpaceStr);
				}
				else
				{
					item.setDescription("不可用");
				}

				// The tag is the entry that the rest of the class reads back from a focused row.
				item.setTag(roots[i]);
				item.setIcon(dirIcon);
				fileList.addChild(item);

			}

		}
		showPopup(driveForm);
		updateMenu(STATE_RENAME);

	}

	/**
	 * Rebuilds the option menu and both soft keys for a layout. STATE_ROOT puts exit on the right
	 * and STATE_FOLDER back; STATE_SELECT and STATE_RENAME have only back, STATE_MOVE only exit,
	 * and STATE_EXTRA offers exit and save. Any other value just empties the option menu.
	 */
	private void updateMenu(int state)
	{
		// Clearing first keeps items from piling up over repeated calls.
		optionMenu.children.removeAllElements();
		if(state==STATE_ROOT)
		{
			optionMenu.addChild(helpMenuBar);
			optionMenu.addChild(viewDirMenu);
			optionMenu.addChild(changeDirMenu);
			optionMenu.addChild(downloadMenu);
			optionMenu.addChild(deleteMenu);
			mainForm.setRightCommand(exitSoftKey);
			mainForm.setLeftCommand(optionMenu);
		}
		else if(state==STATE_FOLDER)
		{
			optionMenu.addChild(exitMenu);
			optionMenu.addChild(helpMenuBar);
			optionMenu.addChild(viewDirMenu);
			optionMenu.addChild(changeDirMenu);
			optionMenu.addChild(downloadMenu);
			optionMenu.addChild(deleteMenu);
			mainForm.setLeftCommand(optionMenu);
			mainForm.setRightCommand(backMenu);
		}
		else if(state==STATE_SELECT)
		{
			mainForm.setLeftCommand(null);
			mainForm.setRightCommand(backMenu);
		}
		else if (state==STATE_EXTRA)
		{
			optionMenu.addChild(exitMenu);
			optionMenu.addChild(confirmMenu);
			mainForm.setLeftCommand(optionMenu);
			mainForm.setRightCommand(backMenu);
		}
		else if(state==STATE_RENAME)
		{
			mainForm.setLeftCommand(null);
			mainForm.setRightCommand(backMenu);
		}
		else if(state==STATE_MOVE)
		{
			mainForm.setLeftCommand(null);
			mainForm.setRightCommand(exitSoftKey);
		}

	}

	/**
	 * On entry it restores the newest saved position, or the root folder if the history is empty.
	 * It then shows and schedules the form, pushes it on the canvas and makes this the
	 * TaskDispatcher listener.
	 */
	public void showScreen()
	{
		
		popState(true);
		mainForm.setMarginLeft(240);
		mainForm.setMarginTop(0);
		mainForm.setLeft(0);
		mainForm.setTop(0);
		mainForm.show();		
		TaskScheduler.schedule(mainForm);
		DisplayCanvas.pushScreen(mainForm);
		TaskDispatcher.listener=this;
		
		// A saved directory that no longer exists is cleared, so the warning below covers it as
		// well.
		if(!FileUtils.fileExists(DownloadManager.saveDir))
		{
			DownloadManager.saveDir=null;
		}
		if(DownloadManager.saveDir==null)
		{
			mainForm.popup=createDialog(mainForm,"无法创建默认的下载文件保存目录，请按 [选项] 进入 [更改下载目录] 进行手动设置",(byte)1);
		}
		
		
	}
	
	/**
	 * Browsing mode, with each root as its own tab.
	 */
	public void showRootFolder()
	{
		mode=0;
		showFolder(FileUtils.listRootEntries(true),(byte)0);
	}
	

	/**
	 * Opens an entry according to mode. While browsing, null or a root directory shows all roots
	 * as tabs and any other directory a single tab. In modes 1 and 2, null returns to the root
	 * list and a directory opens in one tab with listing type 1. Files and other modes do nothing.
	 */
	private void openEntry(ResourceEntry childRef)
	{
		if(mode==0)
		{
			if(childRef==null)
			{
				showRootFolder();
			}
			else if(childRef!=null&&childRef.isDirectory()) //直接进入下一级目录
			{
				if(childRef.getParent()==null)
				{
					showRootFolder();
				}
				else
				{
					showFolder(new ResourceEntry[]{childRef},(byte)0);
				}
			}
		}
		else if(mode==1||mode==2)
		{
			if(childRef==null)
			{
				showStorageRoots(mode);
			}
			else if(childRef.isDirectory())
			{
				showFolder(new ResourceEntry[]{childRef},(byte)1);
			}
		}
	}

	/**
	 * Rebuilds the navigator with one tab per entry, and only the first entry picks the soft-key
	 * layout. A null or empty array gives a single "[空]" tab with the exit-only layout and a
	 * message row.
	 */
	private void showFolder(ResourceEntry[] entrys,byte type)
	{
		navigator.clearTabs();
		if(entrys!=null&&entrys.length>0)
		{
			for(int i=0;i< entrys.length;i++)
			{
				if(i==0)
				{
					if(mode==0)
					{
						if(entrys[i].getParent()==null)
						{
							updateMenu(STATE_ROOT);
						}
						else
						{
							updateMenu(STATE_FOLDER);
						}
					}
					else if(mode==1)
					{
						if(entrys[i]==null)
						{
							updateMenu(STATE_RENAME);
						}
						else
						{
							updateMenu(STATE_SELECT);
						}
					}
					else if(mode==2)
					{
						if(entrys[i]==null)
						{
							updateMenu(STATE_RENAME);
						}
						else
						{
							updateMenu(STATE_EXTRA);
						}
					}
				}
				Panel listForm=new Panel();
				listForm.setId("listForm");
				listForm.setTag(entrys[i]);
				navigator.addTab(entrys[i].getQualifiedName(),listForm);
				navigator.setFirstVisible(0);
				ListView newFileList=new ListView();	
				newFileList.setId("fileList");
				newFileList.setDrawBorder(false);	
				newFileList.setLeft(listForm.getLeft());
				newFileList.setTop(listForm.getTop());
				newFileList.setWidth(listForm.getWidth());
				newFileList.setHeight(listForm.getHeight());	
				newFileList.setMode(ListView.MODE_UD);
				newFileList.setSelected(true);
				newFileList.setTextColor(0xFFFFFF);
				listForm.addChild(newFileList);
				listForm.setActiveChild(newFileList);
				listForm.setEnabled(true);
				listForm.setDrawBorder(false);	
				listForm.selectable = true;
				// type is passed straight through: 0 while browsing and 1 from the selection
				// modes.
				ResourceEntry[] childs=FileUtils.listChildren(entrys[i],type);
				if(childs!=null)
				{
					for(int j=0;j< childs.length;j++)
					{

						IconTextItem item=new IconTextItem();
						item.setCaption(childs[j].getQualifiedName());
						item.setTag(childs[j]);
						newFileList.addChild(item);

						// Directories get only the folder icon; files also get their formatted
						// size as the description.
						if(childs[j].isDirectory())
						{
							item.setIcon(dirIcon);
						}
						else
						{
							item.setDescription(FileUtils.formatSize(childs[j].getSize()));
							String extension=childs[j].getExtension();

							// A missing extension becomes a single space, so the comparisons below
							// never see null and never match.
							if(extension==null) extension=" ";
							else extension=extension.toLowerCase().trim();

							boolean finded=false;
							
							// A file whose getExtension() matches a video extension gets the
							// video icon; every other file gets the plain file icon.
							if(finded==false)
							{
								for(int k=0;k< VIDEO_EXTENSIONS.length;k++)
								{
									if(extension.equals(VIDEO_EXTENSIONS[k]))
									{
										item.setIcon(videoIcon);
										finded=true;
									}
								}
							}
							if(finded==false)
							{
								item.setIcon(fileIcon);
							}
						}
					}
				}
				else
				{
					// The placeholder row has no tag, so menu actions on it fall back to the tab's
					// own entry.
					IconTextItem item=new IconTextItem();
					item.setCaption("[文件夹为空]");
					newFileList.addChild(item);
				}
				// Focus starts on the first row with no scroll.
				newFileList.setFocusAndOffset(0,0);
				newFileList.setSelected(true);
			}
		}
		else
		{
			updateMenu(STATE_MOVE);
			Panel listForm=new Panel();
			listForm.setId("listForm");
			navigator.addTab("[空]",listForm);
			ListView newFileList=new ListView();	
			newFileList.setId("fileList");
			newFileList.setDrawBorder(false);	
			newFileList.setLeft(listForm.getLeft());
			newFileList.setTop(listForm.getTop());
			newFileList.setWidth(listForm.getWidth());
			newFileList.setHeight(listForm.getHeight());	
			newFileList.setMode(ListView.MODE_UD);
			newFileList.setSelected(true);
			newFileList.setTextColor(0xFFFFFF);
			listForm.addChild(newFileList);
			listForm.setActiveChild(newFileList);
			IconTextItem item=new IconTextItem();
			item.setCaption("没有可读磁盘");
			newFileList.addChild(item);
		}
		
		showPopup(navigator);

	}

	/**
	 * Replaces any popup on the parent with a centred dialog. Type 2 gets OK on the left and
	 * cancel on the right, type 1 a single OK on the right, and other types no soft-key text. It
	 * sets parentComponent.popup itself, so the callers' own assignment repeats it.
	 */
	public static DialogBox createDialog(Component parentComponent,String message,byte type)
	{
		if(parentComponent.popup!=null)
		{
			parentComponent.popup.release();
			parentComponent.popup=null;
		}

		DialogBox messageBox=new DialogBox();
		messageBox.setVisible(true);
		messageBox.setId("userinfotip");
		messageBox.setText("   "+message);

		messageBox.setMaxWidth(210);
		messageBox.setMaxHeight(290);
		// Centring uses the size the text gave the box: a box 210 wide sits at (240-210)>>1 = 15.
		messageBox.setLeft((240-messageBox.getWidth())>>1);
		messageBox.setTop((320-messageBox.getHeight())>>1);
		messageBox.setFillColor(0xFFFFFF);
		
		Component titleBar=new Component();
		titleBar.setWidth(messageBox.getWidth());
		titleBar.setHeight(messageBox.getFooterHeight());
		titleBar.setBackgroundImage("bot_line");
		titleBar.setAlign(1);
		messageBox.setFooterImage(titleBar.getBackground());
		
		messageBox.setSelected(true);
		if(type==2)
		{
			messageBox.setLeftText("确定");
			messageBox.setRightText("取消");
		}
		else if(type==1)
		{
			messageBox.setRightText("确定");
		}
		parentComponent.popup=messageBox;
		messageBox.show();
		return messageBox;
	}

	/**
	 * Releases and forgets the form's current dialog, if there is one.
	 */
	private void closePopup()
	{
		if(mainForm.popup!=null)
		{
			mainForm.popup.release();
			mainForm.popup=null;
		}
	}

	/**
	 * Handles every form event. While a dialog is up, only a left-soft-key confirmation of a
	 * pending delete does anything; any other key closes the dialog and drops a pending delete.
	 */
	public void onKeyReleased(UiEvent event)
	{
		if(event==null) return;

		if(event.getView()instanceof DialogBox)
		{
			try
			{
				// confirmed deletion with the left soft key
				if(pendingAction==STATE_ROOT&&event.getKeyCode()==-6)
				{
					// The parent folder and the current view are saved before the worker starts,
					// so the history can return there once the entry is gone. pendingAction stays
					// STATE_ROOT for the worker to read.
					pushState(selectedEntry.getParent(),navigator.getSelectedIndex(),navigator.getFirstVisible(),((ListView)navigator.getActiveChild().getActiveChild()).getFocusIndex(),((ListView)navigator.getActiveChild().getActiveChild()).getScrollOffset(),mode);
					startWork(selectedEntry,null);
				}
				else if(pendingAction==STATE_ROOT) pendingAction=0;
				closePopup();
			}
			catch(Exception e)
			{
				// A failure here, such as a null entry or an active child that is not a list,
				// becomes a one-button dialog with the message, or with the exception text if the
				// message is null.
				closePopup();
				if(e.getMessage()==null)
				{
					mainForm.popup=createDialog(mainForm,e.toString(),(byte)1);
				}else
				{
					mainForm.popup=createDialog(mainForm,e.getMessage(),(byte)1);
				}
			}
			return;
		}

		// This key drives the right-side items backMenu and exitSoftKey; an open option menu is
		// closed instead.
		if(event.getKeyCode()==-7)
		{
			if(optionMenu.isExpanded())
			{
				optionMenu.onExit();
			}
			else 
			{
				if(event.getSource() instanceof MenuItem)
				{
					if(event.getSource()==exitSoftKey)
					{
						// Exit leaves the screen and clears the whole history.
						goBack();
					}
					else if(event.getSource()==backMenu)
					{
						if(mainForm.getActiveChild()==navigator)
						{
							// Back steps one level up the history in either view.
							popState(false);
						}
						else if(mainForm.getActiveChild()==driveForm)
						{
							popState(false);
						}

					}
					return;
				}


			}
			return;
		}

		// FIRE covers both option-menu picks and activation of a list item.
		if(event.getKeyCode()==Canvas.FIRE)
		{
			
			// Menu items act on the focused row; without a tab, list or focused row nothing
			// happens.
			if(event.getSource() instanceof MenuItem)
			{
				if(navigator.getActiveChild()==null) return;
				Panel listForm=(Panel)navigator.getActiveChild();
				if(listForm.getActiveChild()==null) return;
				ListView fileList=(ListView)listForm.getActiveChild();
				if(fileList.getActiveChild()==null) return;
				// Placeholder rows have no tag, which gives a null targetEntry.
				ResourceEntry targetEntry=(ResourceEntry)((IconTextItem)fileList.getActiveChild()).getTag();
				MenuItem menu=(MenuItem)event.getSource();
				
				try
				{
					if(menu==viewDirMenu)
					{
						String path=DownloadManager.saveDir;
						String tip="";
						
						if(path==null)
						{
							tip="下载文件当前保存位置为空";
						}
						else
						{
							if(path.startsWith("file://"))
							{
								path=path.substring("file://".length(),path.length());
							}
							
							tip="下载文件当前保存位置: "+path;
						}
						mainForm.popup=createDialog(mainForm,tip,(byte)1);
						return;
					}
					if(menu==downloadMenu)
					{
						if(transferDialog==null)
						{
							transferDialog=new DownloadPage();
						}
						transferDialog.listener=this;
						transferDialog.showScreen();
						// The folder is saved after the download page is shown, so a later
						// showScreen on this screen reopens it.
						pushState((ResourceEntry)(listForm).getTag(),navigator.getSelectedIndex(),navigator.getFirstVisible(),((ListView)navigator.getActiveChild().getActiveChild()).getFocusIndex(),((ListView)navigator.getActiveChild().getActiveChild()).getScrollOffset(),mode);
						return;
					}
					if(menu==exitMenu)
					{
						goBack();
						return;
					}
					if(menu==helpMenuBar)
					{
						MessageScreen helpDialog=new MessageScreen("帮  助","-本地文件操作说明-\n"
								+"1.下载任务管理：通过[选项]菜单中的[下载管理]功能可查看、暂停、开始或删除下载任务\n"
								+"2.下载目录设置: 打开[选项]菜单中的[更改下载目录]功能进入下载目录设置界面，选择手机内存或存储卡中一个目录，然后选择选项中的[保存]来更改下载目录或选择[退出]取消更改并退出本地文件\n"
								+"3.查看当前下载目录: 通过[选项]菜单中的[查看下载位置]可查看当前下载保存目录");
						helpDialog.listener=this;
						helpDialog.showScreen();
						return;
					}
					
					if(targetEntry!=null)
					{
						if(menu==deleteMenu)
						{

							selectedEntry=targetEntry;
							pendingAction=STATE_ROOT;

							StringBuffer msg=new StringBuffer();
							String entryName=targetEntry.getQualifiedName();
							// Names of 18 or more characters are cut to the first 18 plus "...": a
							// 25-character name shows 18 characters and the dots.
							if(entryName.length()<18)
							{
								entryName=entryName;
							}else
							{
								entryName=entryName.substring(0,18)+"...";
							}
							if(targetEntry.isDirectory())
							{

								msg.append("将会删除文件夹 ");
								msg.append(entryName);
								msg.append(" 及其所有文件和子文件夹！是否继续？");
							}
							else
							{
								msg.append("删除文件 ");
								msg.append(entryName);
								msg.append("!是否继续？");
							}
							// The answer to this two-button dialog arrives back in the DialogBox
							// branch above.
							mainForm.popup=createDialog(mainForm,msg.toString(),(byte)2);
						}

						else if(menu==changeDirMenu)
						{
							// Saves the folder being viewed in the current mode, then switches to
							// mode 2 and the root list to pick the new directory.
							pushState(targetEntry.getParent(),navigator.getSelectedIndex(),navigator.getFirstVisible(),((ListView)navigator.getActiveChild().getActiveChild()).getFocusIndex(),((ListView)navigator.getActiveChild().getActiveChild()).getScrollOffset(),mode);
							selectedEntry=targetEntry.getParent();
							pendingAction=STATE_MOVE;
							showStorageRoots((byte)2);
						}
						else if(menu==confirmMenu)
						{
							// Saves the folder that holds the focused row, which is the folder
							// being viewed.
							saveDownloadDir(selectedEntry,targetEntry.getParent());
						}
					}else
					{
						// With only a placeholder row focused, the tab's own entry stands for the
						// folder being viewed.
						targetEntry=(ResourceEntry)navigator.getActiveChild().getTag();

						if(menu==changeDirMenu)
						{
							pushState(targetEntry,navigator.getSelectedIndex(),navigator.getFirstVisible(),((ListView)navigator.getActiveChild().getActiveChild()).getFocusIndex(),((ListView)navigator.getActiveChild().getActiveChild()).getScrollOffset(),mode);
							selectedEntry=targetEntry;
							pendingAction=STATE_MOVE;
							showStorageRoots((byte)2);
						}
						else if(menu==confirmMenu)
						{
							saveDownloadDir(selectedEntry,targetEntry);
						}
					}

				}catch(Exception e)
				{
					e.printStackTrace();
					if(e.getMessage()==null)
					{
						mainForm.popup=createDialog(mainForm,"错误："+e.toString(),(byte)1);
					}else
					{
						mainForm.popup=createDialog(mainForm,"错误："+e.getMessage(),(byte)1);
					}
				}

			}
			else if(mainForm.getActiveChild()==navigator)
			{
				if(navigator.getActiveChild()==null)
				{
					return;
				}
				if(((Panel)navigator.getActiveChild()).getActiveChild()==null)
				{
					return;
				}
				// Only rows whose event source is a ResourceEntry are acted on.
				if(event.getSource()==null||!(event.getSource() instanceof ResourceEntry))
				{
					return;
				}
				ResourceEntry entry=(ResourceEntry)event.getSource();
				// Files count only if their extension is a video one; they play by full name,
				// after the folder is saved in the history.
				if(!entry.isDirectory())
				{
					String type=entry.getExtension();
					if(type==null)type=" ";
					else type=type.toLowerCase().trim();
					boolean video=false;
					for(int i=0;i< VIDEO_EXTENSIONS.length;i++)
					{
						if(type.equals(VIDEO_EXTENSIONS[i]))
						{
							video=true;
							break;
						}
					}
					if(video)
					{
						pushState(entry.getParent(),navigator.getSelectedIndex(),navigator.getFirstVisible(),((ListView)navigator.getActiveChild().getActiveChild()).getFocusIndex(),((ListView)navigator.getActiveChild().getActiveChild()).getScrollOffset(),mode);
						player= new ProgramPlayer();
						player.listener=this;
						player.setUrl(entry.getFullName());
						player.setPlayType(0);
						player.play();
					}
					return;
				}

				// Directories are entered after the parent's view is saved for back.
				pushState(entry.getParent(),navigator.getSelectedIndex(),navigator.getFirstVisible(),((ListView)navigator.getActiveChild().getActiveChild()).getFocusIndex(),((ListView)navigator.getActiveChild().getActiveChild()).getScrollOffset(),mode);
				openEntry(entry);
			}
			else if(mainForm.getActiveChild()==driveForm)
			{
				if(driveForm.getActiveChild()==null)
				{
					return;
				}
				if(event.getSource()==null||!(event.getSource() instanceof ResourceEntry))
				{
					return;
				}
				ResourceEntry entry=(ResourceEntry)event.getSource();

				if(entry.isDirectory())
				{
					// In the root list, the navigator's tab values are saved together with
					// driveForm's own focus and offset.
					pushState(entry.getParent(),navigator.getSelectedIndex(),navigator.getFirstVisible(),((ListView)driveForm.getActiveChild()).getFocusIndex(),((ListView)driveForm.getActiveChild()).getScrollOffset(),mode);
					openEntry(entry);
				}

			}
		}

	}

	public void onKeyPressed(UiEvent event){}

	/**
	 * Callback when background work ends: it removes the loading indicator, enables the form and
	 * the navigator again and puts back the soft keys showLoading took away.
	 */
	public void addItem(Object data)
	{
		mainForm.setEnabled(true);
		navigator.setEnabled(true);
		if(this.loadingIndicator!=null)
		{
			loadingIndicator.deactivate();
			mainForm.removeChild(loadingIndicator);		
			loadingIndicator.release();
			loadingIndicator=null;
			mainForm.setRightCommand(savedRightCommand);
			mainForm.setLeftCommand(savedLeftCommand);
		}
		
		if(data==null) 
		{
			return;
		}
		
		

	}

	public void addLabel(String label)
	{

	}
	
	/**
	 * Locks the navigator, adds a spinner and hides both soft keys, saving them for addItem or
	 * hideLoading. The spinner ends 30 pixels above the bottom: its top is 320-80-30 = 210.
	 */
	public void showLoading()
	{
		navigator.setEnabled(false);
		
		loadingIndicator=new LoadingSpinner();
		loadingIndicator.setCaption("请稍候..");
		loadingIndicator.setLeft(50);
		loadingIndicator.setWidth(140);
		loadingIndicator.setHeight(80);
		loadingIndicator.setTop(320-loadingIndicator.getHeight()-30);
		
		Image[] loadingIndicatorIcons=ImageUtil.splitFrames(((Image)UiConstants.imageCache.get("loading_1")));
		loadingIndicator.setFrames(loadingIndicatorIcons);
		loadingIndicator.setMode(1);
		loadingIndicator.setTextColor(0);
		
		TaskScheduler.schedule(loadingIndicator);
	
		
		if(!mainForm.children.contains(loadingIndicator))
		{
			mainForm.addChild(loadingIndicator);
		}
		savedRightCommand=mainForm.getRightCommand();
		savedLeftCommand=mainForm.getLeftCommand();
		mainForm.setRightCommand(null);
		mainForm.setLeftCommand(null);
	}

	/**
	 * Unlike addItem, it restores the saved soft keys even when there is no spinner, and it leaves
	 * mainForm's enabled state alone.
	 */
	private void hideLoading()
	{
		navigator.setEnabled(true);
		if(loadingIndicator!=null)
		{
			loadingIndicator.deactivate();
			mainForm.removeChild(loadingIndicator);
			loadingIndicator.release();
			loadingIndicator=null;
		}
		mainForm.setRightCommand(savedRightCommand);
		mainForm.setLeftCommand(savedLeftCommand);


	}

	public Object[] getItems()
	{
		return null;
	}

	/**
	 * Hands the display to returnTarget and drops all history, so the next showScreen starts at
	 * the root folder. Without a returnTarget it does nothing.
	 */
	private void goBack()
	{
		if(returnTarget==null) return;
		
		navStack.removeAllElements();
		
		if(mainForm.popup!=null)
		{
			mainForm.popup=null;
		}
		returnTarget.showScreen();
		DisplayCanvas.previousScreen=null;
		if(returnTarget instanceof EpgMainScreen)
		{
			// For the EPG screen the form gets margin 0 and left 240, the reverse of showScreen's
			// margin 240 and left 0, and is then exited and scheduled.
			mainForm.setMarginLeft(0);
			mainForm.setMarginTop(0);
			mainForm.setLeft(240);
			mainForm.setTop(0);
			mainForm.onExit();
			TaskScheduler.schedule(mainForm);
		}
	}
	
	private void startWork(ResourceEntry from,ResourceEntry to)
	{
		// The spinner goes up before the thread starts, so the UI is already locked while the
		// worker runs.
		showLoading();
		new Thread(new ConnectionWorker(this,from,to)).start();
		
	}
	
	/**
	 * Removes both views before adding the requested one, so mainForm's active child tells
	 * onKeyReleased which view is showing.
	 */
	private void showPopup(Component popup)
	{
		mainForm.removeChild(navigator);
		mainForm.removeChild(driveForm);
		if(!mainForm.children.contains(popup))
		{
			mainForm.addChild(popup);
		}
		mainForm.setActiveChild(popup);
	}


	/**
	 * Handles the naming text box: OK applies the rename or new folder that pendingAction selects,
	 * and back just returns.
	 */
	public void commandAction(Command c, Displayable s)
	{
		if(c==okCommand)
		{
			String key=nameInput.getString();
			// An empty name is ignored and the box stays on screen.
			if(key==null
					||key.length()<=0)
			{
				return;
			}
			try
			{
				// A name equal to lastName skips the operation but still returns to the browser.
				if(lastName==null||!lastName.equals(key))
				{
					if(pendingAction==STATE_SELECT)
					{	
						if(!selectedEntry.isDirectory()&&selectedEntry.getExtension()!=null)
						{
							// The rename keeps the file's extension. For example, entering "clip"
							// for an entry whose getExtension() is "mp4" gives "clip.mp4".
							key=key+"."+selectedEntry.getExtension();
						}
						FileUtils.renameEntry(selectedEntry,key);
					}
					else if(pendingAction==STATE_RENAME)
					{	
						// pendingAction is restored before makeDir, so it is back even if makeDir
						// throws.
						this.pendingAction=savedAction;
						FileUtils.makeDir(renameTarget,key);
					}
				}
				returnToBrowser();
			}
			catch(Exception e)
			{
				// Failures show an alert over the text box, which comes back when the alert is
				// dismissed so the name can be corrected.
				showError(e.getMessage());
			}
		}
		else if(c==backCommand)
		{
			returnToBrowser();
		}
	}

	/**
	 * Reopens the last saved view, or leaves the screen if there is none, then gives the display
	 * back to the main canvas in full-screen mode.
	 */
	public void returnToBrowser()
	{
		popState(false);
		WonHot.setScreen(WonHot.mainScreen);
		WonHot.mainScreen.setFullScreenMode(true);			
	}

	private void showError(String msg)
	{
		Alert alert=new Alert("提示：",msg,null,AlertType.CONFIRMATION);		
		alert.addCommand(Alert.DISMISS_COMMAND);
		alert.setTimeout(Alert.FOREVER);
		WonHot.display.setCurrent(alert,nameInput);
	}

	/**
	 * Stores the chosen folder's full name in FileUtils, DownloadManager and the user profile, and
	 * saves the profile whatever happens. It then unwinds the history to the browsing view saved
	 * before the change began.
	 */
	private void saveDownloadDir(ResourceEntry fromEntry,ResourceEntry toEntry)
	{
		String savePath=toEntry.getFullName();
		try
		{
			FileUtils.savePath=savePath;
			DownloadManager.saveDir=savePath;
			UserProfile.instance.savePath=savePath;
		}catch(Exception e)
		{
			DisplayCanvas.logDebug("saveDownloadUrl err:"+e);
			mainForm.popup=createDialog(mainForm,"您选择的目录可能是系统盘的根目录，无法在该目录下创建文件或者文件夹，请重新选择",(byte)1);
		}
		UserProfile.save(UserProfile.instance);
		restoreState((byte)0);
	}

	/**
	 * Records a ChunkInfo snapshot of the folder to reopen, tab index, first visible tab, list
	 * focus, scroll offset and mode.
	 */
	private void pushState(ResourceEntry target,int selectedIndex,int firstVisible,int focusIndex,int offset,byte mode)
	{
		navStack.addElement(new ChunkInfo(this,target,selectedIndex,firstVisible,focusIndex,offset,mode));
	}

	/**
	 * Pops and rebuilds the newest snapshot, setting mode before openEntry because openEntry
	 * branches on it. Focus goes to both the navigator list and the drive list, since either may
	 * be showing. With an empty history, isTop shows the root folder and otherwise the screen is
	 * left.
	 */
	private void popState(boolean isTop)
	{
		if(navStack.size()>0)
		{
			ChunkInfo chunk=(ChunkInfo)navStack.elementAt(navStack.size()-1);
			navStack.removeElementAt(navStack.size()-1);
			mode=chunk.mode;
			openEntry(chunk.target);
			// A negative tab index leaves the tab choice alone.
			if(chunk.tabIndex>-1)
			{
				navigator.selectTab(chunk.tabIndex);
				navigator.setFirstVisible(chunk.firstVisible);
			}
			
			((ListView)navigator.getActiveChild().getActiveChild()).setFocusAndOffset(chunk.focusIndex,chunk.scrollOffset);
			((ListView)driveForm.getActiveChild()).setFocusAndOffset(chunk.focusIndex,chunk.scrollOffset);
		}
		else
		{
			if(isTop)
			{
				showRootFolder();
			}
			else
			{
				goBack();
			}
		}
	}

	// unwinds the history until an entry of the given mode is found
	private void restoreState(byte targetMode)
	{
		boolean found=false;
		for(int i=navStack.size()-1;i>-1;i--)
		{
			ChunkInfo chunk=(ChunkInfo)navStack.elementAt(i);
			// Each pass removes the top, which is also element i because i starts at the top and
			// falls by one. Entries above the match are thrown away: modes [0, 2, 2] with target 0
			// drop both 2s and restore the 0.
			navStack.removeElementAt(navStack.size()-1);
			if(chunk.mode==targetMode)
			{
				found=true;
				mode=chunk.mode;
				openEntry(chunk.target);
				if(chunk.tabIndex>-1)
				{
					navigator.selectTab(chunk.tabIndex);
					navigator.setFirstVisible(chunk.firstVisible);
				}
				((ListView)navigator.getActiveChild().getActiveChild()).setFocusAndOffset(chunk.focusIndex,chunk.scrollOffset);
				((ListView)driveForm.getActiveChild()).setFocusAndOffset(chunk.focusIndex,chunk.scrollOffset);
				break;
			}
		}
		// With no match the history is now empty, and the screen is left.
		if(!found)
		{
			goBack();
		}
	}
	
	/**
	 * Static accessors for ConnectionWorker, which runs the pending file operation on its own
	 * thread. getPendingAction/setPendingAction read and write pendingAction (1 = delete pending).
	 */
	static byte getPendingAction(FileBrowserScreen owner)
	{
		return owner.pendingAction;
	}

	static void setPendingAction(FileBrowserScreen owner,byte action)
	{
		owner.pendingAction=action;
	}

	static ResourceEntry getSelectedEntry(FileBrowserScreen owner)
	{
		return owner.selectedEntry;
	}

	/**
	 * Gives ConnectionWorker access to restoreState, hideLoading and the root form, which are
	 * otherwise private.
	 */
	static void restoreStateOf(FileBrowserScreen owner,byte targetMode)
	{
		owner.restoreState(targetMode);
	}

	static void hideLoadingOf(FileBrowserScreen owner)
	{
		owner.hideLoading();
	}

	static Panel getMainForm(FileBrowserScreen owner)
	{
		return owner.mainForm;
	}
}
