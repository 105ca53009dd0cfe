/*
 * Checks how NdsDriver chooses among several hosts in a jdbc:nds URL. It covers failing over past
 * a port with no listener, asking the gate of an NdsStandIn when use_bala=1, and taking b while a
 * already holds an open connection, through both connect_42 and connect_bak. All three tests share
 * one NdsStandIn listening on a and b. asksTheGate changes its extra list and gate flag and resets
 * both in finally, so the other tests see the defaults.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.NdsStandIn;

class BalanceTest {
	static NdsStandIn standIn;
	static int a;
	static int b;
	/** a port with no listener on it or on the port after it */
	static int dead;

	@BeforeAll
	static void start() throws Exception {
		// Ports are drawn again until no two are next to each other. A URL naming a-1 is expected
		// to end on a, so if b were a-1 that connection would reach b instead. dead also needs an
		// unanswered port after it.
		do {
			a = StandInCase.freePort();
			b = StandInCase.freePort();
			dead = StandInCase.freePort();
		} while (Math.abs(a - dead) <= 1 || Math.abs(b - dead) <= 1 || Math.abs(a - b) <= 1);
		// The driver class is loaded so that DriverManager can resolve jdbc:nds URLs.
		standIn = new NdsStandIn(1, a, b).start();
		Class.forName("sgcc.nds.jdbc.driver.NdsDriver");
	}

	@AfterAll
	static void stop() {
		standIn.stop();
	}

	private static String hosts(int... ports) {
		StringBuilder url = new StringBuilder("jdbc:nds://");
		for (int p : ports) {
			url.append(url.length() > 11 ? "," : "").append("127.0.0.1:").append(p);
		}
		return url + "/bal?log_path=" + StandInCase.LOG;
	}

	private static int port(Connection conn) {
		// This is the port that the connection actually reached, as NdsConnection reports it, and
		// not the first port in the URL.
		return Integer.parseInt(((NdsConnection) conn).getPortNumber());
	}

	@Test
	void failsOverWithoutTheGate() throws SQLException {
		for (int i = 0; i < 2; i++) {
			try (Connection conn = DriverManager.getConnection(hosts(dead, b), "sa", "pw")) {
				assertEquals(b, port(conn));
			}
			try (Connection conn = DriverManager.getConnection(hosts(a - 1), "sa", "pw")) {
				assertEquals(a, port(conn));
			}
		}
		// With only dead ports, listed once or twice, try_num=2 caps the attempts, and the message
		// names that limit.
		for (String url : new String[] { hosts(dead), hosts(dead, dead) }) {
			SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + "&try_num=2", "sa", "pw"));
			assertTrue(e.getMessage().contains("connect fail----try count out limit: 2"), e.getMessage());
		}
	}

	@Test
	void asksTheGate() throws SQLException {
		try (Connection busy = DriverManager.getConnection(hosts(a), "sa", "pw")) {
			standIn.extra.add("127.0.0.1-" + dead);
			try (Connection conn = DriverManager.getConnection(hosts(a) + "&use_bala=1&group=3", "sa", "pw")) {
				assertEquals(b, port(conn));
			}
			standIn.extra.set(0, "0.0.0.0-0");
			try (Connection conn = DriverManager.getConnection(hosts(a) + "&use_bala=1", "sa", "pw")) {
				assertEquals(a, port(conn));
			}
			// An entry with no port makes every attempt fail until try_num runs out.
			standIn.extra.set(0, "127.0.0.1");
			SQLException e = assertThrows(SQLException.class,
					() -> DriverManager.getConnection(hosts(a) + "&use_bala=1&try_num=2", "sa", "pw"));
			assertTrue(e.getMessage().contains("try count out limit"), e.getMessage());
			standIn.extra.clear();
			// With the gate off, use_bala=1 still connects to the host named in the URL.
			standIn.gate = false;
			try (Connection conn = DriverManager.getConnection(hosts(b) + "&use_bala=1", "sa", "pw")) {
				assertEquals(b, port(conn));
			}
		} finally {
			standIn.extra.clear();
			standIn.gate = true;
		}
		assertThrows(SQLException.class, () -> DriverManager.getConnection(hosts(dead) + "&use_bala=1&try_num=2", "sa", "pw"));
	}

	@Test
	void picksTheCheapestHost() throws SQLException {
		NdsDriver driver = new NdsDriver();
		Properties login = new Properties();
		login.setProperty("user", "sa");
		login.setProperty("password", "pw");
		// busy keeps a connection open on a, so among a and b the driver must choose b. The same
		// holds for connect_bak with a second open connection on a.
		try (Connection busy = driver.connect_42(hosts(a), login)) {
			try (Connection conn = driver.connect_42(hosts(dead, a, b), login)) {
				assertEquals(b, port(conn));
			}
			try (Connection again = driver.connect_bak(hosts(a), login);
					Connection conn = driver.connect_bak(hosts(dead, a, b), login)) {
				assertEquals(b, port(conn));
			}
		}
	}
}
