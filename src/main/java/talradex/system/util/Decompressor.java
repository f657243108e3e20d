package talradex.system.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

/**
 * A ".bin" image is its PNG file compressed with zlib (deflate); this gives the PNG bytes back.
 */
public final class Decompressor {
	public final byte[] decompress(byte[] data) throws Exception {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buffer = new byte[4096];
		while (!inflater.finished()) {
			int count = inflater.inflate(buffer);
			// No output and no more input means the data ended early.
			if (count == 0 && inflater.needsInput()) {
				throw new Exception("truncated image data");
			}
			out.write(buffer, 0, count);
		}
		inflater.end();
		return out.toByteArray();
	}
}
