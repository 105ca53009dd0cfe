/*
 * Reads and writes CLOB and BLOB values through getters, stream readers, NdsClobReader and the
 * PreparedStatement setters. table() creates a lobs table with one full row and one row of nulls.
 * The tests read it whole, in ranges and as streams. They also write LOBs through every setter,
 * check that LOB handles stop working once their statement closes, and read LOBs across a small
 * fetch size and from OUT parameters. Extra NdsStandIn instances, started on their own ports and
 * stopped in finally, cover an empty CLOB on type 2 and a CLOB round trip with oracle turned off.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import standin.NdsStandIn;

class LobTest extends StandInCase {
	/**
	 * TEXT is 13 characters times 5000, so 65000 characters mixing Chinese and ASCII, with one
	 * line break per line.
	 */
	static final String TEXT = "第一行 line one\n".repeat(5000);
	static final byte[] BYTES = new byte[100000];
	static {
		// Byte i is i*7 cut to 8 bits; for example, index 40 gives 280, stored as 24, so
		// neighbouring positions always differ.
		for (int i = 0; i < BYTES.length; i++) {
			BYTES[i] = (byte) (i * 7);
		}
	}

	/**
	 * Row 1 holds TEXT and BYTES, and row 2 holds nulls in both LOB columns. The Statement is
	 * returned so callers can query the table and, in one test, close it.
	 */
	private static Statement table(Connection conn) throws SQLException {
		Statement st = conn.createStatement();
		st.executeUpdate("create table lobs(id int primary key, c clob, b blob)");
		PreparedStatement ps = conn.prepareStatement("insert into lobs values(?, ?, ?)");
		ps.setInt(1, 1);
		ps.setString(2, TEXT);
		ps.setBytes(3, BYTES);
		ps.executeUpdate();
		ps.setInt(1, 2);
		ps.setNull(2, java.sql.Types.CLOB);
		ps.setNull(3, java.sql.Types.BLOB);
		ps.executeUpdate();
		return st;
	}

	private static String read(Reader in) throws Exception {
		StringBuilder text = new StringBuilder();
		char[] buf = new char[1000];
		// Collects characters until read returns 0 or -1.
		for (int n; (n = in.read(buf)) > 0;) {
			text.append(buf, 0, n);
		}
		return text.toString();
	}

	@Test
	void readsClobs() throws Exception {
		try (Connection conn = connect("clob")) {
			ResultSet rs = table(conn).executeQuery("select c, id from lobs order by id");
			assertTrue(rs.next());
			Clob clob = rs.getClob(1);
			assertEquals(TEXT.length(), clob.length());
			// getSubString counts characters from 1, so positions 1 to 3 are the three Chinese
			// characters, not their bytes.
			assertEquals("第一行", clob.getSubString(1, 3));
			assertEquals(TEXT, clob.getSubString(1, TEXT.length()));
			assertEquals(TEXT, read(clob.getCharacterStream()));
			assertEquals(TEXT, rs.getString(1));
			assertTrue(new String(clob.getAsciiStream().readAllBytes()).startsWith("第一行 line one"));
			assertTrue(rs.next());
			// Row 2's null CLOB gives null from both getClob and getString, and sets wasNull.
			assertNull(rs.getClob(1));
			assertTrue(rs.wasNull());
			assertNull(rs.getString(1));

			ResultSet ascii = conn.createStatement().executeQuery("select cast('ab\r\ncd' as clob) from dual");
			ascii.next();
			// readLine on NdsClobReader splits at \r\n and returns null after the last line.
			NdsClobReader lines = (NdsClobReader) ascii.getClob(1).getCharacterStream();
			assertEquals("ab", lines.readLine());
			assertEquals("cd", lines.readLine());
			assertNull(lines.readLine());
			assertEquals("ab\u00ff", read(new NdsClobReader(new byte[] { 'a', 'b', -1 }, null)));
		}
	}

	@Test
	void readsBlobs() throws Exception {
		try (Connection conn = connect("blob")) {
			ResultSet rs = table(conn).executeQuery("select b from lobs order by id");
			assertTrue(rs.next());
			Blob blob = rs.getBlob(1);
			assertEquals(BYTES.length, blob.length());
			// Blob positions start at 1. getBytes(10, 10) returns indexes 9 to 18, and
			// getBinaryStream(50000, 100) returns indexes 49999 to 50098.
			assertArrayEquals(java.util.Arrays.copyOfRange(BYTES, 9, 19), blob.getBytes(10, 10));
			assertArrayEquals(BYTES, blob.getBinaryStream().readAllBytes());
			assertArrayEquals(java.util.Arrays.copyOfRange(BYTES, 49999, 50099), blob.getBinaryStream(50000, 100).readAllBytes());
			assertArrayEquals(BYTES, rs.getBytes(1));
			assertArrayEquals(BYTES, rs.getBinaryStream(1).readAllBytes());
			InputStream in = blob.getBinaryStream();
			in.read(new byte[30000]);
			in.read(new byte[10]);
			// After 30000 and then 10 bytes have been read, available reports the remaining 69990.
			assertEquals(BYTES.length - 30010, in.available());
			// An NdsClobReader over a blob maps each byte to the same char value, which matches
			// ISO-8859-1 decoding.
			assertEquals(new String(BYTES, "ISO-8859-1"), read(new NdsClobReader(blob, null)));
			assertTrue(rs.next());
			assertNull(rs.getBlob(1));
			assertNull(rs.getBytes(1));
		}
	}

	@Test
	void writesLobs() throws Exception {
		try (Connection conn = connect("write")) {
			conn.createStatement().executeUpdate("create table w(id int, c clob, b blob)");
			PreparedStatement ps = conn.prepareStatement("insert into w values(?, ?, ?)");
			// LOBs are filled five ways: setString, setAsciiStream and setCharacterStream on
			// created Clobs, and setBytes and setBinaryStream on created Blobs. The same Blob,
			// bytes, is bound in rows 1 and 3.
			Clob text = conn.createClob();
			text.setString(1, "文本 text");
			Clob ascii = conn.createClob();
			ascii.setAsciiStream(1).write("ascii".getBytes());
			Clob chars = conn.createClob();
			Writer w = chars.setCharacterStream(1);
			w.write("字符 chars");
			Blob bytes = conn.createBlob();
			bytes.setBytes(1, new byte[] { 1, 2, 3 });
			Blob stream = conn.createBlob();
			stream.setBinaryStream(1).write(new byte[] { 4, 5 });
			Object[][] rows = { { text, bytes }, { ascii, stream }, { chars, bytes } };
			for (int i = 0; i < rows.length; i++) {
				ps.setInt(1, i + 1);
				// Row 3 binds through setNClob, so the object from createClob must also be an
				// NClob, or the cast fails.
				if (i == 2) {
					ps.setNClob(2, (java.sql.NClob) rows[i][0]);
				} else {
					ps.setClob(2, (Clob) rows[i][0]);
				}
				ps.setBlob(3, (Blob) rows[i][1]);
				ps.executeUpdate();
			}
			// Rows 4 and 5 use stream setters without lengths. setBlob with a null InputStream
			// stores NULL, which getBytes returns as null.
			ps.setInt(1, 4);
			ps.setCharacterStream(2, new StringReader("reader"));
			ps.setBinaryStream(3, new ByteArrayInputStream(new byte[] { 6 }));
			ps.executeUpdate();
			ps.setInt(1, 5);
			ps.setAsciiStream(2, new ByteArrayInputStream("stream".getBytes()));
			ps.setBlob(3, (InputStream) null);
			ps.executeUpdate();
			ResultSet rs = conn.createStatement().executeQuery("select c, b from w order by id");
			String[] texts = { "文本 text", "ascii", "字符 chars", "reader", "stream" };
			byte[][] blobs = { { 1, 2, 3 }, { 4, 5 }, { 1, 2, 3 }, { 6 }, null };
			for (int i = 0; i < texts.length; i++) {
				assertTrue(rs.next());
				assertEquals(texts[i], rs.getString(1));
				assertArrayEquals(blobs[i], rs.getBytes(2));
			}
		}
	}

	@Test
	void refusesReadsAfterTheStatementCloses() throws Exception {
		try (Connection conn = connect("closed")) {
			Statement st = table(conn);
			ResultSet rs = st.executeQuery("select c, b from lobs order by id");
			rs.next();
			Clob clob = rs.getClob(1);
			Blob blob = rs.getBlob(2);
			Reader chars = clob.getCharacterStream();
			InputStream bytes = blob.getBinaryStream();
			st.close();
			// Closing st invalidates the LOBs and streams taken from its result: LOB calls throw
			// SQLException, and stream reads throw IOException.
			assertThrows(SQLException.class, clob::length);
			assertThrows(SQLException.class, () -> blob.getBytes(1, 1));
			assertThrows(IOException.class, () -> chars.read(new char[10]));
			assertThrows(IOException.class, () -> bytes.read(new byte[10]));
		}
	}

	@Test
	void readsEachRowsLobsOutValuesAndEmptyClobs() throws Exception {
		try (Connection conn = connect("batches")) {
			Statement st = conn.createStatement();
			st.executeUpdate("create table doc(id int primary key, body clob, pic blob)");
			PreparedStatement ps = conn.prepareStatement("insert into doc values(?, ?, ?)");
			for (int n = 10; n <= 15; n++) {
				ps.setInt(1, n);
				ps.setString(2, "text " + n);
				ps.setBytes(3, new byte[] { (byte) n, (byte) (n + 1) });
				ps.executeUpdate();
			}
			// With a fetch size of 2 over six rows, the LOBs of every later row must still belong
			// to their own id.
			st.setFetchSize(2);
			ResultSet rs = st.executeQuery("select id, body, pic from doc where id >= 10 order by id");
			for (int n = 10; n <= 15; n++) {
				assertTrue(rs.next());
				// "text " plus a two-digit id is exactly 7 characters, for example "text 10".
				assertEquals("text " + n, rs.getClob(2).getSubString(1, 7));
				assertArrayEquals(new byte[] { (byte) n, (byte) (n + 1) }, rs.getBlob(3).getBytes(1, 2));
			}

			// OUT parameters registered as CLOB or BLOB are read back through getClob and getBlob.
			CallableStatement cs = conn.prepareCall("{? = call UPPER(?)}");
			cs.registerOutParameter(1, Types.CLOB);
			cs.setString(2, "long text");
			cs.execute();
			assertEquals("LONG TEXT", cs.getClob(1).getSubString(1, 9));
			CallableStatement bytes = conn.prepareCall("{? = call X'0102'}");
			bytes.registerOutParameter(1, Types.BLOB);
			bytes.execute();
			assertArrayEquals(new byte[] { 1, 2 }, bytes.getBlob(1).getBytes(1, 2));

			ResultSet ints = st.executeQuery("select id from doc order by id");
			assertTrue(ints.next());
			// Reading an int column as a CLOB throws, either from getClob or from length.
			assertThrows(SQLException.class, () -> ints.getClob(1).length());
			ResultSet count = st.executeQuery("select count(*) from doc");
			assertTrue(count.next());
			assertEquals(6, count.getInt(1));
		}
		int mysqlPort = freePort();
		// A second NdsStandIn of type 2 checks that an empty CLOB reads as "" and not as NULL.
		NdsStandIn mysql = new NdsStandIn(2, mysqlPort).start();
		try (Connection conn = DriverManager.getConnection(url(mysqlPort, "empty", ""), "sa", "pw")) {
			conn.createStatement().executeUpdate("create table e(c clob)");
			conn.createStatement().executeUpdate("insert into e values('')");
			ResultSet rs = conn.createStatement().executeQuery("select c from e");
			assertTrue(rs.next());
			assertEquals("", rs.getString(1));
			assertFalse(rs.wasNull());
		} finally {
			mysql.stop();
		}
	}

	@Test
	void readsClobCharactersIntoTheGivenRangeAndOutClobLengths() throws Exception {
		try (Connection conn = connect("reader")) {
			conn.createStatement().executeUpdate("create table r(c clob)");
			PreparedStatement ps = conn.prepareStatement("insert into r values(?)");
			ps.setString(1, "你好 hello 第一行");
			ps.executeUpdate();
			ResultSet rs = conn.createStatement().executeQuery("select c from r");
			assertTrue(rs.next());
			StringBuilder text = new StringBuilder();
			Reader chars = rs.getClob(1).getCharacterStream();
			// read() one at a time must return whole characters of the multi-byte text, never
			// single bytes.
			for (int c; (c = chars.read()) != -1;) {
				text.append((char) c);
			}
			assertEquals("你好 hello 第一行", text.toString());

			Reader in = rs.getClob(1).getCharacterStream();
			char[] buf = new char[10];
			// read(buf, 2, 3) fills only buf[2] to buf[4] with 你好 and a space and leaves the zeros
			// around it. The next read returns the 9 remaining characters of the 12, and then -1.
			assertEquals(3, in.read(buf, 2, 3));
			assertEquals("\0\0你好 \0\0\0\0\0", new String(buf));
			assertEquals(9, in.read(buf, 0, 10));
			assertEquals("hello 第一行", new String(buf, 0, 9));
			assertEquals(-1, in.read(buf, 0, 10));
			// Character 10 is 第. Asking for 5 characters runs past the 12-character end, so only
			// the 3 left come back, and the same holds with GBK in getSubString_dm.
			assertEquals("第一行", rs.getClob(1).getSubString(10, 5));
			assertEquals("第一行", ((NdsClob) rs.getClob(1)).getSubString_dm(10, 5, "GBK"));

			CallableStatement cs = conn.prepareCall("{? = call UPPER(?)}");
			cs.registerOutParameter(1, Types.CLOB);
			cs.setString(2, "long text");
			cs.execute();
			// length of an OUT CLOB counts characters: LONG TEXT has 9.
			assertEquals(9, cs.getClob(1).length());
		}
	}

	@Test
	void roundTripsClobsOfABackEndThatIsNotOracle() throws Exception {
		int otherPort = freePort();
		// This NdsStandIn has oracle set to false before start, and the URL adds ora_type=2. A
		// CLOB written from createClob must read back as its 8 characters.
		NdsStandIn other = new NdsStandIn(1, otherPort);
		other.oracle = false;
		other.start();
		try (Connection conn = DriverManager.getConnection(url(otherPort, "ora2", "&ora_type=2"), "sa", "pw")) {
			conn.createStatement().executeUpdate("create table o(c clob)");
			Clob clob = conn.createClob();
			clob.setString(1, "你好 hello");
			PreparedStatement ps = conn.prepareStatement("insert into o values(?)");
			ps.setClob(1, clob);
			ps.executeUpdate();
			ResultSet rs = conn.createStatement().executeQuery("select c from o");
			assertTrue(rs.next());
			assertEquals("你好 hello", rs.getClob(1).getSubString(1, 8));
		} finally {
			other.stop();
		}
	}
}
