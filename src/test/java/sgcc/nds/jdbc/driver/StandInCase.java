/*
 * Base class for the driver tests. Before a class's tests run, it starts one NdsStandIn of type 1
 * on a free port and loads the driver, and it stops the server after them. url and connect build
 * jdbc:nds URLs to that port, with log_path and any extra properties appended, and log in with the
 * fixed test user.
 */
package sgcc.nds.jdbc.driver;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.NdsStandIn;

/**
 * Starts a stand-in of back-end type 1 on a free port for the tests of a class.
 */
abstract class StandInCase {
	static final String LOG = "target/ndslog";
	static NdsStandIn standIn;
	static int port;

	@BeforeAll
	static void startStandIn() throws Exception {
		port = freePort();
		standIn = new NdsStandIn(1, port).start();
		Class.forName("sgcc.nds.jdbc.driver.NdsDriver");
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	static int freePort() throws IOException {
		// Port 0 makes the OS pick a free port. The socket is closed before the port is returned,
		// so the port is only likely, not certain, to still be free when used.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static String url(int port, String db, String props) {
		// props follows log_path directly, so it must be empty or start with &, as in
		// "&try_num=1".
		return "jdbc:nds://127.0.0.1:" + port + "/" + db + "?log_path=" + LOG + props;
	}

	static Connection connect(String db, String props) throws SQLException {
		return DriverManager.getConnection(url(port, db, props), "sa", "pw");
	}

	static Connection connect(String db) throws SQLException {
		return connect(db, "");
	}
}
