import java.util.Vector;

/**
 * 定时任务调度
 * 
 * 
 */
public class TaskScheduler implements Runnable {
	private static Vector tasks = new Vector();
	private static boolean running = true;
	private static boolean paused = false;
	public static long activeDelay = 450;
	public static long idleDelay = 70;
	public static long delay = idleDelay;
	private static TaskScheduler instance;

	public static synchronized void schedule(Switchable switchable) {
		tasks.addElement(switchable);
		// running starts true, so a thread starts here only after a finished pass, stop() or
		// clear() has set it false.
		if (!running) {
			start();
		}
	}

	public static void clear() {
		running = false;
		tasks.removeAllElements();
	}

	public static void start() {
		if (instance == null) {
			instance = new TaskScheduler();
		}
		running = true;
		new Thread(instance).start();
	}

	public static void stop() {
		running = false;
	}

	/**
	 * 循环执行仍处于开启状态的任务，已结束的任务移出队列
	 */
	public void run() {
		// A pass that leaves the list empty ends the thread. When stop() ends the loop, clear()
		// drops any remaining tasks.
		while (running) {
			if (!paused) {
				for (int i = 0; i < tasks.size(); i++) {
					Switchable task = (Switchable) tasks.elementAt(i);
					if (task != null) {
						if (task.isOn()) { // 如果是开启，则一直重置
							task.reset();
						} else { // end if isOn 		
							// A task that has arrived is removed and switched back on.
							tasks.removeElementAt(i); 
							// The next task has moved into this index.
							i--;
							task.setOn(true);
						}// end if
					}
				}
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
				}
				// Under schedule's lock, so a task scheduled meanwhile either keeps this thread
				// running or starts a new one that this thread's end cannot clear.
				synchronized (TaskScheduler.class) {
					if (tasks.size() <= 0) {
						running = false;
						return;
					}// end if
				}
			}
		} // end while
		clear();
	}

}// end class TaskScheduler
