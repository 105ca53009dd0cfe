/*
 * Exercises Statement and ResultSet against the NdsStandIn. It covers update counts and switching
 * between results, scrolling a 3000-row result, NdsResultSetCache on its own, typed values in GBK
 * and UTF-8, recovery after bad SQL, JDBC escapes, and batches. It also covers statement limits,
 * cache and idle timeout, close cascades, and the Example program.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class StatementTest extends StandInCase {

	@Test
	void updatesAndResults() throws SQLException {
		try (Connection conn = connect("upd")) {
			Statement st = conn.createStatement();
			// DDL reports 0, and the update touches both rows, so it reports 2.
			assertEquals(0, st.executeUpdate("create table t(id int)"));
			assertEquals(1, st.executeUpdate("insert into t values(1)"));
			assertEquals(1, st.executeUpdate("insert into t values(2)"));
			assertEquals(2, st.executeUpdate("update t set id = id + 10"));
			// The delete gives no result set: execute returns false, and getUpdateCount holds the
			// 1 deleted row, id 11.
			assertFalse(st.execute("delete from t where id = 11"));
			assertEquals(1, st.getUpdateCount());
			assertNull(st.getResultSet());
			assertTrue(st.execute("select id from t"));
			// For a query getUpdateCount is -1. getMoreResults then closes the current result and
			// returns false, since nothing follows.
			assertEquals(-1, st.getUpdateCount());
			ResultSet rs = st.getResultSet();
			assertTrue(rs.next());
			assertEquals(12, rs.getInt(1));
			assertFalse(st.getMoreResults());
			assertTrue(rs.isClosed());
			assertEquals(-1, st.getUpdateCount());
		}
	}

	@Test
	void readsLargeResultsAndScrolls() throws SQLException {
		try (Connection conn = connect("big")) {
			Statement st = conn.createStatement();
			st.executeUpdate("create table big(id int, v varchar(100))");
			// Inserts 3000 rows, each with 90 v characters followed by the id; for example, id 7
			// ends in v7.
			st.executeUpdate("insert into big select x, repeat('v', 90) || x from system_range(1, 3000)");
			ResultSet rs = st.executeQuery("select id, v from big order by id");
			int rows = 0;
			while (rs.next()) {
				assertEquals(++rows, rs.getInt(1));
				assertEquals("v".repeat(90) + rows, rs.getString("V"));
			}
			assertEquals(3000, rows);
			// The default statement here allows scrolling, unlike the forward-only one below.
			assertTrue(rs.isAfterLast());
			assertTrue(rs.previous());
			assertEquals(3000, rs.getInt(1));
			assertTrue(rs.absolute(5));
			assertEquals(5, rs.getRow());
			// From row 5, relative(2000) lands on 2005, and absolute(-2) counts from the end: 3000
			// - 1 = 2999.
			assertTrue(rs.relative(2000));
			assertEquals(2005, rs.getInt("ID"));
			assertTrue(rs.absolute(-2));
			assertEquals(2999, rs.getInt(1));
			assertTrue(rs.first());
			assertEquals(1, rs.getInt(1));
			assertTrue(rs.last());
			assertEquals(3000, rs.getRow());
			rs.beforeFirst();
			assertTrue(rs.isBeforeFirst());
			assertFalse(rs.previous());
			rs.afterLast();
			assertFalse(rs.next());
			// absolute past the last row returns false.
			assertFalse(rs.absolute(3001));

			Statement forward = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			forward.setFetchSize(7);
			ResultSet f = forward.executeQuery("select id from big order by id");
			for (int i = 1; i <= 20; i++) {
				assertTrue(f.next());
				assertEquals(i, f.getInt(1));
			}
			// A forward-only result refuses previous and absolute, even after 20 rows have been
			// read with fetch size 7.
			assertThrows(SQLException.class, f::previous);
			assertThrows(SQLException.class, () -> f.absolute(1));
			// setMaxRows(5) caps the rows returned, whatever the table holds.
			forward.setMaxRows(5);
			ResultSet limited = forward.executeQuery("select id from big");
			int n = 0;
			while (limited.next()) {
				n++;
			}
			assertEquals(5, n);
		}
	}

	@Test
	void cacheTakesALargerBatchAndHasNoRowWhenEmpty() throws SQLException {
		NdsResultSetCache cache = new NdsResultSetCache();
		// A 40000-byte batch after a 100-byte one takes its place, and realLen follows the new
		// length. An empty fill then leaves no row, so absolute(0) and next are both false.
		cache.fillBuffer2(new byte[100], 0, 100, 1);
		cache.fillBuffer2(new byte[40000], 0, 40000, 1);
		assertEquals(40000, cache.realLen);
		cache.fillBuffer(null, 0, 0);
		assertFalse(cache.absolute(0));
		assertFalse(cache.next());
	}

	/**
	 * Shared by both encodings: one row with a column of each SQL type, read through typed
	 * getters, getObject and the metadata.
	 */
	private static void checkValues(Connection conn) throws SQLException {
		Statement st = conn.createStatement();
		st.executeUpdate("create table vals(s varchar(20), i int, l bigint, sm smallint, b boolean, f real, d double,"
				+ " n decimal(10,2), bin varbinary(4), dt date, tm time, ts timestamp, z varchar(5))");
		st.executeUpdate("insert into vals values('中文abc', 42, 9000000000, 7, true, 1.5, 2.25, 12.34, X'0A0B',"
				+ " DATE '2024-01-02', TIME '10:11:12', TIMESTAMP '2024-01-02 03:04:05.5', null)");
		ResultSet rs = st.executeQuery("select * from vals");
		assertTrue(rs.next());
		assertEquals("中文abc", rs.getString(1));
		assertEquals(42, rs.getInt("I"));
		assertEquals(9000000000L, rs.getLong(3));
		assertEquals(7, rs.getShort(4));
		assertEquals(7, rs.getByte(4));
		assertTrue(rs.getBoolean(5));
		assertEquals(1.5f, rs.getFloat(6));
		assertEquals(2.25, rs.getDouble(7));
		assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(8));
		assertArrayEquals(new byte[] { 10, 11 }, rs.getBytes(9));
		assertEquals(Date.valueOf("2024-01-02"), rs.getDate(10));
		assertEquals(Time.valueOf("10:11:12"), rs.getTime(11));
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), rs.getTimestamp(12));
		assertEquals(42, rs.getObject(2));
		assertEquals(new BigDecimal("12.34"), rs.getObject(8));
		assertEquals(Date.valueOf("2024-01-02"), rs.getObject(10));
		// wasNull reflects only the last getter. It is false after the date and true after the
		// null column 13, whose getInt gives 0.
		assertFalse(rs.wasNull());
		assertNull(rs.getString(13));
		assertTrue(rs.wasNull());
		assertEquals(0, rs.getInt(13));
		// findColumn ignores case, so z finds column 13.
		assertEquals(13, rs.findColumn("z"));
		assertThrows(SQLException.class, () -> rs.findColumn("nothing"));
		// Index 14 lies past the 13 columns and throws.
		assertThrows(SQLException.class, () -> rs.getString(14));
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(13, md.getColumnCount());
		assertEquals("I", md.getColumnLabel(2));
		assertEquals(Types.INTEGER, md.getColumnType(2));
		// Either DECIMAL or NUMERIC is accepted for decimal(10,2).
		assertEquals(Types.DECIMAL == md.getColumnType(8) || Types.NUMERIC == md.getColumnType(8), true);
		assertEquals(10, md.getPrecision(8));
		assertEquals(2, md.getScale(8));
		assertEquals("CHARACTER VARYING", md.getColumnTypeName(1));
		assertEquals(ResultSetMetaData.columnNullable, md.isNullable(1));
	}

	@Test
	void readsValuesInEachEncoding() throws SQLException {
		try (Connection conn = connect("valsgbk")) {
			checkValues(conn);
		}
		// characterEncoding=UTF-8 switches serverEncoding away from the default GBK, and the same
		// values must read back unchanged.
		try (Connection conn = connect("valsutf", "&characterEncoding=UTF-8")) {
			assertEquals("UTF-8", ((NdsConnection) conn).serverEncoding);
			checkValues(conn);
		}
	}

	@Test
	void badSqlLeavesTheStatementUsable() throws SQLException {
		try (Connection conn = connect("bad")) {
			Statement st = conn.createStatement();
			SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select * from missing_table"));
			// The back end's error code and a message naming the table pass through, and the
			// statement stays usable for the next query.
			assertEquals(42104, e.getErrorCode());
			assertTrue(e.getMessage().contains("MISSING_TABLE"), e.getMessage());
			ResultSet rs = st.executeQuery("select 1 from dual");
			assertTrue(rs.next());
		}
	}

	@Test
	void processesEscapes() throws SQLException {
		try (Connection conn = connect("esc")) {
			Statement st = conn.createStatement();
			// The {d}, {ts} and {fn} escapes are rewritten, while '{x}' inside a quoted literal is
			// left alone.
			ResultSet rs = st.executeQuery("select {d '2024-01-02'}, {ts '2024-01-02 03:04:05'}, {fn ucase('a')}, '{x}' from dual");
			assertTrue(rs.next());
			assertEquals(Date.valueOf("2024-01-02"), rs.getDate(1));
			assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rs.getTimestamp(2));
			assertEquals("A", rs.getString(3));
			assertEquals("{x}", rs.getString(4));
			// A begin...end block yields a row on the default statement, but the
			// scroll-insensitive statement rejects the same text.
			rs = st.executeQuery("begin abs(-3); end");
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
			Statement raw = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			assertThrows(SQLException.class, () -> raw.executeQuery("begin abs(-3); end"));
			// nativeSQL throws on an escape whose brace is never closed.
			assertThrows(SQLException.class, () -> conn.nativeSQL("select {fn ucase('a') from dual"));
		}
	}

	@Test
	void runsBatches() throws SQLException {
		try (Connection conn = connect("batch")) {
			Statement st = conn.createStatement();
			st.executeUpdate("create table t(id int)");
			st.addBatch("insert into t values(1)");
			st.addBatch("insert into t values(2)");
			st.addBatch("update t set id = id + 1");
			// Counts come in batch order: 1, 1, then 2 rows updated.
			assertArrayEquals(new int[] { 1, 1, 2 }, st.executeBatch());
			st.addBatch("insert into t values(9)");
			st.clearBatch();
			// clearBatch drops the queued insert, so executeBatch returns an empty array.
			assertArrayEquals(new int[0], st.executeBatch());
			st.addBatch("insert into nowhere values(1)");
			// A failing command surfaces as BatchUpdateException.
			assertThrows(java.sql.BatchUpdateException.class, st::executeBatch);
		}
	}

	@Test
	void limitsStatements() throws Exception {
		try (Connection c = connect("limits")) {
			NdsConnection conn = (NdsConnection) c;
			// With a limit of 2, creating a third statement closes the oldest one, s1, and the
			// list keeps 2.
			conn.setStmtCnt(2);
			Statement s1 = conn.createStatement();
			Statement s2 = conn.createStatement();
			Statement s3 = conn.createStatement();
			assertTrue(s1.isClosed());
			assertFalse(s2.isClosed());
			assertEquals(2, conn.getStmtList().size());
			conn.setStmtCnt(0);

			// With a cache size of 1, a closed statement stays in the list until a later close
			// replaces it, so closing s3 evicts s2.
			conn.setCacheSize(1);
			s2.close();
			assertTrue(s2.isClosed());
			assertTrue(conn.getStmtList().contains(s2));
			s3.close();
			assertFalse(conn.getStmtList().contains(s2));
			assertTrue(conn.getStmtList().contains(s3));
		}
		try (Connection c = connect("limits")) {
			NdsConnection conn = (NdsConnection) c;
			// A 1-second timeout and a 2.1-second sleep: the next createStatement closes the idle
			// statement and leaves only the new one in the list.
			conn.setStmtTimeout(1);
			Statement idle = conn.createStatement();
			Thread.sleep(2100);
			conn.createStatement();
			assertTrue(idle.isClosed());
			assertEquals(1, conn.getStmtList().size());
		}
	}

	@Test
	void statementSettingsAndClose() throws SQLException {
		try (Connection conn = connect("settings")) {
			Statement st = conn.createStatement();
			st.setQueryTimeout(5);
			// A fetch size of 1 still lets the second row be read. Closing the statement closes
			// its result set, and both then refuse further calls.
			st.setFetchSize(1);
			ResultSet rs = st.executeQuery("select x from system_range(1, 3)");
			rs.next();
			rs.next();
			assertEquals(2, rs.getInt(1));
			st.close();
			assertTrue(st.isClosed());
			assertTrue(rs.isClosed());
			assertThrows(SQLException.class, () -> st.executeQuery("select 1 from dual"));
			assertThrows(SQLException.class, () -> rs.next());
		}
	}

	@Test
	void exampleRuns() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured as UTF-8 and put back in finally, because Example prints its rows
		// there.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// Example is loaded by name, and its main gets the connection URL as its only
			// argument.
			Class.forName("Example").getMethod("main", String[].class).invoke(null, (Object) new String[] { url(port, "example", "") });
		} finally {
			System.setOut(out);
		}
		// The output must contain the two rows 1 Beijing and 2 Shanghai on consecutive lines.
		assertTrue(printed.toString("UTF-8").contains("1 Beijing\n2 Shanghai\n"), printed.toString("UTF-8"));
	}
}
