/*
 * Runs numbered network tasks one at a time from a static first-in-first-out queue and hands each
 * result to a shared listener. enqueue skips -1 and any id already waiting. runNext takes the
 * head, sets currentTask, reads input from listener.getItems, calls the matching fetch and passes
 * the result to listener.addItem. The cancelled flag is cleared at the start of each runNext and
 * can suppress both the fetch and the delivery for tasks 1, 2, 5 and 8. startLoaders starts two
 * polling threads.
 */
import java.util.Vector;

public class TaskDispatcher
{
	public static boolean started = false;
	public static int currentTask = -1;
	private static int lastTask = -1 ;
	private static boolean cancelled = false;
	public static DataCollection listener;
	public static Vector pendingTasks = new Vector();

	public static boolean setCancelled(boolean cancelled)
	{
		TaskDispatcher.cancelled = cancelled;
		return cancelled ;
	}

	public static void enqueue(int task)
	{
		if(task==-1) {
			return;
		}
		// Duplicates are dropped only while they are still queued; an id that runNext has already
		// taken can be queued again.
		if(isQueued(task)) {
			return;
		}
		Integer task_obj = new Integer(task);
		pendingTasks.addElement(task_obj);
		lastTask = task ;
	}

	private static boolean isQueued(int task_id)
	{
		for(int i=0; i<pendingTasks.size(); i++) {
			Integer t = (Integer)pendingTasks.elementAt(i);
			if(t.intValue() == task_id) {
				return true;
			}
		}
		return false;
	}

	/**<p><b>Description:</b><br>
	 * 如：频道任务(1),后面跟一个Object，这里就是String [URL]
	 */
	public static void runNext()
	{
		TaskDispatcher.setCancelled(false);
		if(pendingTasks.size() < 1) {
			return;
		}
		Integer task_obj = (Integer)pendingTasks.elementAt(0);
		pendingTasks.removeElementAt(0);
		lastTask = task_obj.intValue();
		
		TaskDispatcher.currentTask= lastTask;
		if(currentTask ==-1) {
			return;
		}
		Object[] data = null;
		if(listener != null) {
			if(currentTask != -1) {
				// Items are read before the task runs; tasks 1, 2 and 8 take their URL from the
				// first item.
				data = listener.getItems();
			}
			if(4 == currentTask) {
				// logon
				listener.addLabel("验证用户");
				LogonResponse lg = LogonResponse.logon();
				// currentTask goes back to -1 before the result reaches addItem.
				currentTask = -1;
				listener.addItem(lg);
			} else if(currentTask== 3) {
				// init
				listener.addLabel("正在初始化，请稍候");
				InitInfo iv =InitInfo.load();
				currentTask = -1;
				listener.addItem(iv);
			} else if(currentTask== 6) {
				// call mobile
				DisplayCanvas.logDebug("request.run:GET_CALL_MOBILE");
				listener.addLabel("正在初始化，请稍候");
				CallMobileResponse cnm = CallMobileResponse.fetch();
				currentTask = -1;
				listener.addItem(cnm);
			} else if(currentTask==0) {
				// download the EPG
				DisplayCanvas.logDebug("登陆成功，下载节目单");
				listener.addLabel("下载节目单");
				EpgMenu epg = EpgMenu.loadEpg();
				currentTask=-1;
				listener.addItem(epg);
			} else if(currentTask==5) {
				// service list
				DisplayCanvas.logDebug("SERVICE_LIST ....");
				ServiceListResponse menu=null;
				if(!cancelled) {
					menu = ServiceListResponse.fetchServiceList(12);
				}
				currentTask = -1;
				if(!cancelled) {
					listener.addItem(menu);
				}
			} else if(currentTask==8) {
				// cert list
				String url = null;
				if(data!=null) {
					url =data[0].toString();
				}
				CertListResult list = null;
				if(!cancelled) {
					list=CertListResult.fetchCertList(url);
				}
				if(!cancelled) {
					listener.addItem(list);
				}
			} else if(currentTask==1) {
				// channel
				DisplayCanvas.logDebug("CHANNEL ....");
				if(data==null || data.length<1) {
					return;
				}
				String url = "";
				String domain="";
				String part= (String)data[0];
				int start= part.indexOf("://");
				if(start!=-1) {
					part= part.substring(start+3);
					start= part.indexOf("/");
					if(start!=-1) {
						domain = part.substring(0,start);
						url = part.substring(start+1);
					} else {
						domain =part;
					}
				}
				Channel ch = null;
				if(!cancelled) {
					ch = Channel.fetchChannel(domain, url);
				}
				if(!cancelled) {
					listener.addItem(ch);
				}
				currentTask = -1 ;
			} else if(currentTask==2) {
				// program
				DisplayCanvas.logDebug("PROG ....");
				if(data==null || data.length<1) {
					return;
				}
				String url = "";
				String domain="";
				// Same URL split as in the channel task.
				String part=  (String)data[0];
				int start= part.indexOf("://");
				if(start!=-1) {
					part= part.substring(start+3);
					start= part.indexOf("/");
					if(start!=-1) {
						domain = part.substring(0,start);
						url = part.substring(start+1);
					} else {
						domain=part;
					}
				}
				ProgramInfo prog = null;
				if(!cancelled) {
					prog = ProgramInfo.fetchProgram(domain, url);
				}
				if(!cancelled) {
					listener.addItem(prog);
				}
				currentTask = -1 ;
			}
		}
	}


	/**
	 * Loads the first cached resource and removes it from the cache.
	 */
	public static void flushSaves()
	{
		// Handles at most one resource per call, so callers must repeat it to empty the cache.
		if(ResourceCache.size() > 0) {
			ImageLoader item = ResourceCache.getFirstResource();
			item.load();
			ResourceCache.removeResource(item.url);
		}
	}

	public static void startLoaders()
	{
		try
		{
			// Waits half a second before starting both threads; an interrupted sleep is ignored
			// and startup continues.
			Thread.sleep(500);
		}
		catch(Exception e) {}
		started = true;
		Thread loader = new Thread(new PollLoop());
		loader.start();
		Thread timerThread = new Thread(new TimedPollTask());
		timerThread.start();
	}
}
