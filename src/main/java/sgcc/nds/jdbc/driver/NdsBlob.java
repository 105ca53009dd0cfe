package sgcc.nds.jdbc.driver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * A BLOB value, either read from the server by statement, column id and row id, or made on the
 * client (no-argument constructor) and filled by setBytes or setBinaryStream. Bytes read from the
 * server are kept in the statement's result cache for the current row.
 */
public class NdsBlob implements Blob {
	/**
	 * Set only for a server blob; together with colid and rowid it names the value to fetch.
	 */
	NdsStatement statement;
	int colid;
	long rowid;
	/** the value of a client-made blob */
	byte[] data;

	public NdsBlob() {
		// A non-null data marks a client blob, and every method tests that before going to the
		// server.
		data = new byte[0];
	}

	public NdsBlob(NdsStatement stmt, int colid, long rowid) {
		this.statement = stmt;
		this.colid = colid;
		this.rowid = rowid;
	}

	private void checkStatement() throws SQLException {
		// Server reads go through the statement's handle, so they fail once it is closed.
		if (statement.closed) {
			throw new SQLException(statement + "->" + this + " failed, because stmt has been closed!");
		}
	}

	/**
	 * The whole value: the client's bytes, the cached ones, or the server's chunks up to the one
	 * flagged 0x01.
	 */
	private byte[] bytes() throws SQLException {
		if (data != null) {
			return data;
		}
		checkStatement();
		NdsResultSetCache rsCache = statement.rsCache;
		// The cache holds each LOB column of the current row, so a second read does not fetch
		// again.
		if (rsCache.hasLobInCache((short) colid)) {
			return rsCache.getLobBytes((short) colid);
		}
		// The length only sizes the buffer, and a negative one is clamped to 0.
		int length = statement.msgFiller.blobGetLen(statement.handle, colid, rowid);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 0));
		byte[] chunk;
		do {
			chunk = statement.msgFiller.blobGetBytes(statement.handle, colid, rowid);
			// The last byte of each chunk is a flag, not data. 0x01 marks the final chunk.
			out.write(chunk, 0, chunk.length - 1);
		} while (chunk[chunk.length - 1] != (byte) 0x01);
		rsCache.setLobBytes((short) colid, out.toByteArray());
		return rsCache.getLobBytes((short) colid);
	}

	public long length() throws SQLException {
		if (data != null) {
			return data.length;
		}
		checkStatement();
		// This asks the server each time, bypassing the cache.
		return statement.msgFiller.blobGetLen(statement.handle, colid, rowid);
	}

	/**
	 * @return up to len bytes from the 1-based pos, empty past the end
	 */
	public byte[] getBytes(long pos, int len) throws SQLException {
		byte[] b = bytes();
		// A pos below 1 starts at the first byte, and a pos past the end gives empty. For example,
		// 5 bytes with pos 4 and len 10 gives start 3 and 2 bytes. A negative len throws from
		// copyOfRange.
		int start = (int) Math.min(Math.max(pos - 1, 0), b.length);
		return Arrays.copyOfRange(b, start, start + Math.min(len, b.length - start));
	}

	public InputStream getBinaryStream() throws SQLException {
		return new NdsInputStream(this, null);
	}

	/**
	 * The len bytes from the 1-based pos on.
	 */
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		NdsInputStream in = new NdsInputStream(this, null);
		in.lob_pos_input = pos;
		// This is an end position, not a count: pos 3 with length 4 ends at 6.
		in.lob_len_input = pos - 1 + length;
		in.read_to_pos();
		return in;
	}

	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		if (data == null) {
			// Only client-made blobs are writable.
			throw new SQLFeatureNotSupportedException("a blob read from the server can not be changed");
		}
		// pos is 1-based. Writing past the end grows data and zero-fills any gap. For example, 3
		// bytes then setBytes(6, two bytes) gives 7 bytes, with positions 4 and 5 zero.
		int start = (int) pos - 1;
		if (start + len > data.length) {
			data = Arrays.copyOf(data, start + len);
		}
		System.arraycopy(bytes, offset, data, start, len);
		return len;
	}

	public OutputStream setBinaryStream(final long pos) throws SQLException {
		return new OutputStream() {
			// at advances by each write, so successive writes follow one another.
			long at = pos;

			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				try {
					at += setBytes(at, b, off, len);
				} catch (SQLException e) {
					throw new IOException(e.getMessage());
				}
			}
		};
	}

	public void truncate(long len) throws SQLException {
		// This throws for a server blob before data is touched. For a client blob, a len beyond
		// the current length pads with zeros.
		setBytes(1, new byte[0]);
		data = Arrays.copyOf(data, (int) len);
	}

	public long position(byte[] pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException("position");
	}

	public long position(Blob pattern, long start) throws SQLException {
		throw new SQLFeatureNotSupportedException("position");
	}

	public void free() throws SQLException {
	}
}
