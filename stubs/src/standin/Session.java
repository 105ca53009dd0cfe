package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import sgcc.nds.jdbc.dbaccess.NdsMsg;
import sgcc.nds.jdbc.driver.NdsMsgFiller;
import sgcc.nds.util.common.Convertion;
import sgcc.nds.util.net.PacketHeader;
import sgcc.nds.util.net.PacketNet;
import sgcc.nds.util.net.crypt.Crypt;

/**
 * Part of the stand-in for the NDS server (see NdsStandIn). One connection: reads the driver's
 * packets, runs them on the session's H2 connection and answers in the layout that NdsMsgFiller
 * documents. After a handshake (packet type 3) every message is encrypted both ways with the
 * driver's own Crypt, used with the roles' keys swapped. A result is kept whole under its
 * statement handle; rows go as NdsResultSetCache tuples (at most 32767 bytes each) of text in the
 * session's value encoding, binary values as they are, LOBs as an empty marker whose value is
 * read in chunks. A call with out parameters answers their values instead of its result.
 */
class Session implements Runnable {
	private static final AtomicInteger PIDS = new AtomicInteger(1000);
	/** the most bytes of rows in one batch, and of a LOB chunk */
	private static final int BATCH_BYTES = 32 * 1024;
	private static final int CHUNK_BYTES = 16000;

	private final NdsStandIn server;
	private final Socket socket;
	private final int port;
	private InputStream in;
	private OutputStream out;
	private int secMode;
	private Crypt crypt;
	private Connection db;
	/** charset of the texts received, and of the texts and values sent */
	private Charset sqlCode;
	private Charset valueCode;
	private final Map<Integer, Handle> handles = new HashMap<>();
	private final Map<String, Savepoint> savepoints = new HashMap<>();

	/** a LOB value, with the position its chunks are read from */
	static class Lob {
		byte[] bytes;
		int length;
		int pos;
	}

	/** a statement and its current result */
	static class Handle {
		Statement stmt;
		List<Object[]> rows = new ArrayList<>();
	}

	Session(NdsStandIn server, Socket socket, int port) {
		this.server = server;
		this.socket = socket;
		this.port = port;
	}

	public void run() {
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			while (serve()) {
				// next packet
			}
		} catch (Exception e) {
			// the driver went away
		} finally {
			if (db != null) {
				server.login(port, -1);
				NdsStandIn.close(db);
			}
			NdsStandIn.close(socket);
			server.closed(socket);
		}
	}

	private boolean serve() throws Exception {
		byte[] head = new byte[10];
		PacketNet.readFully(in, head, 0, head.length);
		secMode = head[5];
		PacketHeader header = new PacketHeader(secMode == 1 ? 1 : 0);
		header.readHeader(new ByteArrayInputStream(head));
		byte[] body = new byte[header.getPacketLength() - 10];
		PacketNet.readFully(in, body, 0, body.length);
		switch (header.getPacketType()) {
		case 3:
			handshake(body);
			return true;
		case 8:
			NdsMsg cost = new NdsMsg(NdsMsg.REPLY_HEAD_LEN);
			cost.putInt(server.sessions(port));
			send(8, cost);
			return true;
		case 9:
			if (!server.gate) {
				return false;
			}
			List<String> failed = new ArrayList<>();
			if (body.length > NdsMsg.HEAD_LEN) {
				for (String address : new NdsMsg(body, body.length, NdsMsg.HEAD_LEN).getString(null).split(";")) {
					failed.add(address.trim().replaceFirst("^\\d+_", ""));
				}
			}
			String address = server.leastLoaded(failed);
			NdsMsg gate = new NdsMsg(NdsMsg.REPLY_HEAD_LEN);
			gate.setSqlcode(address == null ? 1 : 0);
			int group = header.getPacketOption();
			gate.putString(group != 0 && address != null ? group + "_" + address : address, null);
			send(9, gate);
			return true;
		case 100:
			return true;
		default:
			if (crypt != null) {
				crypt.decrypt(body, 0, body.length);
				body = Arrays.copyOf(crypt.getCryptData(), crypt.getCryptLength());
				crypt.reset();
			} else if (header.getPacketOption() == 1) {
				for (int i = 0; i < body.length; i++) {
					body[i] ^= 0x58;
				}
			}
			NdsMsg request = new NdsMsg(body, body.length, NdsMsg.HEAD_LEN);
			NdsMsg reply = new NdsMsg(NdsMsg.REPLY_HEAD_LEN);
			try {
				command(request, reply);
			} catch (SQLException e) {
				reply = new NdsMsg(NdsMsg.REPLY_HEAD_LEN);
				reply.setSqlcode(-1);
				reply.putInt(e.getErrorCode());
				reply.putString(e.getSQLState(), "UTF-8");
				reply.putString(e.getMessage(), "UTF-8");
			}
			send(1, reply);
			return request.getCmd() != NdsMsgFiller.CMD_LOGOUT;
		}
	}

	/**
	 * Answers the RSA handshake (256 bytes) or the SM2 one (266 bytes) with this side's random,
	 * then takes the driver's.
	 */
	private void handshake(byte[] body) throws Exception {
		if (body.length == 256) {
			Crypt c = new Crypt("/conf/clientcert.pem", "/conf/server.p12");
			c.crypt_pkt_build();
			send(3, c.getCryptData(), c.getCryptLength());
			c.crypt_pkt_analyze(body, 0, body.length);
			crypt = c;
		} else if (!server.sm2) {
			send(3, new byte[266], 266);
		} else {
			Crypt c = new Crypt(null, null, 1);
			c.crypt_pkt_build_sm();
			// the ciphertext is one short DER sequence: its length byte plus the two of its head
			send(3, c.getCryptData(), (c.getCryptData()[1] & 0xFF) + 2);
			c.crypt_pkt_analyze_sm(body, 0, body.length);
			crypt = c;
		}
	}

	private void send(int type, NdsMsg msg) throws Exception {
		send(type, msg.getBuffer(), msg.getLength());
	}

	private void send(int type, byte[] data, int length) throws Exception {
		if (crypt != null && type == 1) {
			crypt.encrypt(data, 0, length);
			data = crypt.getCryptData();
			length = crypt.getCryptLength();
		}
		PacketHeader header = new PacketHeader(secMode);
		header.setPacketType(type);
		header.setPacketLength(length + 10);
		header.setPacketOption(0);
		header.sendHeader(out);
		out.write(data, 0, length);
		out.flush();
		if (crypt != null) {
			crypt.reset();
		}
	}

	private String text(NdsMsg msg) {
		byte[] b = msg.getBytes();
		return b == null ? null : new String(b, sqlCode);
	}

	private void command(NdsMsg msg, NdsMsg reply) throws Exception {
		int cmd = msg.getCmd();
		if (cmd == NdsMsgFiller.CMD_LOGIN) {
			login(msg, reply);
			return;
		}
		if (db == null) {
			throw new SQLException("not logged in", "08003");
		}
		switch (cmd) {
		case NdsMsgFiller.CMD_LOGOUT:
			server.login(port, -1);
			NdsStandIn.close(db);
			db = null;
			break;
		case NdsMsgFiller.CMD_COMMIT:
			db.commit();
			break;
		case NdsMsgFiller.CMD_ROLLBACK:
			if (msg.getLength() > NdsMsg.HEAD_LEN) {
				db.rollback(savepoint(msg, false));
			} else {
				db.rollback();
			}
			break;
		case NdsMsgFiller.CMD_SAVEPOINT:
			int type = msg.getInt();
			String name = text(msg);
			int id = msg.getInt();
			savepoints.put(type == 2 ? "n" + name : "i" + id, type == 2 ? db.setSavepoint(name) : db.setSavepoint());
			break;
		case NdsMsgFiller.CMD_RELEASE:
			db.releaseSavepoint(savepoint(msg, true));
			break;
		case NdsMsgFiller.CMD_SET_ATTR:
			setAttribute(msg.getInt(), msg);
			break;
		case NdsMsgFiller.CMD_GET_ATTR:
			getAttribute(msg.getInt(), reply);
			break;
		case NdsMsgFiller.CMD_PREPARE:
			prepare(msg.getInt(), msg, reply);
			break;
		case NdsMsgFiller.CMD_EXECUTE:
			execute(msg.getInt(), msg, reply);
			break;
		case NdsMsgFiller.CMD_BATCH:
			batch(msg.getInt(), msg, reply);
			break;
		case NdsMsgFiller.CMD_FETCH:
			Handle h = handle(msg.getInt());
			putRows(reply, h.rows, msg.getInt(), msg.getInt(), BATCH_BYTES);
			break;
		case NdsMsgFiller.CMD_CLOSE:
			Handle closed = handles.remove(msg.getInt());
			if (closed != null) {
				closed.stmt.close();
			}
			break;
		case NdsMsgFiller.CMD_LOB_LEN:
		case NdsMsgFiller.CMD_LOB_GET:
			lob(cmd, handle(msg.getInt()), msg.getInt(), msg.getInt(), reply);
			break;
		case NdsMsgFiller.CMD_METADATA:
			metadata(msg.getInt(), msg, reply);
			break;
		default:
			throw new SQLException("unknown command " + cmd, "HY000");
		}
	}

	private void login(NdsMsg msg, NdsMsg reply) throws SQLException {
		String user = msg.getString("UTF-8");
		String password = msg.getString("UTF-8");
		String database = msg.getString("UTF-8");
		msg.getString("UTF-8");
		String encoding = msg.getString("UTF-8");
		String mode = server.type == 2 ? "MySQL" : server.type == 3 ? "PostgreSQL" : "Oracle";
		String name = database == null || database.isEmpty() ? "nds" : database;
		db = DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;MODE=" + mode, user, password);
		server.login(port, 1);
		sqlCode = Charset.forName(server.type == 1 ? encoding : "UTF-16LE");
		valueCode = Charset.forName(server.type == 1 ? encoding : "UTF-8");
		reply.putString(String.valueOf(PIDS.incrementAndGet()), "UTF-8");
		reply.putInt(server.type);
	}

	private Savepoint savepoint(NdsMsg msg, boolean remove) throws SQLException {
		int type = msg.getInt();
		String name = text(msg);
		int id = msg.getInt();
		String key = type == 2 ? "n" + name : "i" + id;
		Savepoint savepoint = remove ? savepoints.remove(key) : savepoints.get(key);
		if (savepoint == null) {
			throw new SQLException("no savepoint " + key.substring(1), "3B001");
		}
		return savepoint;
	}

	private void setAttribute(int attr, NdsMsg msg) throws SQLException {
		switch (attr) {
		case 1:
			db.setAutoCommit(msg.getInt() == 1);
			break;
		case 2:
			db.setCatalog(text(msg));
			break;
		case 3:
			db.setTransactionIsolation(msg.getInt());
			break;
		case 4:
			db.setReadOnly(msg.getInt() == 1);
			break;
		default:
			throw new SQLException("unknown attribute " + attr, "HY092");
		}
	}

	private void getAttribute(int attr, NdsMsg reply) throws SQLException {
		switch (attr) {
		case 1:
			reply.putInt(db.getAutoCommit() ? 1 : 0);
			break;
		case 2:
			reply.putString(db.getCatalog(), valueCode.name());
			break;
		case 3:
			reply.putInt(db.getTransactionIsolation());
			break;
		case 4:
			reply.putInt(db.isReadOnly() ? 1 : 0);
			break;
		case 173:
			reply.putInt(Arrays.asList("GBK", "UTF-16LE", "UTF-16BE", "UTF-8", "UTF-7").indexOf(valueCode.name()));
			break;
		default:
			throw new SQLException("unknown attribute " + attr, "HY092");
		}
	}

	private Handle handle(int id) throws SQLException {
		Handle h = handles.get(id);
		if (h == null) {
			throw new SQLException("no statement " + id + " on the server", "HY010");
		}
		return h;
	}

	/**
	 * The handle id, made with a plain statement when the driver has not used it yet.
	 */
	private Handle plainHandle(int id) throws SQLException {
		Handle h = handles.get(id);
		if (h == null) {
			h = new Handle();
			h.stmt = db.createStatement();
			handles.put(id, h);
		}
		return h;
	}

	private void prepare(int id, NdsMsg msg, NdsMsg reply) throws SQLException {
		int kind = msg.getInt();
		int keys = msg.getInt();
		String sql = text(msg);
		Handle h = new Handle();
		h.stmt = kind == 1 ? db.prepareCall(sql) : keys == 1 ? db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : db.prepareStatement(sql);
		handles.put(id, h);
		ParameterMetaData params = ((PreparedStatement) h.stmt).getParameterMetaData();
		reply.putInt(params.getParameterCount());
		for (int i = 1; i <= params.getParameterCount(); i++) {
			putColumn(reply, "", "", params.getParameterType(i), params.getParameterTypeName(i), params.getPrecision(i),
					params.getScale(i), params.isNullable(i));
		}
		NdsMsg columns = new NdsMsg(0);
		try {
			putColumns(columns, ((PreparedStatement) h.stmt).getMetaData());
		} catch (Exception e) {
			// no result, or one that H2 can't describe before it runs
			columns = null;
		}
		reply.putBytes(columns == null ? null : Arrays.copyOf(columns.getBuffer(), columns.getLength()));
	}

	private void putColumn(NdsMsg reply, String label, String name, int type, String typeName, int precision, int scale,
			int nullable) {
		reply.putString(label, valueCode.name());
		reply.putString(name, valueCode.name());
		reply.putString(typeName, valueCode.name());
		reply.putInt(type);
		reply.putInt(precision);
		reply.putInt(scale);
		reply.putInt(nullable);
	}

	private void putColumns(NdsMsg reply, ResultSetMetaData md) throws SQLException {
		reply.putInt(md.getColumnCount());
		for (int i = 1; i <= md.getColumnCount(); i++) {
			putColumn(reply, md.getColumnLabel(i), md.getColumnName(i), md.getColumnType(i), md.getColumnTypeName(i),
					md.getPrecision(i), md.getScale(i), md.isNullable(i));
		}
	}

	private void bind(PreparedStatement ps, byte[] block) throws SQLException {
		NdsMsg params = new NdsMsg(block, block.length, 0);
		for (int n = params.getInt(); n > 0; n--) {
			int index = params.getInt();
			byte[] p = params.getBytes();
			NdsMsg param = new NdsMsg(p, p.length, 0);
			int type = param.getInt();
			byte[] value = param.getBytes();
			if (value == null) {
				ps.setNull(index, type);
			} else if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB) {
				ps.setBytes(index, value);
			} else {
				ps.setObject(index, new String(value, sqlCode), type);
			}
		}
	}

	private void execute(int id, NdsMsg msg, NdsMsg reply) throws SQLException {
		int keys = msg.getInt();
		int maxRows = msg.getInt();
		int timeout = msg.getInt();
		int fetchSize = msg.getInt();
		String sql = text(msg);
		byte[] params = msg.getBytes();
		Handle h = plainHandle(id);
		h.stmt.setMaxRows(maxRows);
		h.stmt.setQueryTimeout(timeout);
		boolean result;
		int outs = msg.getInt();
		int[] outIndexes = new int[outs];
		int[] outTypes = new int[outs];
		if (sql != null) {
			result = keys == 1 ? h.stmt.execute(sql, Statement.RETURN_GENERATED_KEYS) : h.stmt.execute(sql);
		} else {
			PreparedStatement ps = (PreparedStatement) h.stmt;
			ps.clearParameters();
			bind(ps, params);
			for (int i = 0; i < outs; i++) {
				outIndexes[i] = msg.getInt();
				outTypes[i] = msg.getInt();
				((CallableStatement) ps).registerOutParameter(outIndexes[i], outTypes[i]);
			}
			result = ps.execute();
		}
		Object[] outRow = new Object[outs];
		if (outs > 0) {
			// H2 gives the out values from the call's result, so they are read instead of it
			CallableStatement cs = (CallableStatement) h.stmt;
			for (int i = 0; i < outs; i++) {
				Object value = cs.getObject(outIndexes[i]);
				outRow[i] = value == null || value instanceof byte[] ? value
						: (value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString()).getBytes(valueCode);
			}
			result = false;
		}
		reply.putInt(result ? -1 : h.stmt.getUpdateCount());
		reply.putInt(result ? 1 : 0);
		if (result) {
			putResult(reply, h, h.stmt.getResultSet(), BATCH_BYTES, fetchSize);
		}
		reply.putInt(keys);
		if (keys == 1) {
			putResult(reply, new Handle(), h.stmt.getGeneratedKeys(), Integer.MAX_VALUE, 0);
		}
		reply.putInt(outs > 0 ? 1 : 0);
		if (outs > 0) {
			reply.putInt(outs);
			for (int i = 0; i < outs; i++) {
				putColumn(reply, String.valueOf(outIndexes[i]), String.valueOf(outIndexes[i]), outTypes[i],
						JDBCType.valueOf(outTypes[i]).getName(), 0, 0, ResultSetMetaData.columnNullableUnknown);
			}
			reply.putInt(1);
			putRows(reply, List.<Object[]>of(outRow), 0, 0, Integer.MAX_VALUE);
		}
	}

	private void batch(int id, NdsMsg msg, NdsMsg reply) throws SQLException {
		Handle h = plainHandle(id);
		for (int n = msg.getInt(); n > 0; n--) {
			byte[] item = msg.getBytes();
			if (h.stmt instanceof PreparedStatement) {
				bind((PreparedStatement) h.stmt, item);
				((PreparedStatement) h.stmt).addBatch();
			} else {
				h.stmt.addBatch(text(new NdsMsg(item, item.length, 0)));
			}
		}
		int[] counts = h.stmt.executeBatch();
		reply.putInt(counts.length);
		for (int count : counts) {
			reply.putInt(count);
		}
	}

	/**
	 * Keeps the whole result in h and writes its columns, its row count and its first batch.
	 */
	private void putResult(NdsMsg reply, Handle h, ResultSet rs, int batchBytes, int fetchSize) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		putColumns(reply, md);
		h.rows = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[md.getColumnCount()];
			for (int i = 1; i <= row.length; i++) {
				switch (md.getColumnType(i)) {
				case Types.BLOB:
				case Types.CLOB:
				case Types.NCLOB:
					boolean binary = md.getColumnType(i) == Types.BLOB;
					String text = binary ? null : rs.getString(i);
					byte[] bytes = binary ? rs.getBytes(i) : text == null ? null
							: text.getBytes(server.type != 1 ? StandardCharsets.UTF_8 : server.oracle ? StandardCharsets.UTF_16LE : valueCode);
					if (bytes != null) {
						Lob lob = new Lob();
						lob.bytes = bytes;
						lob.length = binary ? bytes.length : text.length();
						row[i - 1] = lob;
					}
					break;
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
					row[i - 1] = rs.getBytes(i);
					break;
				default:
					String value = rs.getString(i);
					row[i - 1] = value == null ? null : value.getBytes(valueCode);
				}
			}
			h.rows.add(row);
		}
		rs.close();
		reply.putInt(h.rows.size());
		putRows(reply, h.rows, 0, fetchSize, batchBytes);
	}

	/**
	 * Writes the rows from start on, as many as fetchSize (all when 0) and batchBytes allow, at
	 * least one: their count, then their tuples.
	 */
	private void putRows(NdsMsg reply, List<Object[]> rows, int start, int fetchSize, int batchBytes) throws SQLException {
		ByteArrayOutputStream tuples = new ByteArrayOutputStream();
		int n = 0;
		while (start + n < rows.size() && n < 32767 && (fetchSize == 0 || n < fetchSize)) {
			byte[] tuple = tuple(rows.get(start + n));
			if (n > 0 && tuples.size() + tuple.length > batchBytes) {
				break;
			}
			tuples.writeBytes(tuple);
			n++;
		}
		reply.putInt(n);
		reply.putBytes(tuples.toByteArray());
	}

	/**
	 * short tuple length, short field count, per field short length (-1 for NULL) and short offset
	 * from the tuple's start, then the values.
	 */
	private static byte[] tuple(Object[] row) throws SQLException {
		int length = 4 + 4 * row.length;
		for (Object value : row) {
			length += value instanceof byte[] ? ((byte[]) value).length : 0;
		}
		if (length > Short.MAX_VALUE) {
			throw new SQLException("a row of " + length + " bytes does not fit in a tuple", "22001");
		}
		byte[] t = new byte[length];
		Convertion.setShort(t, 0, (short) length);
		Convertion.setShort(t, 2, (short) row.length);
		int at = 4 + 4 * row.length;
		for (int i = 0; i < row.length; i++) {
			byte[] value = row[i] instanceof byte[] ? (byte[]) row[i] : row[i] == null ? null : new byte[0];
			Convertion.setShort(t, 4 + 4 * i, (short) (value == null ? -1 : value.length));
			Convertion.setShort(t, 6 + 4 * i, (short) at);
			if (value != null) {
				System.arraycopy(value, 0, t, at, value.length);
				at += value.length;
			}
		}
		return t;
	}

	/**
	 * The length of a LOB (-1 for NULL), which also starts its reading over, or its next chunk with
	 * the flag byte 0x01 on the last; a request on a value that is no LOB is answered with an error.
	 */
	private void lob(int cmd, Handle h, int column, int row, NdsMsg reply) throws SQLException {
		boolean inside = row >= 1 && row <= h.rows.size() && column >= 1 && column <= h.rows.get(row - 1).length;
		Object value = inside ? h.rows.get(row - 1)[column - 1] : "";
		if (value == null && cmd == NdsMsgFiller.CMD_LOB_LEN) {
			reply.putInt(-1);
			return;
		}
		if (!(value instanceof Lob)) {
			throw new SQLException("no LOB at column " + column + " of row " + row, "HY109");
		}
		Lob lob = (Lob) value;
		if (cmd == NdsMsgFiller.CMD_LOB_LEN) {
			reply.putInt(lob.length);
			lob.pos = 0;
			return;
		}
		int n = Math.min(CHUNK_BYTES, lob.bytes.length - lob.pos);
		byte[] chunk = Arrays.copyOfRange(lob.bytes, lob.pos, lob.pos + n + 1);
		lob.pos += n;
		chunk[n] = (byte) (lob.pos == lob.bytes.length ? 0x01 : 0x00);
		reply.putBytes(chunk);
	}

	/**
	 * Calls the DatabaseMetaData method of H2 that has the name and argument count asked for; a
	 * value that is not a ResultSet goes back as one row of one column.
	 */
	private void metadata(int id, NdsMsg msg, NdsMsg reply) throws Exception {
		String name = text(msg);
		Object[] args = new Object[msg.getInt()];
		for (int i = 0; i < args.length; i++) {
			switch (msg.getByte()) {
			case 1:
				args[i] = text(msg);
				break;
			case 2:
				args[i] = msg.getInt();
				break;
			case 3:
				args[i] = msg.getInt() == 1;
				break;
			case 4:
				String[] texts = new String[msg.getInt()];
				for (int j = 0; j < texts.length; j++) {
					texts[j] = text(msg);
				}
				args[i] = texts;
				break;
			case 5:
				int[] ints = new int[msg.getInt()];
				for (int j = 0; j < ints.length; j++) {
					ints[j] = msg.getInt();
				}
				args[i] = ints;
				break;
			default:
				args[i] = null;
			}
		}
		Method method = null;
		for (Method m : DatabaseMetaData.class.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				method = m;
			}
		}
		if (method == null) {
			throw new SQLException("no DatabaseMetaData method " + name, "HY000");
		}
		Object value;
		try {
			value = method.invoke(db.getMetaData(), args);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
		Handle h = plainHandle(id);
		reply.putInt(-1);
		reply.putInt(1);
		if (value instanceof ResultSet) {
			putResult(reply, h, (ResultSet) value, BATCH_BYTES, 0);
		} else {
			reply.putInt(1);
			putColumn(reply, "VALUE", "VALUE", Types.VARCHAR, "VARCHAR", 0, 0, ResultSetMetaData.columnNullable);
			h.rows.add(new Object[] { value == null ? null : value.toString().getBytes(valueCode) });
			reply.putInt(1);
			putRows(reply, h.rows, 0, 0, BATCH_BYTES);
		}
		reply.putInt(0);
		reply.putInt(0);
	}
}
