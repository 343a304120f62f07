/*
 * Inflates the raw deflate stream that starts right after a fixed 10-byte GZIP header. Only the
 * two magic bytes 0x1F 0x8B are checked first, and no other header field is read.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * 解压 AppUtils.repackBytes 的输出：10 字节 GZIP 头之后的原始 deflate 数据，尾部忽略。
 */
public class CipherUtil {

	public static byte[] decompress(byte[] data) throws IOException {
		if (data == null || data.length < 10 || data[0] != (byte) 0x1F
				|| data[1] != (byte) 0x8B) {
			throw new IOException("not gzip data");
		}
		// 原始 deflate 流 (nowrap)，不校验 GZIP 尾部的 CRC 和长度
		Inflater inflater = new Inflater(true);
		try {
			inflater.setInput(data, 10, data.length - 10);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Getting no output while the inflater wants input or a dictionary means the
				// stream stopped early. Without this check the loop would never end.
				if (n == 0
						&& (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("truncated deflate data");
				}
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (DataFormatException e) {
			throw new IOException(e.getMessage());
		} finally {
			inflater.end();
		}
	}
}
