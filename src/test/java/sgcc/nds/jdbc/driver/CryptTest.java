package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class CryptTest extends StandInCase {
	static final String ENCRYPT = "&send_encrypt=true&recv_decrypt=true";

	private static void works(Connection conn) throws SQLException {
		conn.createStatement().executeUpdate("create table secret(v varchar(10))");
		conn.prepareStatement("insert into secret values('中文')").executeUpdate();
		ResultSet rs = conn.createStatement().executeQuery("select v, repeat('x', 20000) from secret");
		assertTrue(rs.next());
		assertEquals("中文", rs.getString(1));
		assertEquals(20000, rs.getString(2).length());
	}

	@Test
	void encryptsWithRsaWhenTheServerRefusesSm2() throws SQLException {
		standIn.sm2 = false;
		try (Connection conn = connect("rsa", ENCRYPT + "&server_cert_path=/conf/servercert.pem&jdbc_p12_path=/conf/client.p12")) {
			assertEquals(0, ((NdsConnection) conn).sm2_ok);
			works(conn);
		} finally {
			standIn.sm2 = true;
		}
	}

	@Test
	void encryptsWithSm2() throws SQLException {
		try (Connection conn = connect("sm2", ENCRYPT)) {
			assertEquals(1, ((NdsConnection) conn).sm2_ok);
			works(conn);
		}
	}

	@Test
	void obfuscatesHeaders() throws SQLException {
		try (Connection conn = connect("xor", "&sec_level=1")) {
			works(conn);
		}
	}

	@Test
	void refusesAMissingCertificate() {
		standIn.sm2 = false;
		try {
			assertThrows(SQLException.class, () -> connect("nocert", ENCRYPT + "&server_cert_path=/conf/missing.pem&try_num=1"));
		} finally {
			standIn.sm2 = true;
		}
	}
}
