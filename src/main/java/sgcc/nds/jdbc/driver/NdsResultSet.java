/*
 * Reads a query result that the server keeps, one batch of rows at a time, and turns each column's
 * bytes into JDBC values. Every cursor move goes through moveTo, which turns the 1-based row into
 * an index in the cached batch and sends CMD_FETCH when that index falls outside the batch. The
 * fields row, first and total hold the position that every getter and position test reads, and
 * value() is the one place that checks the cursor and reads a column's bytes. Numbers, booleans
 * and dates are parsed from the decoded text, and LOB columns are read through NdsClob and
 * NdsBlob. The result is read only: every update method throws.
 */
package sgcc.nds.jdbc.driver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

import sgcc.nds.jdbc.dbaccess.NdsMsg;
import sgcc.nds.util.common.Convertion;

/**
 * The rows of a result kept by the server under the statement's handle. A batch of them sits in
 * an NdsResultSetCache; moving outside it fetches the batch that starts at the row asked for.
 * Values come as text in the server encoding, binary ones as they are, and LOBs as an empty
 * marker that NdsClob and NdsBlob read through.
 */
public class NdsResultSet implements ResultSet {
	/**
	 * Supplies the request messages for fetches, the scroll type and holdability, and the
	 * outParameters identity that decides how LOBs are built.
	 */
	private NdsStatement statement;
	private NdsConnection connection;
	/**
	 * Holds only the current batch, so the cache index of row n is n - 1 - first.
	 */
	private NdsResultSetCache cache;
	/**
	 * Its types and labels arrays are 0-based, while the JDBC column numbers used here are
	 * 1-based.
	 */
	private NdsResultSetMetaData metaData;
	/** rows of the whole result */
	private int total;
	/** 0-based number of the row that the cache starts with */
	private int first = 0;
	/** 1-based current row: 0 before the first, total + 1 after the last */
	private int row = 0;
	/**
	 * Copied from the statement when the result is built, so a later change on the statement does
	 * not affect this result; setFetchSize changes it for later fetches.
	 */
	private int fetchSize;
	private boolean closed = false;
	/**
	 * Set by each successful value() call, so it reflects the last column read; a call that throws
	 * leaves it as it was.
	 */
	private boolean wasNull = false;

	/**
	 * Reads the columns, the row count and the first batch of a result.
	 *
	 * @param reply the result, or null for an empty one
	 */
	NdsResultSet(NdsStatement stmt, NdsResultSetCache cache, NdsMsg reply) throws SQLException {
		statement = stmt;
		connection = stmt.connection;
		this.cache = cache;
		fetchSize = stmt.fetchSize;
		// Built even when reply is null, before anything else is read from the reply.
		metaData = new NdsResultSetMetaData(reply, connection.serverEncoding);
		// An empty result leaves total at 0, so every move clamps to row 0 or 1 and returns false,
		// and no fetch is ever sent.
		if (reply == null) {
			cache.fillBuffer(null, 0, 0);
			return;
		}
		// The row count comes before the first batch in the reply, so it must be read first.
		total = reply.getInt();
		// The first batch starts at 0-based row 0, that is, row 1.
		fill(reply, 0);
	}

	/**
	 * Reads the batch's row count and then its tuple bytes, in that order. It records start so
	 * moveTo can map rows, e.g. first = 100 and row 105 give cache index 4.
	 */
	private void fill(NdsMsg reply, int start) {
		int rows = reply.getInt();
		byte[] tuples = reply.getBytes();
		cache.fillBuffer(tuples, tuples.length, rows);
		first = start;
	}

	private void checkOpen() throws SQLException {
		if (closed) {
			// 24000 is the SQLState for an invalid cursor state, used for every cursor error in
			// this class.
			throw new SQLException("the result set is closed", "24000");
		}
	}

	/**
	 * Guards every move except next, so a forward-only result can only step forward.
	 */
	private void checkScroll() throws SQLException {
		checkOpen();
		if (statement.resultSetType == TYPE_FORWARD_ONLY) {
			throw new SQLException("the result set is TYPE_FORWARD_ONLY", "24000");
		}
	}

	/**
	 * Moves to row n, or before the first or after the last row when n is outside the result.
	 */
	private boolean moveTo(int n) throws SQLException {
		checkOpen();
		// Out-of-range targets clamp without fetching. With total = 3, n = 5 sets row to 4 (after
		// last) and n = -2 sets it to 0, both returning false.
		if (n < 1 || n > total) {
			row = n < 1 ? 0 : total + 1;
			return false;
		}
		// For example, with a 50-row batch at first = 0, n = 51 gives k = 50, which is outside the
		// batch and triggers a fetch.
		int k = n - 1 - first;
		if (k < 0 || k >= cache.rownum) {
			// The fetch asks for fetchSize rows starting at the requested row, so the new batch
			// always begins at n and k becomes 0. Stepping back below the batch start therefore
			// fetches again for each row.
			NdsMsg msg = statement.newRequest(NdsMsgFiller.CMD_FETCH);
			msg.putInt(n - 1);
			msg.putInt(fetchSize);
			fill(statement.request(msg), n - 1);
			k = 0;
		}
		// A step of one moves the cache with next or previous, and any other jump uses absolute.
		// When k already equals curpos, the cache is left where it is.
		if (k == cache.curpos + 1) {
			cache.next();
		} else if (k == cache.curpos - 1) {
			cache.previous();
		} else if (k != cache.curpos) {
			cache.absolute(k);
		}
		// Set only after the fetch and positioning succeed, so a failed fetch leaves the current
		// row unchanged.
		row = n;
		// At log level 0 each row reached is logged. NULL columns print as NULL, and LOB columns
		// print as a marker instead of being read from the server.
		if (connection.logLevel == 0) {
			StringBuilder line = new StringBuilder(this + " row " + n + ":");
			for (int i = 0; i < metaData.types.length; i++) {
				byte[] b = cache.getBytes((short) i);
				line.append(' ').append(b == null ? "NULL" : isLob(i + 1) ? "<lob>" : decode(b));
			}
			connection.log(line.toString());
		}
		return true;
	}

	/**
	 * Works on any result type. Once after the last row it stays there: total + 2 clamps back to
	 * total + 1.
	 */
	public boolean next() throws SQLException {
		return moveTo(row + 1);
	}

	/**
	 * From row 0, moveTo(-1) clamps to 0 and returns false.
	 */
	public boolean previous() throws SQLException {
		checkScroll();
		return moveTo(row - 1);
	}

	/**
	 * A negative r counts from the end. With total = 10, r = -1 gives row 10, r = -10 gives row 1,
	 * and r = -11 gives 0, before the first row. r = 0 also lands before the first row.
	 */
	public boolean absolute(int r) throws SQLException {
		checkScroll();
		return moveTo(r >= 0 ? r : total + 1 + r);
	}

	/**
	 * With rows = 0 the move repeats the current row, which returns false when the cursor is
	 * before the first row or after the last.
	 */
	public boolean relative(int rows) throws SQLException {
		checkScroll();
		return moveTo(row + rows);
	}

	public boolean first() throws SQLException {
		checkScroll();
		return moveTo(1);
	}

	/**
	 * On an empty result this moves to row 0 and returns false.
	 */
	public boolean last() throws SQLException {
		checkScroll();
		return moveTo(total);
	}

	public void beforeFirst() throws SQLException {
		checkScroll();
		moveTo(0);
	}

	public void afterLast() throws SQLException {
		checkScroll();
		moveTo(total + 1);
	}

	/**
	 * The total > 0 term makes all four position tests false on an empty result.
	 */
	public boolean isBeforeFirst() throws SQLException {
		checkOpen();
		return row == 0 && total > 0;
	}

	public boolean isAfterLast() throws SQLException {
		checkOpen();
		return row > total && total > 0;
	}

	public boolean isFirst() throws SQLException {
		checkOpen();
		return row == 1 && total > 0;
	}

	public boolean isLast() throws SQLException {
		checkOpen();
		return row == total && total > 0;
	}

	public int getRow() throws SQLException {
		checkOpen();
		// After the last row, row is total + 1, so this reports 0, as it does before the first
		// row.
		return row <= total ? row : 0;
	}

	/**
	 * Takes a 1-based column. CLOB, NCLOB and BLOB columns hold only a marker, and their content
	 * is read through the LOB objects.
	 */
	private boolean isLob(int column) {
		int type = metaData.types[column - 1];
		return type == Types.CLOB || type == Types.NCLOB || type == Types.BLOB;
	}

	private String decode(byte[] b) {
		return Convertion.getString(b, 0, b.length, connection.serverEncoding);
	}

	/**
	 * The bytes of a column of the current row, null for NULL.
	 */
	private byte[] value(int column) throws SQLException {
		// The checks run in this order: closed result, column range, then a current row. Either
		// edge position (0 or total + 1) fails with 24000.
		checkOpen();
		metaData.check(column);
		if (row < 1 || row > total) {
			throw new SQLException("no current row", "24000");
		}
		// The cache takes a 0-based column index as a short.
		byte[] b = cache.getBytes((short) (column - 1));
		wasNull = b == null;
		return b;
	}

	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	public String getString(int column) throws SQLException {
		byte[] b = value(column);
		if (b == null) {
			return null;
		}
		// Only LOB columns need special handling here. Every other type is decoded from the server
		// encoding.
		switch (metaData.types[column - 1]) {
		case Types.CLOB:
		case Types.NCLOB:
			// getSubString gives null for an empty text
			String text = getClob(column).getSubString(1, Integer.MAX_VALUE);
			return text == null ? "" : text;
		case Types.BLOB:
			// A BLOB's whole content is read through getBytes and decoded as text in the server
			// encoding.
			return decode(getBytes(column));
		default:
			return decode(b);
		}
	}

	/**
	 * Every numeric and boolean getter parses the decoded, trimmed text. For example, " TRUE "
	 * gives 1 and "false" gives 0. Text that is not a number fails with SQLState 22018, and NULL
	 * gives null.
	 */
	private BigDecimal number(int column) throws SQLException {
		String s = getString(column);
		if (s == null) {
			return null;
		}
		s = s.trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
			return s.equalsIgnoreCase("true") ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new SQLException("not a number: " + s, "22018");
		}
	}

	public boolean getBoolean(int column) throws SQLException {
		BigDecimal n = number(column);
		// Any non-zero value is true, so "0.5" and "-1" both give true; NULL gives false.
		return n != null && n.signum() != 0;
	}

	public byte getByte(int column) throws SQLException {
		BigDecimal n = number(column);
		// Narrowing drops the fraction and keeps the low bits, so "3.9" gives 3 and "300" gives
		// 44. NULL gives 0; only wasNull tells it apart from a stored 0.
		return n == null ? 0 : n.byteValue();
	}

	public short getShort(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.shortValue();
	}

	public int getInt(int column) throws SQLException {
		BigDecimal n = number(column);
		// Values outside the int range wrap the same way as in getByte rather than failing.
		return n == null ? 0 : n.intValue();
	}

	public long getLong(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.longValue();
	}

	public float getFloat(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.floatValue();
	}

	public double getDouble(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.doubleValue();
	}

	public BigDecimal getBigDecimal(int column) throws SQLException {
		return number(column);
	}

	public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
		BigDecimal n = number(column);
		// HALF_UP rounds ties away from zero, so "2.345" with scale 2 gives 2.35 and "-2.345"
		// gives -2.35.
		return n == null ? null : n.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public byte[] getBytes(int column) throws SQLException {
		byte[] b = value(column);
		// A non-NULL column of any of the three LOB types is read whole through getBlob. Other
		// columns return their cached bytes.
		if (b != null && isLob(column)) {
			return getBlob(column).getBytes(1, Integer.MAX_VALUE);
		}
		return b;
	}

	public Timestamp getTimestamp(int column) throws SQLException {
		String s = getString(column);
		if (s == null) {
			return null;
		}
		s = s.trim();
		try {
			// Text without '-' is taken as a time and dated 1970-01-01, so "12:30:00" gives
			// 1970-01-01 12:30:00. A time without seconds, such as "12:30", fails with 22007.
			if (s.indexOf('-') < 0) {
				return Timestamp.valueOf("1970-01-01 " + s);
			}
			// Date-only text (yyyy-mm-dd) gives midnight of that day in the default time zone. Any
			// other text must match Timestamp.valueOf's yyyy-mm-dd hh:mm:ss[.f] form.
			return s.indexOf(':') < 0 ? new Timestamp(Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
			throw new SQLException("not a date or time: " + s, "22007");
		}
	}

	public Date getDate(int column) throws SQLException {
		Timestamp ts = getTimestamp(column);
		// Keeps only the date part, so a time-only column gives 1970-01-01.
		return ts == null ? null : Date.valueOf(ts.toLocalDateTime().toLocalDate());
	}

	public Time getTime(int column) throws SQLException {
		Timestamp ts = getTimestamp(column);
		// Keeps only the time of day. Time.valueOf(LocalTime) drops fractional seconds.
		return ts == null ? null : Time.valueOf(ts.toLocalDateTime().toLocalTime());
	}

	public Object getObject(int column) throws SQLException {
		byte[] b = value(column);
		if (b == null) {
			return null;
		}
		// Dispatches on the column's SQL type. TINYINT and SMALLINT come back as Integer and REAL
		// as Float, and any unlisted type comes back as String.
		switch (metaData.types[column - 1]) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return getInt(column);
		case Types.BIGINT:
			return getLong(column);
		case Types.REAL:
			return getFloat(column);
		case Types.FLOAT:
		case Types.DOUBLE:
			return getDouble(column);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return getBigDecimal(column);
		case Types.BIT:
		case Types.BOOLEAN:
			return getBoolean(column);
		case Types.DATE:
			return getDate(column);
		case Types.TIME:
			return getTime(column);
		case Types.TIMESTAMP:
			return getTimestamp(column);
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return b;
		case Types.BLOB:
			return getBlob(column);
		case Types.CLOB:
			return getClob(column);
		case Types.NCLOB:
			return getNClob(column);
		default:
			return getString(column);
		}
	}

	public <T> T getObject(int column, Class<T> type) throws SQLException {
		// Only String is converted. Any other class just casts getObject's result, so asking for
		// Long on an INTEGER column throws ClassCastException.
		if (type == String.class) {
			return type.cast(getString(column));
		}
		return type.cast(getObject(column));
	}

	public Clob getClob(int column) throws SQLException {
		// CLOB and NCLOB share one implementation, so the Clob returned is an NClob.
		return getNClob(column);
	}

	/*
	 * Out values come whole with the reply, so their LOBs are made from the bytes held here; other
	 * LOBs are read from the server.
	 */
	public NClob getNClob(int column) throws SQLException {
		byte[] b = value(column);
		if (b == null) {
			return null;
		}
		// The LOB is tied to the statement, the 1-based column and the current row, so a later
		// read targets the row current at this call.
		NdsClob clob = new NdsClob(statement, column, row);
		if (this == statement.outParameters) {
			clob.sqlBuf = decode(b);
		}
		return clob;
	}

	public Blob getBlob(int column) throws SQLException {
		byte[] b = value(column);
		if (b == null) {
			return null;
		}
		if (this != statement.outParameters) {
			return new NdsBlob(statement, column, row);
		}
		// For out values the bytes already held become the Blob's content, and no server read is
		// needed.
		NdsBlob blob = new NdsBlob();
		blob.data = b;
		return blob;
	}

	public InputStream getBinaryStream(int column) throws SQLException {
		byte[] b = value(column);
		if (b != null && isLob(column)) {
			return getBlob(column).getBinaryStream();
		}
		// Non-LOB bytes are wrapped as they are, and NULL gives null.
		return b == null ? null : new ByteArrayInputStream(b);
	}

	public InputStream getAsciiStream(int column) throws SQLException {
		if (value(column) != null && isLob(column)) {
			return getClob(column).getAsciiStream();
		}
		String s = getString(column);
		// String.getBytes() encodes with the platform's default charset, not the server encoding.
		return s == null ? null : new ByteArrayInputStream(s.getBytes());
	}

	public Reader getCharacterStream(int column) throws SQLException {
		if (value(column) != null && isLob(column)) {
			return getClob(column).getCharacterStream();
		}
		String s = getString(column);
		return s == null ? null : new StringReader(s);
	}

	public int findColumn(String label) throws SQLException {
		checkOpen();
		// The search is linear and ignores case. With duplicate labels the first match wins.
		for (int i = 0; i < metaData.labels.length; i++) {
			if (metaData.labels[i].equalsIgnoreCase(label)) {
				return i + 1;
			}
		}
		// 42S22 is the SQLState for an unknown column.
		throw new SQLException("no column " + label, "42S22");
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		return metaData;
	}

	public void close() throws SQLException {
		if (closed) {
			return;
		}
		// Marked closed first, so repeated calls return at once. No request is sent to the server
		// here.
		closed = true;
		cache.clearCurrentRowLobBytes();
		// With closeOnCompletion, the statement is closed only when this is its current result.
		if (statement.closeOnCompletion && statement.resultSet == this) {
			statement.close();
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public Statement getStatement() throws SQLException {
		return statement;
	}

	public int getType() throws SQLException {
		return statement.resultSetType;
	}

	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		return statement.resultSetHoldability;
	}

	public void setFetchSize(int rows) throws SQLException {
		// The new size takes effect at the next fetch made by moveTo and is sent as given.
		fetchSize = rows;
	}

	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	public void setFetchDirection(int direction) throws SQLException {
		// The direction goes to the statement, but getFetchDirection below always reports
		// FETCH_FORWARD.
		statement.setFetchDirection(direction);
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	public SQLWarning getWarnings() throws SQLException {
		// No warnings are kept for a result, so this is always null.
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public String getCursorName() throws SQLException {
		throw new SQLFeatureNotSupportedException("getCursorName");
	}

	public String getNString(int column) throws SQLException { return getString(column); }
	public Reader getNCharacterStream(int column) throws SQLException { return getCharacterStream(column); }
	public InputStream getUnicodeStream(int column) throws SQLException { throw new SQLFeatureNotSupportedException("getUnicodeStream"); }
	/**
	 * The Calendar is ignored, so values are parsed in the default time zone, as in the plain
	 * getters.
	 */
	public Date getDate(int column, Calendar cal) throws SQLException { return getDate(column); }
	public Time getTime(int column, Calendar cal) throws SQLException { return getTime(column); }
	public Timestamp getTimestamp(int column, Calendar cal) throws SQLException { return getTimestamp(column); }
	/**
	 * The type map is ignored.
	 */
	public Object getObject(int column, Map<String, Class<?>> map) throws SQLException { return getObject(column); }
	public Ref getRef(int column) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
	public Array getArray(int column) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
	public URL getURL(int column) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
	public RowId getRowId(int column) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
	public SQLXML getSQLXML(int column) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }

	/**
	 * Each label form resolves the column with findColumn and then calls the numbered form, so an
	 * unknown label fails with 42S22 before anything is read.
	 */
	public String getString(String label) throws SQLException { return getString(findColumn(label)); }
	public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
	public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
	public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
	public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
	public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
	public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
	public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
	public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
	public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
	public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
	public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
	public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
	public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
	public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label)); }
	public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label)); }
	public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label)); }
	public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
	public InputStream getUnicodeStream(String label) throws SQLException { return getUnicodeStream(findColumn(label)); }
	public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
	public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
	/**
	 * Goes to getCharacterStream, which is what the numbered getNCharacterStream calls as well.
	 */
	public Reader getNCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
	public String getNString(String label) throws SQLException { return getString(findColumn(label)); }
	public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
	public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(label)); }
	public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }
	public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
	public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }
	public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
	public Ref getRef(String label) throws SQLException { return getRef(findColumn(label)); }
	public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }
	public URL getURL(String label) throws SQLException { return getURL(findColumn(label)); }
	public RowId getRowId(String label) throws SQLException { return getRowId(findColumn(label)); }
	public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/*
	 * The result is read only.
	 */
	private static SQLException readOnly() {
		// Returns the exception instead of throwing it, so each caller writes throw readOnly() and
		// the compiler sees that the method ends there.
		return new SQLFeatureNotSupportedException("the result set is CONCUR_READ_ONLY");
	}

	/**
	 * Rows can never be changed through this result, so these three always answer false.
	 */
	public boolean rowUpdated() throws SQLException { return false; }
	public boolean rowInserted() throws SQLException { return false; }
	public boolean rowDeleted() throws SQLException { return false; }
	/**
	 * Every row change and cursor move to or from the insert row is refused.
	 */
	public void insertRow() throws SQLException { throw readOnly(); }
	public void updateRow() throws SQLException { throw readOnly(); }
	public void deleteRow() throws SQLException { throw readOnly(); }
	public void refreshRow() throws SQLException { throw readOnly(); }
	public void cancelRowUpdates() throws SQLException { throw readOnly(); }
	public void moveToInsertRow() throws SQLException { throw readOnly(); }
	public void moveToCurrentRow() throws SQLException { throw readOnly(); }
	/**
	 * Every update method, by column number or by label, throws the same exception.
	 */
	public void updateNull(int column) throws SQLException { throw readOnly(); }
	public void updateBoolean(int column, boolean x) throws SQLException { throw readOnly(); }
	public void updateByte(int column, byte x) throws SQLException { throw readOnly(); }
	public void updateShort(int column, short x) throws SQLException { throw readOnly(); }
	public void updateInt(int column, int x) throws SQLException { throw readOnly(); }
	public void updateLong(int column, long x) throws SQLException { throw readOnly(); }
	public void updateFloat(int column, float x) throws SQLException { throw readOnly(); }
	public void updateDouble(int column, double x) throws SQLException { throw readOnly(); }
	public void updateBigDecimal(int column, BigDecimal x) throws SQLException { throw readOnly(); }
	public void updateString(int column, String x) throws SQLException { throw readOnly(); }
	public void updateNString(int column, String x) throws SQLException { throw readOnly(); }
	public void updateBytes(int column, byte[] x) throws SQLException { throw readOnly(); }
	public void updateDate(int column, Date x) throws SQLException { throw readOnly(); }
	public void updateTime(int column, Time x) throws SQLException { throw readOnly(); }
	public void updateTimestamp(int column, Timestamp x) throws SQLException { throw readOnly(); }
	public void updateObject(int column, Object x, int scale) throws SQLException { throw readOnly(); }
	public void updateObject(int column, Object x) throws SQLException { throw readOnly(); }
	public void updateRef(int column, Ref x) throws SQLException { throw readOnly(); }
	public void updateBlob(int column, Blob x) throws SQLException { throw readOnly(); }
	public void updateClob(int column, Clob x) throws SQLException { throw readOnly(); }
	public void updateNClob(int column, NClob x) throws SQLException { throw readOnly(); }
	public void updateArray(int column, Array x) throws SQLException { throw readOnly(); }
	public void updateRowId(int column, RowId x) throws SQLException { throw readOnly(); }
	public void updateSQLXML(int column, SQLXML x) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(int column, InputStream x, int length) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(int column, InputStream x, long length) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(int column, InputStream x) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(int column, InputStream x, int length) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(int column, InputStream x, long length) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(int column, InputStream x) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(int column, Reader x, int length) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(int column, Reader x, long length) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(int column, Reader x) throws SQLException { throw readOnly(); }
	public void updateNCharacterStream(int column, Reader x, long length) throws SQLException { throw readOnly(); }
	public void updateNCharacterStream(int column, Reader x) throws SQLException { throw readOnly(); }
	public void updateBlob(int column, InputStream x, long length) throws SQLException { throw readOnly(); }
	public void updateBlob(int column, InputStream x) throws SQLException { throw readOnly(); }
	public void updateClob(int column, Reader x, long length) throws SQLException { throw readOnly(); }
	public void updateClob(int column, Reader x) throws SQLException { throw readOnly(); }
	public void updateNClob(int column, Reader x, long length) throws SQLException { throw readOnly(); }
	public void updateNClob(int column, Reader x) throws SQLException { throw readOnly(); }
	public void updateNull(String label) throws SQLException { throw readOnly(); }
	public void updateBoolean(String label, boolean x) throws SQLException { throw readOnly(); }
	public void updateByte(String label, byte x) throws SQLException { throw readOnly(); }
	public void updateShort(String label, short x) throws SQLException { throw readOnly(); }
	public void updateInt(String label, int x) throws SQLException { throw readOnly(); }
	public void updateLong(String label, long x) throws SQLException { throw readOnly(); }
	public void updateFloat(String label, float x) throws SQLException { throw readOnly(); }
	public void updateDouble(String label, double x) throws SQLException { throw readOnly(); }
	public void updateBigDecimal(String label, BigDecimal x) throws SQLException { throw readOnly(); }
	public void updateString(String label, String x) throws SQLException { throw readOnly(); }
	public void updateNString(String label, String x) throws SQLException { throw readOnly(); }
	public void updateBytes(String label, byte[] x) throws SQLException { throw readOnly(); }
	public void updateDate(String label, Date x) throws SQLException { throw readOnly(); }
	public void updateTime(String label, Time x) throws SQLException { throw readOnly(); }
	public void updateTimestamp(String label, Timestamp x) throws SQLException { throw readOnly(); }
	public void updateObject(String label, Object x, int scale) throws SQLException { throw readOnly(); }
	public void updateObject(String label, Object x) throws SQLException { throw readOnly(); }
	public void updateRef(String label, Ref x) throws SQLException { throw readOnly(); }
	public void updateBlob(String label, Blob x) throws SQLException { throw readOnly(); }
	public void updateClob(String label, Clob x) throws SQLException { throw readOnly(); }
	public void updateNClob(String label, NClob x) throws SQLException { throw readOnly(); }
	public void updateArray(String label, Array x) throws SQLException { throw readOnly(); }
	public void updateRowId(String label, RowId x) throws SQLException { throw readOnly(); }
	public void updateSQLXML(String label, SQLXML x) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(String label, InputStream x, int length) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(String label, InputStream x, long length) throws SQLException { throw readOnly(); }
	public void updateAsciiStream(String label, InputStream x) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(String label, InputStream x, int length) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(String label, InputStream x, long length) throws SQLException { throw readOnly(); }
	public void updateBinaryStream(String label, InputStream x) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(String label, Reader x, int length) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(String label, Reader x, long length) throws SQLException { throw readOnly(); }
	public void updateCharacterStream(String label, Reader x) throws SQLException { throw readOnly(); }
	public void updateNCharacterStream(String label, Reader x, long length) throws SQLException { throw readOnly(); }
	public void updateNCharacterStream(String label, Reader x) throws SQLException { throw readOnly(); }
	public void updateBlob(String label, InputStream x, long length) throws SQLException { throw readOnly(); }
	public void updateBlob(String label, InputStream x) throws SQLException { throw readOnly(); }
	public void updateClob(String label, Reader x, long length) throws SQLException { throw readOnly(); }
	public void updateClob(String label, Reader x) throws SQLException { throw readOnly(); }
	public void updateNClob(String label, Reader x, long length) throws SQLException { throw readOnly(); }
	public void updateNClob(String label, Reader x) throws SQLException { throw readOnly(); }
}
