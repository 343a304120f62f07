/**
 * Sleeps seven seconds, then posts a fixed notice to the owner's screen; an interrupt or error
 * drops the notice silently.
 */
class ConnectingNotifier
    implements Runnable {
	private final ConnectTask owner;

	ConnectingNotifier(ConnectTask owner) {
		this.owner = owner;
	}

	public void run()
	{
		try {
			Thread.sleep(7000L);
			owner.screen.notifyText("\u6b63\u5728\u8fde\u63a5\u670d\u52a1\u5668");
		} catch (Exception exception) { }
	}
}
