/*
 * Sends one HTTP GET or POST and returns the whole response body. Both public methods go through
 * send, which maps the host through AppUtils.lookupRandomValue. It then opens either a direct URL
 * or the gateway URL, with the real host in X-Online-Host. Streams and the connection are closed
 * in finally on every outcome.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP 客户端：GET/POST 请求，直连或经 WAP 网关。失败或非 200 时返回 null，不抛出异常。
 */
public class HttpClient {

	/**
	 * GET 请求，path 不带开头的 "/"。
	 */
	public byte[] request(String host, String path, boolean gateway) {
		return send(HttpConnection.GET, host, path, gateway, null);
	}

	/**
	 * POST 请求，body 以 text/xml 发送。
	 */
	public byte[] post(String host, String path, boolean gateway, byte[] body) {
		return send(HttpConnection.POST, host, path, gateway, body);
	}

	private byte[] send(String method, String host, String path,
			boolean gateway, byte[] body) {
		HttpConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		byte[] result = null;
		try {
			// 主机名经地址表转换
			String server = AppUtils.lookupRandomValue(host);
			if (path == null) {
				path = "";
			}
			if (gateway) {
				// 网关方式：真实主机放在 X-Online-Host 中
				conn = (HttpConnection) Connector.open("http://10.0.0.172:80/"
						+ path, Connector.READ_WRITE, true);
				conn.setRequestProperty("X-Online-Host", server);
			} else {
				conn = (HttpConnection) Connector.open("http://" + server + "/"
						+ path, Connector.READ_WRITE, true);
			}
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "*/*");
			if (HttpConnection.POST.equals(method)) {
				conn.setRequestProperty("Content-Type",
						"text/xml; charset=UTF-8");
				// A null POST body is sent as zero bytes, so a POST still opens and writes its
				// output stream.
				if (body == null) {
					body = new byte[0];
				}
				os = conn.openOutputStream();
				os.write(body);
				os.flush();
				os.close();
				// Nulling os after the close keeps finally from closing it a second time.
				os = null;
			}
			// Any status but 200, such as a redirect or a 404, gives null without the body being
			// read.
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			// 读到流结束
			is = conn.openInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			result = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
}
