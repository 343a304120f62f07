/*
 * Plain stand-in for the phone's media player: it keeps the player states, counts the media time
 * while started, keeps volume and video settings and tells its listeners, in order and on its own
 * thread, as a phone's player does. No sound or picture is produced.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

class StandInPlayer implements Player, Runnable {

	private final String locator;
	private int state = UNREALIZED;
	private long mediaTime = 0; // microseconds played before the last start
	private long startedAt = 0;
	private final Vector listeners = new Vector();
	private final Vector events = new Vector();
	private Thread eventThread;
	private int level = 100;
	private boolean muted = false;

	private final VolumeControl volume = new VolumeControl() {
		public void setMute(boolean mute) {
			muted = mute;
			post(PlayerListener.VOLUME_CHANGED, this);
		}

		public boolean isMuted() {
			return muted;
		}

		public int setLevel(int newLevel) {
			level = Math.max(0, Math.min(100, newLevel));
			post(PlayerListener.VOLUME_CHANGED, this);
			return level;
		}

		public int getLevel() {
			return muted ? 0 : level;
		}
	};

	private final VideoControl video = new VideoControl() {
		// Only USE_DIRECT_VIDEO is accepted here. USE_GUI_PRIMITIVE, which MMAPI also defines,
		// throws IllegalArgumentException in this stub.
		public Object initDisplayMode(int mode, Object container) {
			if (mode != USE_DIRECT_VIDEO) {
				throw new IllegalArgumentException("mode " + mode);
			}
			return null;
		}

		public void setDisplaySize(int width, int height) {
		}

		public void setDisplayLocation(int x, int y) {
		}

		public void setVisible(boolean visible) {
		}
	};

	StandInPlayer(String locator) {
		this.locator = locator;
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			state = STARTED;
			startedAt = System.currentTimeMillis();
			post(PlayerListener.STARTED, new Long(getMediaTime()));
		}
	}

	public synchronized void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			mediaTime = getMediaTime();
			state = PREFETCHED;
			post(PlayerListener.STOPPED, new Long(mediaTime));
		}
	}

	public synchronized void deallocate() {
		if (state == STARTED) {
			mediaTime = getMediaTime();
		}
		if (state >= REALIZED && state != CLOSED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state != CLOSED) {
			deallocate();
			state = CLOSED;
			post(PlayerListener.CLOSED, null);
		}
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkOpen();
		mediaTime = Math.max(0, now);
		startedAt = System.currentTimeMillis();
		return mediaTime;
	}

	public synchronized long getMediaTime() {
		if (state == STARTED) {
			return mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
		}
		return mediaTime;
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * The duration is always TIME_UNKNOWN, unlike MMAPI players, which report it once known.
	 * END_OF_MEDIA is never posted, so the media time keeps rising while started.
	 */
	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		String l = locator.toLowerCase();
		if (l.endsWith(".mp4")) {
			return "video/mp4";
		}
		return l.endsWith(".3gp") ? "video/3gpp" : "application/octet-stream";
	}

	/**
	 * The count is ignored, unlike MMAPI, where it sets how many times the media plays.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { volume, video };
	}

	public Control getControl(String type) {
		if (type.endsWith("VolumeControl")) {
			return volume;
		}
		if (type.endsWith("VideoControl")) {
			return video;
		}
		return null;
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player closed");
		}
	}

	private void post(String event, Object data) {
		synchronized (events) {
			events.addElement(new Object[] { event, data });
			if (eventThread == null) {
				eventThread = new Thread(this, "player events");
				eventThread.setDaemon(true);
				eventThread.start();
			}
			events.notifyAll();
		}
	}

	/** Delivers the events one after another, off the caller's thread. */
	public void run() {
		while (true) {
			Object[] e;
			synchronized (events) {
				while (events.isEmpty()) {
					try {
						events.wait();
					} catch (InterruptedException ex) {
						return;
					}
				}
				e = (Object[]) events.elementAt(0);
				events.removeElementAt(0);
			}
			for (int i = 0; i < listeners.size(); i++) {
				((PlayerListener) listeners.elementAt(i)).playerUpdate(this, (String) e[0], e[1]);
			}
		}
	}
}
