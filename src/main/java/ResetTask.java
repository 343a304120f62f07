/**
 * Resets the owner's listener and, for the EPG main screen, moves the root screen back into place.
 */
class ResetTask implements Runnable
{
	private final MessageScreen owner;

	/**
	 * Constructor of the ResetTask.
	 *
	 * @param owner the MessageScreen
	 *
	 */
	ResetTask(final MessageScreen owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		owner.listener.showScreen();
		DisplayCanvas.previousScreen =null;
		if(owner.listener instanceof EpgMainScreen) {
			MessageScreen main = MessageScreen.getRoot(owner);
			main.setMarginLeft(0);
			main.setMarginTop(0);
			// Parks the root screen at x 240 with zero margins before it is scheduled.
			main.setLeft(240);
			main.setTop(0);
			main.onExit();
			TaskScheduler.schedule(main);
		}
	}
}
