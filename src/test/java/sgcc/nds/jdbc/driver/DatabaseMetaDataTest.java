/*
 * Checks DatabaseMetaData from a connection: its URL, user and product, then the table, column,
 * key, type and schema listings. It also checks that a lookup of an unknown table gives an empty
 * result whose statement closes along with it.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DatabaseMetaDataTest extends StandInCase {

	@Test
	void describesTheDriverAndTheTables() throws SQLException {
		try (Connection conn = connect("meta")) {
			DatabaseMetaData md = conn.getMetaData();
			assertEquals(url(port, "meta", ""), md.getURL());
			assertEquals("sa", md.getUserName());
			assertSame(conn, md.getConnection());
			assertEquals("H2", md.getDatabaseProductName());
			assertNotNull(md.getDatabaseProductVersion());

			conn.createStatement().executeUpdate("create table parts(id int primary key, name varchar(30) not null)");
			// The unquoted name parts is looked up as PARTS. Both TABLE and BASE TABLE are asked
			// for, so the table is found under either type name.
			ResultSet tables = md.getTables(null, null, "PARTS", new String[] { "TABLE", "BASE TABLE" });
			assertTrue(tables.next());
			assertEquals("PARTS", tables.getString("TABLE_NAME"));
			ResultSet columns = md.getColumns(null, null, "PARTS", "%");
			assertTrue(columns.next());
			assertEquals("ID", columns.getString("COLUMN_NAME"));
			assertTrue(columns.next());
			assertEquals("NAME", columns.getString("COLUMN_NAME"));
			// COLUMN_SIZE of NAME is the declared varchar length, 30.
			assertEquals(30, columns.getInt("COLUMN_SIZE"));
			assertFalse(columns.next());
			ResultSet keys = md.getPrimaryKeys(null, null, "PARTS");
			assertTrue(keys.next());
			assertEquals("ID", keys.getString("COLUMN_NAME"));
			assertTrue(md.getTypeInfo().next());
			assertTrue(md.getSchemas().next());
		}
	}

	@Test
	void answersEmptyForUnknownNames() throws SQLException {
		try (Connection conn = connect("meta2")) {
			ResultSet rs = conn.getMetaData().getColumns(null, null, "NO_SUCH_TABLE", null);
			assertFalse(rs.next());
			rs.close();
			// Closing the result set also closes the statement that the driver made for it.
			assertTrue(rs.getStatement().isClosed());
		}
	}
}
