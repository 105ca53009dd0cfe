package sgcc.nds.jdbc.dbaccess;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Builds the driver's own errors from the message codes of Const.res.
 */
public class DBError {

	/**
	 * Throws an SQLException with the message of code, and code as its vendor code.
	 */
	public static void throwSQLException(int code) throws SQLException {
		// The message key is the code's decimal text. A code with no entry throws
		// MissingResourceException instead. No SQLState is set.
		throw new SQLException(Const.res.getString(String.valueOf(code)), null, code);
	}

	/**
	 * Appends w to chain and returns the chain.
	 */
	public static SQLWarning addSQLWarning(SQLWarning chain, SQLWarning w) {
		// With no chain yet, w becomes its head.
		if (chain == null) {
			return w;
		}
		// setNextWarning appends after the last warning already chained, so the head returned
		// stays the same.
		chain.setNextWarning(w);
		return chain;
	}

	public static IOException SQLToIOException(SQLException e) {
		// The SQLException stays reachable as the cause.
		return new IOException(e.getMessage(), e);
	}
}
