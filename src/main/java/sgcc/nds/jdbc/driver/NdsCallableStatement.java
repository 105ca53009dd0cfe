/*
 * Runs a stored procedure or function call on top of the prepared statement and hands back its out
 * values. registerOutParameter records each out index with its java.sql.Types value in an ordered
 * map, and putOutParameters writes that map into a request. After execution, the inherited
 * outParameters result set holds the answered row. Each getter by index turns the parameter index
 * into a column of that row through out(), while getters by name read the row's columns directly.
 * Every named parameter form is refused, and any getter called before an execution fails with
 * SQLState HY010.
 */
package sgcc.nds.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import sgcc.nds.jdbc.dbaccess.NdsMsg;

/**
 * A stored procedure or function call. The registered out parameters go with each execution, and
 * the server answers their values as one row whose columns follow the parameter order.
 */
public class NdsCallableStatement extends NdsPreparedStatement implements CallableStatement {
	/** parameter index to the java.sql.Types type it was registered with */
	private TreeMap<Integer, Integer> outs = new TreeMap<Integer, Integer>();

	public NdsCallableStatement(NdsConnection conn, String sql, int type, int concurrency, int holdability)
			throws SQLException {
		super(conn, sql, type, concurrency, holdability, 1);
	}

	/**
	 * Writes the count of out parameters, then one pair of ints (index, sqlType) for each
	 * registered parameter. The pairs come in ascending index order because outs is a TreeMap.
	 * With parameter 3 registered as Types.INTEGER (4) and parameter 1 as Types.VARCHAR (12), the
	 * ints are 2, 1, 12, 3, 4. With nothing registered, only the count 0 is written.
	 */
	void putOutParameters(NdsMsg msg) {
		msg.putInt(outs.size());
		for (Map.Entry<Integer, Integer> out : outs.entrySet()) {
			msg.putInt(out.getKey());
			msg.putInt(out.getValue());
		}
	}

	/**
	 * Returns the out values row from the last execution. checkOpen runs first, so a closed
	 * statement is reported before the HY010 (function sequence error) that a not yet executed
	 * call gets.
	 */
	private NdsResultSet outValues() throws SQLException {
		checkOpen();
		if (outParameters == null) {
			throw new SQLException("no out values: the call has not been executed", "HY010");
		}
		return outParameters;
	}

	/**
	 * The column of the out values that holds parameter index.
	 */
	private int out(int index) throws SQLException {
		// The index must have been registered. Otherwise SQLState 07009 (invalid descriptor index)
		// is thrown before any column is looked up.
		if (!outs.containsKey(index)) {
			throw new SQLException("parameter " + index + " is not registered as an OUT parameter", "07009");
		}
		// Called only for its check, which throws HY010 when the call has not run; its result is
		// not used here.
		outValues();
		// The column is one more than the number of registered indexes below index, because the
		// row's columns follow the registered indexes in ascending order. With 1, 3 and 5
		// registered, out(5) finds {1, 3} below it and gives column 3, and out(1) gives column 1.
		return outs.headMap(index).size() + 1;
	}

	/**
	 * parameterMetaData.check rejects an index outside the statement's parameters before anything
	 * is stored. Registering the same index again replaces its type, so outs keeps one entry per
	 * index.
	 */
	public void registerOutParameter(int index, int sqlType) throws SQLException {
		checkOpen();
		parameterMetaData.check(index);
		outs.put(index, sqlType);
	}

	/**
	 * scale is not stored; this registers exactly what the two-argument form does.
	 */
	public void registerOutParameter(int index, int sqlType, int scale) throws SQLException {
		registerOutParameter(index, sqlType);
	}

	/**
	 * typeName is not stored either; only sqlType goes into outs.
	 */
	public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException {
		registerOutParameter(index, sqlType);
	}

	/**
	 * Delegates to the out values row, so it answers for the last value read from that row,
	 * whether by index or by name.
	 */
	public boolean wasNull() throws SQLException {
		return outValues().wasNull();
	}

	/**
	 * In each getter below, outValues() is evaluated as the call target before out(index) is
	 * evaluated as its argument. So an unexecuted call fails with HY010 before an unregistered
	 * index can fail with 07009.
	 */
	public String getString(int index) throws SQLException { return outValues().getString(out(index)); }
	public boolean getBoolean(int index) throws SQLException { return outValues().getBoolean(out(index)); }
	public byte getByte(int index) throws SQLException { return outValues().getByte(out(index)); }
	public short getShort(int index) throws SQLException { return outValues().getShort(out(index)); }
	public int getInt(int index) throws SQLException { return outValues().getInt(out(index)); }
	public long getLong(int index) throws SQLException { return outValues().getLong(out(index)); }
	public float getFloat(int index) throws SQLException { return outValues().getFloat(out(index)); }
	public double getDouble(int index) throws SQLException { return outValues().getDouble(out(index)); }
	/**
	 * The first form passes scale on to the row's getBigDecimal; the second passes no scale.
	 */
	public BigDecimal getBigDecimal(int index, int scale) throws SQLException { return outValues().getBigDecimal(out(index), scale); }
	public BigDecimal getBigDecimal(int index) throws SQLException { return outValues().getBigDecimal(out(index)); }
	public byte[] getBytes(int index) throws SQLException { return outValues().getBytes(out(index)); }
	public Date getDate(int index) throws SQLException { return outValues().getDate(out(index)); }
	public Time getTime(int index) throws SQLException { return outValues().getTime(out(index)); }
	public Timestamp getTimestamp(int index) throws SQLException { return outValues().getTimestamp(out(index)); }
	/**
	 * The Calendar forms do not use cal and return the same value as the plain getters.
	 */
	public Date getDate(int index, Calendar cal) throws SQLException { return getDate(index); }
	public Time getTime(int index, Calendar cal) throws SQLException { return getTime(index); }
	public Timestamp getTimestamp(int index, Calendar cal) throws SQLException { return getTimestamp(index); }
	/**
	 * Returns whatever object the out values row gives for the column; the registered sqlType is
	 * not applied here.
	 */
	public Object getObject(int index) throws SQLException { return outValues().getObject(out(index)); }
	/**
	 * The type map is not consulted, so the result equals getObject(index).
	 */
	public Object getObject(int index, Map<String, Class<?>> map) throws SQLException { return getObject(index); }
	public <T> T getObject(int index, Class<T> type) throws SQLException { return outValues().getObject(out(index), type); }
	public Blob getBlob(int index) throws SQLException { return outValues().getBlob(out(index)); }
	public Clob getClob(int index) throws SQLException { return outValues().getClob(out(index)); }
	public NClob getNClob(int index) throws SQLException { return outValues().getNClob(out(index)); }
	/**
	 * The N forms reuse the plain string and character stream getters.
	 */
	public String getNString(int index) throws SQLException { return getString(index); }
	public Reader getCharacterStream(int index) throws SQLException { return outValues().getCharacterStream(out(index)); }
	public Reader getNCharacterStream(int index) throws SQLException { return getCharacterStream(index); }
	/**
	 * These five types throw SQLFeatureNotSupportedException for any index, registered or not, and
	 * before any execution check.
	 */
	public Ref getRef(int index) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
	public Array getArray(int index) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
	public URL getURL(int index) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
	public RowId getRowId(int index) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
	public SQLXML getSQLXML(int index) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }

	/*
	 * Out values by the names that the back end gives them.
	 */
	public String getString(String name) throws SQLException { return outValues().getString(name); }
	/**
	 * Unlike the index getters, these never consult outs. The name goes straight to the row, so
	 * only the execution check in outValues() applies and the name lookup is left to the row.
	 */
	public boolean getBoolean(String name) throws SQLException { return outValues().getBoolean(name); }
	public byte getByte(String name) throws SQLException { return outValues().getByte(name); }
	public short getShort(String name) throws SQLException { return outValues().getShort(name); }
	public int getInt(String name) throws SQLException { return outValues().getInt(name); }
	public long getLong(String name) throws SQLException { return outValues().getLong(name); }
	public float getFloat(String name) throws SQLException { return outValues().getFloat(name); }
	public double getDouble(String name) throws SQLException { return outValues().getDouble(name); }
	public BigDecimal getBigDecimal(String name) throws SQLException { return outValues().getBigDecimal(name); }
	public byte[] getBytes(String name) throws SQLException { return outValues().getBytes(name); }
	public Date getDate(String name) throws SQLException { return outValues().getDate(name); }
	public Time getTime(String name) throws SQLException { return outValues().getTime(name); }
	public Timestamp getTimestamp(String name) throws SQLException { return outValues().getTimestamp(name); }
	/**
	 * As with the index forms, cal and the type map are not used.
	 */
	public Date getDate(String name, Calendar cal) throws SQLException { return getDate(name); }
	public Time getTime(String name, Calendar cal) throws SQLException { return getTime(name); }
	public Timestamp getTimestamp(String name, Calendar cal) throws SQLException { return getTimestamp(name); }
	public Object getObject(String name) throws SQLException { return outValues().getObject(name); }
	public Object getObject(String name, Map<String, Class<?>> map) throws SQLException { return getObject(name); }
	public <T> T getObject(String name, Class<T> type) throws SQLException { return outValues().getObject(name, type); }
	public Blob getBlob(String name) throws SQLException { return outValues().getBlob(name); }
	public Clob getClob(String name) throws SQLException { return outValues().getClob(name); }
	public NClob getNClob(String name) throws SQLException { return outValues().getNClob(name); }
	public String getNString(String name) throws SQLException { return getString(name); }
	public Reader getCharacterStream(String name) throws SQLException { return outValues().getCharacterStream(name); }
	public Reader getNCharacterStream(String name) throws SQLException { return getCharacterStream(name); }
	/**
	 * Unsupported types throw here too, without checking execution or the name.
	 */
	public Ref getRef(String name) throws SQLException { throw new SQLFeatureNotSupportedException("getRef"); }
	public Array getArray(String name) throws SQLException { throw new SQLFeatureNotSupportedException("getArray"); }
	public URL getURL(String name) throws SQLException { throw new SQLFeatureNotSupportedException("getURL"); }
	public RowId getRowId(String name) throws SQLException { throw new SQLFeatureNotSupportedException("getRowId"); }
	public SQLXML getSQLXML(String name) throws SQLException { throw new SQLFeatureNotSupportedException("getSQLXML"); }

	/*
	 * Parameters are set by index only.
	 */
	private static SQLException byName() {
		// The exception is returned rather than thrown, so each caller writes throw byName(). That
		// lets the one-line setters compile without a return statement, and each call gets a fresh
		// exception.
		return new SQLFeatureNotSupportedException("named parameters are not supported");
	}

	/**
	 * Every named form, registrations and setters alike, throws the same
	 * SQLFeatureNotSupportedException without checking whether the statement is open.
	 */
	public void registerOutParameter(String name, int sqlType) throws SQLException { throw byName(); }
	public void registerOutParameter(String name, int sqlType, int scale) throws SQLException { throw byName(); }
	public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException { throw byName(); }
	public void setURL(String name, URL x) throws SQLException { throw byName(); }
	public void setNull(String name, int sqlType) throws SQLException { throw byName(); }
	public void setNull(String name, int sqlType, String typeName) throws SQLException { throw byName(); }
	public void setBoolean(String name, boolean x) throws SQLException { throw byName(); }
	public void setByte(String name, byte x) throws SQLException { throw byName(); }
	public void setShort(String name, short x) throws SQLException { throw byName(); }
	public void setInt(String name, int x) throws SQLException { throw byName(); }
	public void setLong(String name, long x) throws SQLException { throw byName(); }
	public void setFloat(String name, float x) throws SQLException { throw byName(); }
	public void setDouble(String name, double x) throws SQLException { throw byName(); }
	public void setBigDecimal(String name, BigDecimal x) throws SQLException { throw byName(); }
	public void setString(String name, String x) throws SQLException { throw byName(); }
	public void setNString(String name, String x) throws SQLException { throw byName(); }
	public void setBytes(String name, byte[] x) throws SQLException { throw byName(); }
	public void setDate(String name, Date x) throws SQLException { throw byName(); }
	public void setTime(String name, Time x) throws SQLException { throw byName(); }
	public void setTimestamp(String name, Timestamp x) throws SQLException { throw byName(); }
	public void setDate(String name, Date x, Calendar cal) throws SQLException { throw byName(); }
	public void setTime(String name, Time x, Calendar cal) throws SQLException { throw byName(); }
	public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException { throw byName(); }
	public void setObject(String name, Object x, int targetSqlType, int scale) throws SQLException { throw byName(); }
	public void setObject(String name, Object x, int targetSqlType) throws SQLException { throw byName(); }
	public void setObject(String name, Object x) throws SQLException { throw byName(); }
	public void setRowId(String name, RowId x) throws SQLException { throw byName(); }
	public void setSQLXML(String name, SQLXML x) throws SQLException { throw byName(); }
	public void setBlob(String name, Blob x) throws SQLException { throw byName(); }
	public void setClob(String name, Clob x) throws SQLException { throw byName(); }
	public void setNClob(String name, NClob x) throws SQLException { throw byName(); }
	/**
	 * The stream and LOB setters by name are refused the same way whatever length is given.
	 */
	public void setAsciiStream(String name, InputStream x, int length) throws SQLException { throw byName(); }
	public void setAsciiStream(String name, InputStream x, long length) throws SQLException { throw byName(); }
	public void setAsciiStream(String name, InputStream x) throws SQLException { throw byName(); }
	public void setBinaryStream(String name, InputStream x, int length) throws SQLException { throw byName(); }
	public void setBinaryStream(String name, InputStream x, long length) throws SQLException { throw byName(); }
	public void setBinaryStream(String name, InputStream x) throws SQLException { throw byName(); }
	public void setCharacterStream(String name, Reader x, int length) throws SQLException { throw byName(); }
	public void setCharacterStream(String name, Reader x, long length) throws SQLException { throw byName(); }
	public void setCharacterStream(String name, Reader x) throws SQLException { throw byName(); }
	public void setNCharacterStream(String name, Reader x, long length) throws SQLException { throw byName(); }
	public void setNCharacterStream(String name, Reader x) throws SQLException { throw byName(); }
	public void setClob(String name, Reader x, long length) throws SQLException { throw byName(); }
	public void setClob(String name, Reader x) throws SQLException { throw byName(); }
	public void setBlob(String name, InputStream x, long length) throws SQLException { throw byName(); }
	public void setBlob(String name, InputStream x) throws SQLException { throw byName(); }
	public void setNClob(String name, Reader x, long length) throws SQLException { throw byName(); }
	public void setNClob(String name, Reader x) throws SQLException { throw byName(); }
}
