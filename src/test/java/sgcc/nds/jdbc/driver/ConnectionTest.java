/*
 * Exercises NdsConnection against the NdsStandIn that StandInCase starts. It covers driver
 * registration and URL parsing, login and close, transactions with savepoints, connection
 * attributes, and the large object manager of each connection. Each test uses its own database
 * name in the URL, and the driver's error codes are checked as numbers.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class ConnectionTest extends StandInCase {

	@Test
	void registersAndParsesUrls() throws SQLException {
		assertTrue(DriverManager.getDriver(url(port, "db", "")) instanceof NdsDriver);
		assertTrue(ServiceLoader.load(Driver.class).stream().anyMatch(p -> p.type() == NdsDriver.class));
		NdsDriver driver = new NdsDriver();
		// parseURL numbers hosts from 1 (host2 and port2 are the second), counts them in hostnum
		// and stores the path as dbName. appname keeps its case, while the value of k comes back
		// lowered to v.
		Properties p = driver.parseURL("jdbc:nds://10.0.0.1:5000,10.0.0.2:5001/sales?appname=App&k=V", null);
		assertEquals("10.0.0.2", p.getProperty("host2"));
		assertEquals("5001", p.getProperty("port2"));
		assertEquals("2", p.getProperty("hostnum"));
		assertEquals("sales", p.getProperty("dbName"));
		assertEquals("App", p.getProperty("appname"));
		assertEquals("v", p.getProperty("k"));
		assertTrue(driver.acceptsURL("jdbc:nds://10.0.0.1:5000/sales"));
		assertEquals(5, driver.getPropertyInfo("jdbc:nds://h:1/d", new Properties()).length);
		// For each malformed or foreign URL, acceptsURL is false and connect returns null rather
		// than throwing. The cases are another subprotocol, a single slash, an empty property
		// value and an extra path segment.
		for (String bad : new String[] { "jdbc:mysql://h:1/d", "jdbc:nds:/h:1/d", "jdbc:nds://h:1/d?k=", "jdbc:nds://h:1/d/e" }) {
			assertFalse(driver.acceptsURL(bad), bad);
			assertNull(driver.connect(bad, new Properties()), bad);
		}
	}

	@Test
	void logsInAndOut() throws SQLException {
		NdsConnection conn = (NdsConnection) connect("login");
		// After login the connection holds the server pid and type 1, the type StandInCase passes
		// to the NdsStandIn, with GBK as the default encoding.
		assertNotNull(conn.serverPid);
		assertEquals(1, conn.databse_type);
		assertEquals("GBK", conn.serverEncoding);
		assertTrue(conn.isValid(0));
		conn.close();
		assertTrue(conn.isClosed());
		assertFalse(conn.isValid(0));
		// close must also close the socket reached through msgFiller.dbaccess.
		assertTrue(conn.msgFiller.dbaccess.socket.isClosed());
		// A call on a closed connection fails with error code 6060.
		SQLException closed = assertThrows(SQLException.class, conn::createStatement);
		assertEquals(6060, closed.getErrorCode());
		// try_num=1 limits the wrong-password case to one attempt.
		assertThrows(SQLException.class, () -> DriverManager.getConnection(url(port, "login", "&try_num=1"), "sa", "wrong"));
		// A mixed-case password works whether it is given as arguments or as the URL properties
		// user and password.
		DriverManager.getConnection(url(port, "cased", ""), "sa", "PwCase").close();
		DriverManager.getConnection(url(port, "cased", "&user=sa&password=PwCase&try_num=1")).close();
	}

	private static int count(Connection conn) throws SQLException {
		// Reads the single count(*) row, and leaves the Statement and ResultSet open.
		ResultSet rs = conn.createStatement().executeQuery("select count(*) from t");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void transactionsAndSavepoints() throws SQLException {
		try (Connection conn = connect("tx")) {
			Statement st = conn.createStatement();
			st.executeUpdate("create table t(id int)");
			// In auto-commit mode, rollback fails with 6043 and setSavepoint fails with 6039.
			assertEquals(6043, assertThrows(SQLException.class, conn::rollback).getErrorCode());
			assertEquals(6039, assertThrows(SQLException.class, () -> conn.setSavepoint()).getErrorCode());
			conn.setAutoCommit(false);
			assertFalse(conn.getAutoCommit());
			st.executeUpdate("insert into t values(1)");
			// A plain rollback undoes the one insert, leaving 0 rows.
			conn.rollback();
			assertEquals(0, count(conn));
			st.executeUpdate("insert into t values(1)");
			Savepoint unnamed = conn.setSavepoint();
			st.executeUpdate("insert into t values(2)");
			Savepoint named = conn.setSavepoint("after2");
			st.executeUpdate("insert into t values(3)");
			// The rows are 1, 2 and 3. Rolling back to named, taken after 2, leaves 2 rows, and
			// then rolling back to unnamed, taken after 1, leaves 1.
			conn.rollback(named);
			assertEquals(2, count(conn));
			conn.rollback(unnamed);
			assertEquals(1, count(conn));
			conn.releaseSavepoint(named);
			// A released savepoint can no longer be rolled back to, which gives 6053.
			assertEquals(6053, assertThrows(SQLException.class, () -> conn.rollback(named)).getErrorCode());
			conn.commit();
			conn.setAutoCommit(true);
			// After commit and a return to auto-commit, rolling back to an old savepoint gives
			// 6040, and the committed row stays.
			assertEquals(6040, assertThrows(SQLException.class, () -> conn.rollback(unnamed)).getErrorCode());
			assertEquals(1, count(conn));
		}
	}

	@Test
	void attributes() throws SQLException {
		try (Connection conn = connect("attrs")) {
			conn.setReadOnly(true);
			assertTrue(conn.isReadOnly());
			conn.setCatalog("ATTRS");
			assertEquals("ATTRS", conn.getCatalog());
			conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, conn.getTransactionIsolation());
			// NONE and the value 3, which is no JDBC isolation constant, are both refused with
			// 6038.
			assertEquals(6038, assertThrows(SQLException.class, () -> conn.setTransactionIsolation(Connection.TRANSACTION_NONE)).getErrorCode());
			assertEquals(6038, assertThrows(SQLException.class, () -> conn.setTransactionIsolation(3)).getErrorCode());
			// A scroll-sensitive prepareCall leaves a warning on the connection instead of
			// failing, and clearWarnings empties it.
			conn.prepareCall("{? = call ABS(?)}", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			assertNotNull(conn.getWarnings());
			conn.clearWarnings();
			assertNull(conn.getWarnings());
			assertThrows(UnsupportedOperationException.class, conn::getHoldability);
			// An unknown result-set type, 999, fails with 6055, and empty SQL fails with 6003.
			assertEquals(6055, assertThrows(SQLException.class, () -> conn.prepareStatement("select 1 from dual", 999, ResultSet.CONCUR_READ_ONLY)).getErrorCode());
			assertEquals(6003, assertThrows(SQLException.class, () -> conn.prepareStatement("")).getErrorCode());
		}
	}

	@Test
	void largeObjectApiIsOnePerConnection() throws SQLException {
		// getLargeObjectAPI keeps one LargeObjectManager per connection. Repeated calls on a
		// return the same object, and b gets a different one.
		try (Connection a = connect("lo"); Connection b = connect("lo")) {
			LargeObjectManager manager = ((PGConnection) a).getLargeObjectAPI();
			assertSame(manager, ((PGConnection) a).getLargeObjectAPI());
			assertNotSame(manager, ((PGConnection) b).getLargeObjectAPI());
		}
	}
}
