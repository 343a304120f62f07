/**
 * Runs UserProfile.saveFilters, then WonHot.buildChannelList, then ChannelFilterScreen.closeFrom
 * with the held screen, in that order.
 */
class WorkerThreadTask implements Runnable {

	private final ChannelFilterScreen worker;
	
	WorkerThreadTask(ChannelFilterScreen worker) {
		this.worker = worker;
	}
	
	public void run() {
		UserProfile.saveFilters();
		WonHot.buildChannelList();
		ChannelFilterScreen.closeFrom(worker);
	}
}
