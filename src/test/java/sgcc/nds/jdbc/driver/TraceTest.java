/*
 * Checks the driver's logging against files in the LOG directory: the shared trace log, the
 * per-connection logs chosen by errorLevel, the error log for failed statements, the message of a
 * broken connection, and the URL checks on the log settings. Each check reads a log file whole and
 * looks only at the text after a length taken before the action, so content from earlier runs does
 * not disturb it.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import standin.NdsStandIn;

class TraceTest extends StandInCase {

	/**
	 * A missing file reads as the empty string, so a length taken before the first write is 0 and
	 * the later substring still works.
	 */
	private static String log(String name) throws IOException {
		Path file = Paths.get(LOG, name);
		return Files.exists(file) ? new String(Files.readAllBytes(file)) : "";
	}

	@Test
	void tracesEveryConnect() throws Exception {
		// Only text written after this offset counts; if the trace already holds 500 characters,
		// substring(500) keeps only this test's entries.
		int before = log("NdsJdbcTrace.log").length();
		connect("trace").close();
		assertTrue(log("NdsJdbcTrace.log").substring(before).contains("call nds_driver to create new connection!"));
		// The password must show up masked as six asterisks, and its value must not appear in any
		// letter case.
		connect("hidden", "&use_bala=1&password=Hidden7").close();
		String trace = log("NdsJdbcTrace.log").substring(before);
		assertTrue(trace.contains("password=******"), trace);
		assertFalse(trace.toLowerCase().contains("hidden7"), trace);
	}

	/**
	 * Runs a query, reads its first row and prepares a statement, so each errorLevel has an
	 * execute, a row and a prepare it could log. Returns both possible connection log files
	 * joined, each empty when absent.
	 */
	private static String connectionLog(String level) throws Exception {
		try (Connection conn = connect("levels", "&errorLevel=" + level)) {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select 'logged' from dual");
			rs.next();
			conn.prepareStatement("select 1 from dual");
			NdsConnection nds = (NdsConnection) conn;
			// The file name is the connection's toString, with or without the server pid in
			// parentheses in front.
			return log("(" + nds.serverPid + ")" + nds + ".log") + log(nds + ".log");
		}
	}

	@Test
	void writesConnectionLogs() throws Exception {
		// Removes connection logs from earlier runs, since connection names can repeat, so each
		// connectionLog call sees only its own file; createDirectories makes the folder first if
		// it is missing.
		try (DirectoryStream<Path> earlier = Files.newDirectoryStream(Files.createDirectories(Paths.get(LOG)), "*NdsConnection@*.log")) {
			for (Path file : earlier) {
				Files.delete(file);
			}
		}
		// Each level is expected to log as follows. full logs the execute and its rows.
		// noresultset logs the execute without rows. test logs the prepare but no execute. nojdbc
		// writes no connection log.
		String full = connectionLog("full");
		assertTrue(full.contains(".execute(select 'logged' from dual)"), full);
		assertTrue(full.contains(" row 1: logged"), full);
		String noResultSet = connectionLog("noresultset");
		assertTrue(noResultSet.contains(".execute(select 'logged' from dual)"), noResultSet);
		assertFalse(noResultSet.contains(" row 1:"), noResultSet);
		String test = connectionLog("test");
		assertTrue(test.contains(".prepareStatement(select 1 from dual"), test);
		assertFalse(test.contains(".execute("), test);
		assertEquals("", connectionLog("nojdbc"));
	}

	/**
	 * Reports whether a failing query, on a connection with these URL settings, appended its SQL
	 * and error code 42104 to the error log.
	 */
	private static boolean logsError(String props) throws Exception {
		int before = log("NdsError.log").length();
		try (Connection conn = connect("errors", props)) {
			assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("select * from missing_table"));
		}
		return log("NdsError.log").substring(before).contains("sql: select * from missing_table error 42104");
	}

	@Test
	void writesFailedStatementsToTheErrorLog() throws Exception {
		assertTrue(logsError("&errorLevel=full"));
		assertTrue(logsError("&errorLevel=noresultset"));
		assertTrue(logsError("&errorLevel=nojdbc"));
		// At the online level a failure is logged only when errorLogInfo is * or lists its code.
		// "1" alone misses 42104, and no errorLevel logs nothing.
		assertTrue(logsError("&errorLevel=online&errorLogInfo=*"));
		assertTrue(logsError("&errorLevel=online&errorLogInfo=1,42104"));
		assertFalse(logsError("&errorLevel=online&errorLogInfo=1"));
		assertFalse(logsError(""));
	}

	@Test
	void reportsABrokenConnection() throws Exception {
		// A separate NdsStandIn on its own free port, so stopping it breaks only this connection.
		// The error must start with user@host:port/database(test).
		int brokenPort = freePort();
		NdsStandIn broken = new NdsStandIn(1, brokenPort).start();
		try (Connection conn = DriverManager.getConnection(url(brokenPort, "broken", ""), "sa", "pw")) {
			broken.stop();
			SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("select 1 from dual"));
			assertTrue(e.getMessage().startsWith("warning : sa@127.0.0.1:" + brokenPort + "/broken(test) error"), e.getMessage());
		}
	}

	@Test
	void checksTheLogSettingsOfTheUrl() {
		// Each pair holds URL log settings and a fragment that the SQLException from connecting
		// must contain. Empty entries and leading or trailing commas make errorLogInfo invalid.
		String[][] cases = { { "&errorLogInfo=1", "has errorlogInfo but no errorLevel" },
				{ "&errorLevel=full&errorLogInfo=1", "has errorlogInfo but errorLevel is full" },
				{ "&errorLevel=noresultset&errorLogInfo=1", "errorLevel is noResultSet" },
				{ "&errorLevel=online", "no errorlogInfo but logLevel = onLine" },
				{ "&errorLevel=online&errorLogInfo=a,,b", "errorlogInfo is invalid" },
				{ "&errorLevel=online&errorLogInfo=,a", "errorlogInfo is invalid" },
				{ "&errorLevel=online&errorLogInfo=a,", "errorlogInfo is invalid" },
				{ "&errorLevel=loud", "logLevel is invalid" } };
		for (String[] c : cases) {
			SQLException e = assertThrows(SQLException.class, () -> connect("urls", c[0]), c[0]);
			assertTrue(e.getMessage().contains(c[1]), e.getMessage());
		}
	}
}
