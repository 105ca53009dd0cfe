package sgcc.nds.util.common;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Little-endian number conversion and charset conversion of the wire data.
 */
public class Convertion {

	public static void setInt(byte[] buf, int off, int value) {
		for (int i = 0; i < 4; i++) {
			buf[off + i] = (byte) (value >> (8 * i));
		}
	}

	public static int getInt(byte[] buf, int off) {
		return (buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8 | (buf[off + 2] & 0xFF) << 16 | (buf[off + 3] & 0xFF) << 24;
	}

	public static void setShort(byte[] buf, int off, short value) {
		buf[off] = (byte) value;
		buf[off + 1] = (byte) (value >> 8);
	}

	public static short getShort(byte[] buf, int off) {
		return (short) ((buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8);
	}

	public static void setByte(byte[] buf, int off, byte value) {
		buf[off] = value;
	}

	public static byte getByte(byte[] buf, int off) {
		return buf[off];
	}

	public static String getString(byte[] buf, int off, int len) {
		return new String(buf, off, len);
	}

	/**
	 * @param charset the charset name, or null for the platform default
	 */
	public static String getString(byte[] buf, int off, int len, String charset) {
		return new String(buf, off, len, charset == null ? Charset.defaultCharset() : Charset.forName(charset));
	}

	/**
	 * Encodes the characters off..off+len of s.
	 * @param charset the charset name, or null for the platform default
	 */
	public static byte[] getBytes(String s, int off, int len, String charset) {
		String part = s.substring(off, off + len);
		try {
			return charset == null ? part.getBytes() : part.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public static byte[] doubleToByteArray(double value) {
		byte[] buf = new byte[8];
		long bits = Double.doubleToLongBits(value);
		setInt(buf, 0, (int) bits);
		setInt(buf, 4, (int) (bits >> 32));
		return buf;
	}

	public static byte[] IntToByteArray(int value) {
		byte[] buf = new byte[4];
		setInt(buf, 0, value);
		return buf;
	}
}
