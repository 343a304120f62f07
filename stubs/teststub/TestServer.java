// 测试服务器：代替真实的登录、节目单、频道、节目、订购、证书、图片、视频下载和短信中心服务器
// (stand-in for every server the program talks to). Every reply is computed from the
// files of a data folder (default stubs/data) and from the request; every request is recorded.
package teststub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TestServer {

	/** 节目单地址, 登录成功时下发 */
	public static final String EPG_URL = "http://service.example/epg/list.xml";
	/** 固定的播放提示 (play/pay tip) */
	public static final String PLAY_TIPS = "本节目为收费节目，订购后即可无限次观看。";
	/** 下发短信的号码 (call-mobile) */
	public static final String CALL_MOBILE = "10658000";

	/** logon 回复里可由 users.txt 追加的元素, 按此顺序输出 */
	private static final String[] USER_KEYS = new String[] { "updatetype", "updateurl",
			"affichetitle", "affichectx", "rfcontent" };

	/** 一次请求的记录 */
	public static class Req {
		public String method;
		/** request URI as received (absolute form through the proxy) */
		public String uri;
		public String path;
		public String query;
		/** Host, X-Online-Host, Range headers (null when absent) */
		public String host;
		public String xOnlineHost;
		public String range;
		/** all headers: lower-case name -> first value */
		public Map headers = new HashMap();
		/** body decoded as UTF-8 ("" when empty) */
		public String body;
		/** reply status (0 until the reply is sent) */
		public int status;

		/** header by name, any case; null when absent */
		public String header(String name) {
			return (String) headers.get(name.toLowerCase());
		}

		Req copy() {
			Req r = new Req();
			r.method = method;
			r.uri = uri;
			r.path = path;
			r.query = query;
			r.host = host;
			r.xOnlineHost = xOnlineHost;
			r.range = range;
			r.headers = new HashMap(headers);
			r.body = body;
			r.status = status;
			return r;
		}

		public String toString() {
			return method + " " + uri + " -> " + status;
		}
	}

	/** 一条收到的短信 */
	public static class Sms {
		public String to;
		/** null when the message had no from */
		public String from;
		public String text;

		Sms copy() {
			Sms s = new Sms();
			s.to = to;
			s.from = from;
			s.text = text;
			return s;
		}

		public String toString() {
			return "SMS to=" + to + " from=" + from + " text=" + text;
		}
	}

	private final File dataDir;
	private HttpServer server;
	private ExecutorService executor;
	private final List requests = new ArrayList();
	private final List smsList = new ArrayList();
	/** imei -> number, from "UID <imei>" messages */
	private final Map imeiToUid = new HashMap();
	private final boolean verbose = Boolean.getBoolean("teststub.verbose");

	protected TestServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts on 127.0.0.1:port (0 = a free port) with the data folder stubs/data. */
	public static TestServer start(int port) throws IOException {
		return start(port, new File("stubs/data"));
	}

	/** Starts on 127.0.0.1:port (0 = a free port) with the given data folder. */
	public static TestServer start(int port, File dataDir) throws IOException {
		TestServer s = new TestServer(dataDir);
		s.listen(port);
		return s;
	}

	/** Binds and starts this server. */
	protected synchronized void listen(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "teststub-http");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public File getDataDir() {
		return dataDir;
	}

	public void stop() {
		HttpServer s;
		ExecutorService e;
		synchronized (this) {
			s = server;
			e = executor;
		}
		if (s != null) {
			s.stop(0);
		}
		if (e != null) {
			e.shutdownNow();
			try {
				e.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Copies of the recorded requests (Req), oldest first. */
	public synchronized List requests() {
		List l = new ArrayList();
		for (Iterator it = requests.iterator(); it.hasNext();) {
			l.add(((Req) it.next()).copy());
		}
		return l;
	}

	/** Copies of the messages posted to /sms (Sms), oldest first. */
	public synchronized List smsMessages() {
		List l = new ArrayList();
		for (Iterator it = smsList.iterator(); it.hasNext();) {
			l.add(((Sms) it.next()).copy());
		}
		return l;
	}

	// ------------------------------------------------------------------ dispatch

	private void serve(HttpExchange ex) throws IOException {
		Req req = new Req();
		try {
			req.method = ex.getRequestMethod();
			req.uri = String.valueOf(ex.getRequestURI());
			req.path = ex.getRequestURI().getPath();
			req.query = ex.getRequestURI().getRawQuery();
			Headers h = ex.getRequestHeaders();
			for (Iterator it = h.keySet().iterator(); it.hasNext();) {
				String k = (String) it.next();
				if (k != null) {
					req.headers.put(k.toLowerCase(), h.getFirst(k));
				}
			}
			req.host = req.header("Host");
			req.xOnlineHost = req.header("X-Online-Host");
			req.range = req.header("Range");
			req.body = new String(readAll(ex.getRequestBody()), "UTF-8");
			synchronized (this) {
				requests.add(req);
			}
			int status = route(ex, req);
			synchronized (this) {
				req.status = status;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				synchronized (this) {
					req.status = 500;
				}
				send(ex, 500, "text/plain", utf8("error: " + t));
			} catch (Throwable t2) {
				// 连接已断开
			}
		} finally {
			ex.close();
			if (verbose) {
				System.out.println("[teststub] " + req);
			}
		}
	}

	private int route(HttpExchange ex, Req req) throws IOException {
		String p = req.path == null ? "" : req.path;
		if (p.equals("/") || p.length() == 0) {
			return send(ex, 200, "text/plain", utf8("OK"));
		}
		if (p.equals("/spi/wonlogon.do")) {
			return sendXml(ex, logon(req.body));
		}
		if (p.equals("/spi/callmobile.do")) {
			return sendXml(ex, callMobile(req.body));
		}
		if (p.equals("/spi/getuid.do")) {
			return sendXml(ex, getUid(req.body));
		}
		if (p.equals("/spi/listservice.do")) {
			return sendFile(ex, new File(dataDir, "services.xml"), "text/xml; charset=utf-8");
		}
		if (p.equals("/spi/GetCertListRequest.do")) {
			return sendFile(ex, new File(dataDir, "certs.xml"), "text/xml; charset=utf-8");
		}
		if (p.equals("/epg/list.xml")) {
			return sendZipped(ex, new File(dataDir, "epg.xml"));
		}
		if (p.startsWith("/channel/") || p.startsWith("/prog/")) {
			// delay.txt (毫秒) 让频道和节目回复晚到, 以测试取消
			pause(new File(dataDir, "delay.txt"));
			int slash = p.indexOf('/', 1);
			String dir = p.substring(1, slash);
			String name = p.substring(slash + 1);
			if (isSafeXmlName(name)) {
				return sendZipped(ex, new File(new File(dataDir, dir), name));
			}
			return notFound(ex);
		}
		if (p.startsWith("/img/")) {
			return sendFile(ex, new File(dataDir, "image.png"), "image/png");
		}
		if (p.startsWith("/video/")) {
			return sendVideo(ex, req.range);
		}
		if (p.equals("/sms")) {
			return sms(ex, req.body);
		}
		return notFound(ex);
	}

	// ------------------------------------------------------------------ replies

	/** logon: by uid; every user is unpaid (userlevel 0) */
	private String logon(String body) throws IOException {
		String uid = tagText(body, "uid");
		if (uid == null) {
			uid = "";
		}
		uid = uid.trim();
		XmlOut x = new XmlOut("WonLogonResponse");
		String[] user = findUser(uid);
		String refused = user == null ? null : keyValue(user, "retcode");
		if (refused != null) {
			// users.txt 可指定拒绝登录的返回码 (retcode=1001)
			x.leaf("retcode", refused);
			return x.end();
		} else if (uid.length() == 11 && isDigits(uid)) {
			x.leaf("retcode", "0");
			x.leaf("userlevel", userLevel(uid));
		} else if (uid.startsWith("73,")) {
			x.leaf("retcode", "1005");
			x.leaf("userlevel", userLevel(uid));
		} else {
			x.leaf("retcode", "1001");
			return x.end();
		}
		x.leaf("epgurl", EPG_URL);
		x.leaf("playtips", PLAY_TIPS);
		if (user != null) {
			for (int i = 0; i < USER_KEYS.length; i++) {
				String v = keyValue(user, USER_KEYS[i]);
				if (v != null) {
					x.leaf(USER_KEYS[i], v);
				}
			}
		}
		return x.end();
	}

	/** The billing stand-in: every user is unpaid. */
	protected String userLevel(String uid) {
		return "0";
	}

	/** call-mobile: the number and text of the SMS that tells the server this phone's number */
	private String callMobile(String body) {
		String imei = trimmed(tagText(body, "imei"));
		XmlOut x = new XmlOut("WonCallMobileResponse");
		if (imei.length() == 0) {
			x.leaf("retcode", "1");
			return x.end();
		}
		x.leaf("retcode", "0");
		x.leaf("mobile", CALL_MOBILE);
		x.leaf("content", "UID " + imei);
		return x.end();
	}

	/** uid lookup: imei mapped by an earlier "UID <imei>" SMS */
	private String getUid(String body) {
		String imei = trimmed(tagText(body, "imei"));
		String uid;
		synchronized (this) {
			uid = (String) imeiToUid.get(imei);
		}
		XmlOut x = new XmlOut("WonGetUidResponse");
		if (imei.length() == 0 || uid == null) {
			x.leaf("retcode", "1");
			return x.end();
		}
		x.leaf("retcode", "0");
		x.leaf("uid", uid);
		return x.end();
	}

	/**
	 * SMS centre: records the message; never changes the payment state. A number
	 * listed in smsrefused.txt is refused (403), so the phone's send fails.
	 */
	private int sms(HttpExchange ex, String body) throws IOException {
		Sms s = new Sms();
		s.to = tagText(body, "to");
		s.from = tagText(body, "from");
		s.text = tagText(body, "text");
		// smsrefused.txt: 短信中心拒收的号码, 以空白分隔
		File refused = new File(dataDir, "smsrefused.txt");
		if (s.to != null && refused.isFile()
				&& (" " + new String(readFile(refused), "UTF-8").replaceAll("\\s+", " ") + " ").indexOf(" " + s.to.trim() + " ") >= 0) {
			return send(ex, 403, "text/plain", utf8("refused"));
		}
		synchronized (this) {
			smsList.add(s);
			String t = s.text == null ? "" : s.text.trim();
			String from = s.from == null ? "" : s.from.trim();
			if (t.startsWith("UID ") && from.length() > 0) {
				String imei = t.substring(4).trim();
				if (imei.length() > 0) {
					imeiToUid.put(imei, from);
				}
			}
		}
		return send(ex, 200, "text/plain", utf8("OK"));
	}

	/** video download with Range */
	private int sendVideo(HttpExchange ex, String range) throws IOException {
		File f = new File(dataDir, "video.3gp");
		if (!f.isFile()) {
			return notFound(ex);
		}
		byte[] data = readFile(f);
		int len = data.length;
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null) {
			String r = range.trim().toLowerCase();
			if (r.startsWith("bytes=")) {
				r = r.substring(6).trim();
				int dash = r.indexOf('-');
				if (dash > 0 && r.indexOf(',') < 0) {
					long start = -1;
					long last = len - 1;
					try {
						start = Long.parseLong(r.substring(0, dash).trim());
						String e = r.substring(dash + 1).trim();
						if (e.length() > 0) {
							last = Math.min(Long.parseLong(e), len - 1);
						}
					} catch (NumberFormatException nfe) {
						start = -1;
					}
					if (start >= len) {
						ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
						return send(ex, 416, null, new byte[0]);
					}
					if (start >= 0 && last >= start) {
						int n = (int) (last - start + 1);
						byte[] part = new byte[n];
						System.arraycopy(data, (int) start, part, 0, n);
						ex.getResponseHeaders().set("Content-Range",
								"bytes " + start + "-" + last + "/" + len);
						return sendVideoBody(ex, 206, part);
					}
				}
			}
		}
		return sendVideoBody(ex, 200, data);
	}

	/** videopause.txt (毫秒): 视频每 4 KB 之后等待, 以测试下载中的进度和暂停 */
	private int sendVideoBody(HttpExchange ex, int status, byte[] body) throws IOException {
		File slow = new File(dataDir, "videopause.txt");
		if (!slow.isFile()) {
			return send(ex, status, "video/3gpp", body);
		}
		ex.getResponseHeaders().set("Content-Type", "video/3gpp");
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		for (int i = 0; i < body.length; i += 4096) {
			os.write(body, i, Math.min(4096, body.length - i));
			os.flush();
			pause(slow);
		}
		os.close();
		return status;
	}

	private int sendZipped(HttpExchange ex, File f) throws IOException {
		if (!f.isFile()) {
			return notFound(ex);
		}
		return send(ex, 200, "application/zip", zip(f.getName(), readFile(f)));
	}

	/**
	 * ZIP whose first entry is DEFLATED and named after the file, no time or extra field set, as
	 * ZipOutputStream writes it (sizes in a PK\7\8 data descriptor), the form the program's zipped replies take.
	 */
	public static byte[] zip(String entryName, byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		zos.setMethod(ZipOutputStream.DEFLATED);
		zos.putNextEntry(new ZipEntry(entryName));
		zos.write(data);
		zos.closeEntry();
		zos.close();
		return bos.toByteArray();
	}

	/** waits the milliseconds written in the file, when it exists */
	private static void pause(File f) throws IOException {
		if (f.isFile()) {
			try {
				Thread.sleep(Long.parseLong(new String(readFile(f), "UTF-8").trim()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private int sendFile(HttpExchange ex, File f, String type) throws IOException {
		if (!f.isFile()) {
			return notFound(ex);
		}
		return send(ex, 200, type, readFile(f));
	}

	private int sendXml(HttpExchange ex, String xml) throws IOException {
		return send(ex, 200, "text/xml; charset=utf-8", utf8(xml));
	}

	private int notFound(HttpExchange ex) throws IOException {
		return send(ex, 404, "text/plain", utf8("Not Found"));
	}

	private int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		if (body.length == 0) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		return status;
	}

	// ------------------------------------------------------------------ users.txt

	/**
	 * users.txt: lines "<uid> [key=value ...]", '#' starts a comment line. Read anew on every logon,
	 * so a test changes a user's keys by rewriting the file. Returns the tokens of the uid's line, or
	 * null.
	 */
	private String[] findUser(String uid) throws IOException {
		File f = new File(dataDir, "users.txt");
		if (!f.isFile() || uid.length() == 0) {
			return null;
		}
		String text = new String(readFile(f), "UTF-8");
		String[] lines = text.split("\r?\n|\r");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] t = line.split("\\s+");
			if (t[0].equals(uid)) {
				return t;
			}
		}
		return null;
	}

	private static String keyValue(String[] tokens, String key) {
		for (int i = 1; i < tokens.length; i++) {
			int eq = tokens[i].indexOf('=');
			if (eq > 0 && tokens[i].substring(0, eq).equals(key)) {
				return tokens[i].substring(eq + 1);
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ helpers

	/** Indented XML reply, one element per line. */
	static class XmlOut {
		private final StringBuffer sb = new StringBuffer();
		private final String root;

		XmlOut(String root) {
			this.root = root;
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			sb.append("<").append(root).append(">\n");
		}

		XmlOut leaf(String tag, String text) {
			sb.append("  <").append(tag).append(">").append(escape(text)).append("</")
					.append(tag).append(">\n");
			return this;
		}

		String end() {
			sb.append("</").append(root).append(">\n");
			return sb.toString();
		}
	}

	/** Escapes &, < and >. */
	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String unescape(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/** Text of the first <tag>...</tag> in a one-line request body, unescaped; null if absent. */
	static String tagText(String body, String tag) {
		if (body == null) {
			return null;
		}
		String open = "<" + tag + ">";
		int a = body.indexOf(open);
		if (a < 0) {
			if (body.indexOf("<" + tag + "/>") >= 0) {
				return "";
			}
			return null;
		}
		a += open.length();
		int b = body.indexOf("</" + tag + ">", a);
		if (b < 0) {
			return null;
		}
		return unescape(body.substring(a, b));
	}

	private static String trimmed(String s) {
		return s == null ? "" : s.trim();
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return s.length() > 0;
	}

	private static boolean isSafeXmlName(String name) {
		if (!name.endsWith(".xml") || name.length() <= 4) {
			return false;
		}
		for (int i = 0; i < name.length() - 4; i++) {
			char c = name.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '_' || c == '-')) {
				return false;
			}
		}
		return true;
	}

	private static byte[] utf8(String s) throws IOException {
		return s.getBytes("UTF-8");
	}

	private static byte[] readFile(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
