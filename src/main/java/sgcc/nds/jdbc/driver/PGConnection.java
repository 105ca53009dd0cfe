package sgcc.nds.jdbc.driver;

import java.sql.SQLException;

/**
 * The extension that PostgreSQL-like applications ask a connection for.
 */
public interface PGConnection {
	LargeObjectManager getLargeObjectAPI() throws SQLException;
}
