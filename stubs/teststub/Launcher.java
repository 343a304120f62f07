// 启动器：测试替身的启动入口 (start launcher of the stand-ins). Starts the test server
// (stand-in for the real servers), points the JVM's HTTP proxy at it, sets the device identity
// properties and the emulator home, then runs the MIDlet in MicroEmulator (Swing window, or
// headless with --headless as first argument). Further arguments (e.g. --quit) go to MicroEmulator.
// Run from the project root: java -cp "target/classes:$(cat cp.txt)" teststub.Launcher [--headless] [--quit]
package teststub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Launcher {

	/** MIDlet class (default package) */
	static final String MIDLET = "WonHot";

	public static void main(String[] args) throws Exception {
		boolean headless = args.length > 0 && "--headless".equals(args[0]);
		List extra = new ArrayList();
		for (int i = headless ? 1 : 0; i < args.length; i++) {
			extra.add(args[i]);
		}
		String cwd = System.getProperty("user.dir");
		if (headless) {
			setIfUnset("java.awt.headless", "true");
		}
		setIfUnset("teststub.verbose", "true");

		int port = Integer.getInteger("server.port", 0).intValue();
		TestServer server = TestServer.start(port, new File(cwd, "stubs/data"));
		port = server.getPort();

		// 所有 HTTP 请求经代理到测试服务器
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("http.nonProxyHosts", "none");
		// 设备身份
		setIfUnset("IMEI", "356938035643809");
		setIfUnset("phone.number", "13912345678");
		setIfUnset("pim.contacts", new File(cwd, "stubs/data/contacts.txt").getAbsolutePath());
		// MicroEmulator 的 RMS 与文件系统根目录
		String home = System.getProperty("launcher.home");
		if (home == null || home.length() == 0) {
			home = new File(cwd, "target/mehome").getAbsolutePath();
		}
		System.setProperty("user.home", home);
		new File(home, ".microemulator/filesystem/e").mkdirs();

		System.out.println("Test server on 127.0.0.1:" + port + " (data " + server.getDataDir()
				+ ", home " + home + ")");

		List a = new ArrayList();
		a.add("--logCallLocation");
		a.add("false");
		a.add("--resizableDevice");
		a.add("240");
		a.add("320");
		a.add("--rms");
		a.add("file");
		a.addAll(extra);
		a.add(MIDLET);
		a.add("--propertiesjad");
		a.add("app.jad");
		String[] meArgs = (String[]) a.toArray(new String[a.size()]);
		if (headless) {
			org.microemu.app.Headless.main(meArgs);
		} else {
			org.microemu.app.Main.main(meArgs);
		}
	}

	private static void setIfUnset(String key, String value) {
		String v = System.getProperty(key);
		if (v == null || v.length() == 0) {
			System.setProperty(key, value);
		}
	}
}
