/*
 * Shows the shared player's media time as mm:ss in the owner's timeTip caption. It refreshes only
 * when a call finds tickCount above 3 and the owner not in full screen. A missing or closed
 * player, or a failed read, leaves the previous timeText in the caption.
 */
import javax.microedition.media.Player;

class PlayerClock implements Switchable {
	public PlayerClock(ProgramPlayer owner) {
		this.owner = owner;
		tickCount = 0;
		timeText = "00:00";
		tempTime = "";
		active = true;
	}

	public boolean isOn() {
		return active;
	}

	public void setOn(boolean on) {
		
	}

	public void reset() {
		tickCount++;
		if (ProgramPlayer.isFullScreen(owner))
			return;
		if (tickCount <= 3)
			return;
		tickCount = 0;
		if (ProgramPlayer.getPlayer() != null
				&& ProgramPlayer.getPlayer().getState() != Player.CLOSED) {
			try {
				long tick = ProgramPlayer.getPlayer().getMediaTime();
				// getMediaTime gives microseconds, so 60,000,000 µs shows as 01:00.
				long sec = (tick / 1000000) % 60;
				// Minutes are not wrapped into hours, so a media time of 3,725 s reads 62:05.
				long min = (tick / 1000000) / 60;
				tempTime = min + ":";
				if (min < 10) {
					if (min < 0)
						min = 0;
					tempTime = "0" + min + ":";
				}
				if (sec < 10) {
					if (sec < 0)
						sec = 0;
					tempTime += "0" + sec;
				} else {
					tempTime += sec;
				}

				timeText = tempTime;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		owner.timeTip.setCaption(timeText);
	}

	private final ProgramPlayer owner;

	int tickCount;

	boolean active;

	String timeText;

	String tempTime;

}
