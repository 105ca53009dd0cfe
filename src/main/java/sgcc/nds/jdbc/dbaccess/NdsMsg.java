package sgcc.nds.jdbc.dbaccess;

import java.util.Arrays;

import sgcc.nds.util.common.Convertion;

/**
 * A message body of the NDS protocol. A request starts with a 10-byte header (int length, short
 * cmd, int reserved), a reply with a 40-byte one that holds the sqlcode at 26. The fields follow,
 * little-endian: a byte, an int, or a string or byte array as an int length (-1 for null) and the
 * bytes.
 */
public class NdsMsg {
	/**
	 * Request header: int length at 0, short cmd at 4, int reserved at 6, giving 4 + 2 + 4 = 10.
	 */
	public static final int HEAD_LEN = 10;
	public static final int REPLY_HEAD_LEN = 40;
	/**
	 * This offset lies inside the 40-byte reply header.
	 */
	private static final int SQLCODE_POS = 26;

	private byte[] buf;
	private int head;
	/**
	 * length is where the next put writes; pos is where the next get reads.
	 */
	private int length;
	private int pos;

	/**
	 * An empty request.
	 */
	public NdsMsg() {
		this(HEAD_LEN);
	}

	/**
	 * An empty message whose fields start after headLen bytes; with no header it is a block of
	 * fields inside another message.
	 */
	public NdsMsg(int headLen) {
		// The buffer starts at 256 bytes, and ensure grows it as puts need.
		buf = new byte[256];
		head = headLen;
		length = headLen;
		pos = headLen;
	}

	/**
	 * A received message whose fields are read from pos on.
	 */
	public NdsMsg(byte[] buf, int length, int pos) {
		this.buf = buf;
		this.head = pos;
		this.length = length;
		this.pos = pos;
	}

	public void setCmd(int cmd) {
		// cmd sits at offset 4, right after the int length.
		Convertion.setShort(buf, 4, (short) cmd);
	}

	public int getCmd() {
		return Convertion.getShort(buf, 4);
	}

	public void setSqlcode(int sqlcode) {
		Convertion.setInt(buf, SQLCODE_POS, sqlcode);
	}

	public int getSqlcode() {
		return Convertion.getInt(buf, SQLCODE_POS);
	}

	public void setLength(int length) {
		// This can shrink or extend. Extended bytes keep whatever the buffer held, which is zero
		// where it was newly grown.
		ensure(length);
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	/**
	 * The bytes of the message, whose header then holds its length.
	 */
	public byte[] getBuffer() {
		// A headerless block (head 0) has no length slot, so byte 0 stays field data.
		if (head > 0) {
			Convertion.setInt(buf, 0, length);
		}
		return buf;
	}

	private void ensure(int size) {
		if (size > buf.length) {
			// The buffer doubles, or grows to exactly the need if that is larger. For example,
			// with 256 bytes, a need of 300 gives 512 and a need of 600 gives 600.
			buf = Arrays.copyOf(buf, Math.max(size, buf.length * 2));
		}
	}

	public void putByte(int value) {
		ensure(length + 1);
		buf[length++] = (byte) value;
	}

	public void putInt(int value) {
		ensure(length + 4);
		Convertion.setInt(buf, length, value);
		length += 4;
	}

	public void putBytes(byte[] value) {
		// null goes as length -1, distinct from an empty array's 0.
		if (value == null) {
			putInt(-1);
			return;
		}
		putInt(value.length);
		ensure(length + value.length);
		System.arraycopy(value, 0, buf, length, value.length);
		length += value.length;
	}

	/**
	 * @param charset the charset name, or null for the platform default
	 */
	public void putString(String value, String charset) {
		// The length written is the byte count in charset, not the char count.
		putBytes(value == null ? null : Convertion.getBytes(value, 0, value.length(), charset));
	}

	public int getByte() {
		// The byte is sign-extended, so 0xFF reads as -1.
		return buf[pos++];
	}

	public int getInt() {
		int value = Convertion.getInt(buf, pos);
		pos += 4;
		return value;
	}

	public byte[] getBytes() {
		// Any negative length reads as null, though only -1 is ever written.
		int n = getInt();
		if (n < 0) {
			return null;
		}
		pos += n;
		// pos already moved past the value. The copy takes the n bytes behind it, apart from the
		// shared buffer.
		return Arrays.copyOfRange(buf, pos - n, pos);
	}

	public String getString(String charset) {
		byte[] value = getBytes();
		return value == null ? null : Convertion.getString(value, 0, value.length, charset);
	}
}
