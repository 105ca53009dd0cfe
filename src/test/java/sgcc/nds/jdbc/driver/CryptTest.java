/*
 * Runs SQL over encrypted and header-masked connections to the NdsStandIn, and drives the Crypt
 * exchange directly. send_encrypt and recv_decrypt turn encryption on, and the NdsStandIn's sm2
 * flag decides whether SM2 or the RSA path, with its certificate and PKCS#12 files, is used. The
 * server is shared by the whole class, so each test that clears sm2 sets it back in finally.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import sgcc.nds.util.net.PacketHeader;
import sgcc.nds.util.net.crypt.Crypt;

class CryptTest extends StandInCase {
	static final String ENCRYPT = "&send_encrypt=true&recv_decrypt=true";

	/**
	 * A Chinese value and a 20000-character column check both multi-byte text and a large reply
	 * through the cipher.
	 */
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
			// sm2_ok records which scheme was agreed: 0 here, and 1 in encryptsWithSm2.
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
	void obfuscatesHeaders() throws Exception {
		// A connection with sec_level=1 must still run SQL. Separately, a header written by
		// sendHeader must read back with its packet type 100.
		try (Connection conn = connect("xor", "&sec_level=1")) {
			works(conn);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PacketHeader(10, 100, 0, 0).sendHeader(out);
		PacketHeader read = new PacketHeader(0, 0, 0, 0);
		read.readHeader(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(100, read.getPacketType());
	}

	@Test
	void decryptsAPacketThatStartsInsideTheBuffer() throws Exception {
		// Each side loads the peer's certificate and its own PKCS#12 file. Both build hello
		// packets and then analyze the other's, and only after that exchange are encrypt and
		// decrypt used.
		Crypt client = new Crypt("/conf/servercert.pem", "/conf/client.p12");
		Crypt server = new Crypt("/conf/clientcert.pem", "/conf/server.p12");
		client.crypt_pkt_build();
		server.crypt_pkt_build();
		byte[] hello = Arrays.copyOf(client.getCryptData(), client.getCryptLength());
		client.crypt_pkt_analyze(server.getCryptData(), 0, server.getCryptLength());
		server.crypt_pkt_analyze(hello, 0, hello.length);
		byte[] text = "中文 text".getBytes("UTF-8");
		client.encrypt(text, 0, text.length);
		// The ciphertext sits at offset 3 of a larger array, so decrypt must honour its offset
		// argument.
		byte[] packet = new byte[client.getCryptLength() + 3];
		System.arraycopy(client.getCryptData(), 0, packet, 3, client.getCryptLength());
		server.decrypt(packet, 3, client.getCryptLength());
		assertEquals("中文 text", new String(server.getCryptData(), 0, server.getCryptLength(), "UTF-8"));
	}

	@Test
	void refusesAMissingCertificate() {
		// Under the RSA path, a missing server certificate must make the connection fail, and
		// try_num=1 keeps it to one attempt.
		standIn.sm2 = false;
		try {
			assertThrows(SQLException.class, () -> connect("nocert", ENCRYPT + "&server_cert_path=/conf/missing.pem&try_num=1"));
		} finally {
			standIn.sm2 = true;
		}
	}
}
