/*
 * Stand-in for the phone's media engine (javax.microedition.media.Manager), shadowing MicroEmulator's,
 * whose createPlayer always returns null. It hands out StandInPlayer, which plays nothing on screen.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;

public final class Manager {

	/**
	 * A file:// locator must name a file under MicroEmulator's FileConnection folder; other locators
	 * (rtsp://, http://) are streams and are taken as they are.
	 */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator is null");
		}
		if (locator.startsWith("file:///")) {
			File root = new File(System.getProperty("user.home"), ".microemulator/filesystem");
			File file = new File(root, locator.substring("file:///".length()));
			if (!file.isFile()) {
				throw new IOException("not found: " + locator);
			}
		} else if (locator.indexOf("://") < 0) {
			throw new MediaException("unsupported locator: " + locator);
		}
		return new StandInPlayer(locator);
	}
}
