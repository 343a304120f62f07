package jobs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

import teststub.TestServer;

/**
 * Test helper: the test server on its own copy of stubs/data, and the MIDlet started in Headless
 * MicroEmulator as the phone starts it. The program's classes live in the MIDlet class loader, so
 * they are read by reflection.
 */
public class Phone {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5;

	public final TestServer server;
	public final File data;
	public final File home;
	private MIDletAccess access;

	public Phone() throws IOException {
		this(Files.createTempDirectory("mehome").toFile());
	}

	/** A phone with the RMS files and FileConnection root of an earlier one, and a new server. */
	public Phone(File home) throws IOException {
		this(home, false);
	}

	/** paid: a server that answers every user as paid (the test server answers unpaid). */
	public Phone(File home, boolean paid) throws IOException {
		data = Files.createTempDirectory("data").toFile();
		copy(new File("stubs/data").toPath(), data.toPath());
		this.home = home;
		new File(home, ".microemulator/filesystem/e").mkdirs();
		server = paid ? new PaidServer(data) : TestServer.start(0, data);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("http.nonProxyHosts", "none");
		System.setProperty("user.home", home.getAbsolutePath());
		System.setProperty("IMEI", "356938035643809");
		System.setProperty("phone.number", "13912345678");
		System.setProperty("pim.contacts", new File("stubs/data/contacts.txt").getAbsolutePath());
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> s = Files.walk(from)) {
			for (Object o : s.toArray()) {
				Path p = (Path) o;
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Starts the MIDlet with app.jad and waits until it shows its canvas. */
	public Phone start(String... extra) throws Exception {
		return startWith("app.jad", extra);
	}

	/** Starts the MIDlet with the given application properties file. */
	public Phone startWith(String jad, String... extra) throws Exception {
		// MicroEmulator keeps the first home of the JVM for its record stores; use this phone's.
		Field meHome = Class.forName("org.microemu.app.Config").getDeclaredField("meHome");
		meHome.setAccessible(true);
		meHome.set(null, null);
		List<String> a = new ArrayList<String>();
		a.add("--logCallLocation");
		a.add("false");
		a.add("--resizableDevice");
		a.add("240");
		a.add("320");
		for (String e : extra) {
			a.add(e);
		}
		a.add("WonHot");
		a.add("--propertiesjad");
		a.add(jad);
		org.microemu.app.Headless.main(a.toArray(new String[0]));
		long end = System.currentTimeMillis() + 20000;
		while ((access = MIDletBridge.getMIDletAccess()) == null || access.getDisplayAccess() == null
				|| access.getDisplayAccess().getCurrent() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet showed nothing");
			}
			Thread.sleep(100);
		}
		return this;
	}

	/** Ends the MIDlet as the phone does, then the test server. */
	public void stop() throws Exception {
		if (access != null) {
			access.destroyApp(true);
		}
		server.stop();
	}

	/** True once the MIDlet has ended and the phone shows its launcher. */
	public boolean destroyed() throws Exception {
		final Object midlet = access.midlet;
		waitFor("the MIDlet to end", 5000, new Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		return true;
	}

	/** The requests the test server received for a path. */
	public List<TestServer.Req> requests(String path) {
		List<TestServer.Req> r = new ArrayList<TestServer.Req>();
		for (Object o : server.requests()) {
			if (((TestServer.Req) o).path.equals(path)) {
				r.add((TestServer.Req) o);
			}
		}
		return r;
	}

	/** The caption a component paints. */
	public static String caption(Object component) throws Exception {
		char[] t = (char[]) field(component, "textChars");
		return t == null ? null : new String(t);
	}

	/** A key press and release, as the phone's keypad sends them. */
	public void key(int code) throws InterruptedException {
		DisplayAccess da = access.getDisplayAccess();
		da.keyPressed(code);
		Thread.sleep(30);
		da.keyReleased(code);
		Thread.sleep(250);
	}

	public Class<?> cls(String name) throws ClassNotFoundException {
		return Class.forName(name, true, access.midlet.getClass().getClassLoader());
	}

	public Object get(String cls, String field) throws Exception {
		Field f = cls(cls).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	public static Object field(Object o, String field) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(field);
	}

	public static Object call(Object o, String method, Object... args) throws Exception {
		for (Method m : o.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	public Object component(String id) throws Exception {
		return ((java.util.Hashtable<?, ?>) get("ComponentRegistry", "components")).get(id);
	}

	/** The screen DisplayCanvas shows now. */
	public Object current() throws Exception {
		return get("DisplayCanvas", "current");
	}

	/** The id of the screen shown now. */
	public String screen() throws Exception {
		return (String) field(current(), "id");
	}

	/** Waits until the canvas is shown with the screen of this id, and returns that screen. */
	public Object waitForScreen(final String id) throws Exception {
		waitFor("screen " + id, 20000, new Check() {
			public boolean ok() throws Exception {
				return access.getDisplayAccess().getCurrent() == get("WonHot", "mainScreen")
						&& current() != null && id.equals(screen());
			}
		});
		return current();
	}

	/**
	 * From the main screen: 今日头条 → first programme → tab 视频 → row → play tip → right key →
	 * video info, which is returned.
	 */
	public Object openVideoInfo(int row) throws Exception {
		key(OK);
		waitForScreen("progListView");
		key(OK);
		waitForScreen("progInfoView");
		key(RIGHT);
		key(RIGHT);
		for (int i = 0; i < row; i++) {
			key(DOWN);
		}
		key(OK);
		waitFor("the play tip", 10000, new Check() {
			public boolean ok() throws Exception {
				return TestServer.PLAY_TIPS.equals(popup());
			}
		});
		key(RIGHT_SOFT);
		waitForScreen("videoInfoView");
		return get("TaskDispatcher", "listener");
	}

	/** The text of the current screen's visible dialog, or null. */
	public String popup() throws Exception {
		Object p = field(current(), "popup");
		return p == null || !Boolean.TRUE.equals(field(p, "visible")) ? null : ((String) field(p, "text")).trim();
	}

	/** The test server with the billing answer set to paid, for the tests alone. */
	static class PaidServer extends TestServer {
		PaidServer(File data) throws IOException {
			super(data);
			listen(0);
		}

		protected String userLevel(String uid) {
			return "1";
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public void waitFor(String what, long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				shot(new File("target/fail-" + what.replaceAll("\\W+", "_") + ".png"));
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	/** The phone's 240x320 display as a PNG. */
	public void shot(File file) throws IOException {
		J2SEMutableImage img = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent()
				.getDisplayImage();
		file.getParentFile().mkdirs();
		ImageIO.write((BufferedImage) img.getImage(), "png", file);
	}

	/** Waits for the main screen after the logon, with the channels in the carousel. */
	public void waitForMain() throws Exception {
		waitFor("main screen", 30000, new Check() {
			public boolean ok() throws Exception {
				Object main = get("EpgMainScreen", "epgMenu");
				return Boolean.TRUE.equals(get("WonHot", "started")) && main != null && main == current();
			}
		});
	}
}
