package jeus.util.io;

public class IOUtil {
	/**
	 * Writes value into buf at pos as four bytes, most significant first.
	 */
	public static void writeInt(byte[] buf, int pos, int value) {
		// Example: 258 gives the bytes 0, 0, 1, 2; pos through pos + 3 must lie inside buf.
		buf[pos] = (byte) (value >>> 24);
		buf[pos + 1] = (byte) (value >>> 16);
		buf[pos + 2] = (byte) (value >>> 8);
		buf[pos + 3] = (byte) value;
	}
}
