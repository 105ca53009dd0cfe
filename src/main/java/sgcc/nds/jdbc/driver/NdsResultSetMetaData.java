package sgcc.nds.jdbc.driver;

import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import sgcc.nds.jdbc.dbaccess.NdsMsg;

/**
 * The columns of a result, or the parameters of a prepared statement, as the server describes
 * them: an int count, then for each a label, a name and a type name in the server encoding, and
 * the java.sql.Types type, precision, scale and nullability as ints.
 */
public class NdsResultSetMetaData implements ResultSetMetaData, ParameterMetaData {
	String[] labels;
	String[] names;
	String[] typeNames;
	int[] types;
	int[] precisions;
	int[] scales;
	int[] nullables;

	/**
	 * @param msg the description, or null for none
	 */
	NdsResultSetMetaData(NdsMsg msg, String encoding) {
		int n = msg == null ? 0 : msg.getInt();
		labels = new String[n];
		names = new String[n];
		typeNames = new String[n];
		types = new int[n];
		precisions = new int[n];
		scales = new int[n];
		nullables = new int[n];
		for (int i = 0; i < n; i++) {
			labels[i] = msg.getString(encoding);
			names[i] = msg.getString(encoding);
			typeNames[i] = msg.getString(encoding);
			types[i] = msg.getInt();
			precisions[i] = msg.getInt();
			scales[i] = msg.getInt();
			nullables[i] = msg.getInt();
		}
	}

	int check(int column) throws SQLException {
		if (column < 1 || column > types.length) {
			throw new SQLException("invalid column or parameter index: " + column, "07009");
		}
		return column - 1;
	}

	public int getColumnCount() throws SQLException {
		return types.length;
	}

	public int getParameterCount() throws SQLException {
		return types.length;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		check(column);
		return false;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		check(column);
		return true;
	}

	public boolean isSearchable(int column) throws SQLException {
		check(column);
		return true;
	}

	public boolean isCurrency(int column) throws SQLException {
		check(column);
		return false;
	}

	public int isNullable(int column) throws SQLException {
		return nullables[check(column)];
	}

	public boolean isSigned(int column) throws SQLException {
		switch (types[check(column)]) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		default:
			return false;
		}
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		return precisions[check(column)];
	}

	public String getColumnLabel(int column) throws SQLException {
		return labels[check(column)];
	}

	public String getColumnName(int column) throws SQLException {
		return names[check(column)];
	}

	public String getSchemaName(int column) throws SQLException {
		check(column);
		return "";
	}

	public int getPrecision(int column) throws SQLException {
		return precisions[check(column)];
	}

	public int getScale(int column) throws SQLException {
		return scales[check(column)];
	}

	public String getTableName(int column) throws SQLException {
		check(column);
		return "";
	}

	public String getCatalogName(int column) throws SQLException {
		check(column);
		return "";
	}

	public int getColumnType(int column) throws SQLException {
		return types[check(column)];
	}

	public String getColumnTypeName(int column) throws SQLException {
		return typeNames[check(column)];
	}

	public boolean isReadOnly(int column) throws SQLException {
		check(column);
		return true;
	}

	public boolean isWritable(int column) throws SQLException {
		check(column);
		return false;
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		check(column);
		return false;
	}

	public String getColumnClassName(int column) throws SQLException {
		switch (types[check(column)]) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return Integer.class.getName();
		case Types.BIGINT:
			return Long.class.getName();
		case Types.REAL:
			return Float.class.getName();
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.class.getName();
		case Types.NUMERIC:
		case Types.DECIMAL:
			return java.math.BigDecimal.class.getName();
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.class.getName();
		case Types.DATE:
			return java.sql.Date.class.getName();
		case Types.TIME:
			return java.sql.Time.class.getName();
		case Types.TIMESTAMP:
			return java.sql.Timestamp.class.getName();
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return byte[].class.getName();
		case Types.BLOB:
			return java.sql.Blob.class.getName();
		case Types.CLOB:
		case Types.NCLOB:
			return java.sql.Clob.class.getName();
		default:
			return String.class.getName();
		}
	}

	public int getParameterType(int param) throws SQLException {
		return getColumnType(param);
	}

	public String getParameterTypeName(int param) throws SQLException {
		return getColumnTypeName(param);
	}

	public String getParameterClassName(int param) throws SQLException {
		return getColumnClassName(param);
	}

	public int getParameterMode(int param) throws SQLException {
		check(param);
		return parameterModeUnknown;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
