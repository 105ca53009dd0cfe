package sgcc.nds.jdbc.driver;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

import sgcc.nds.jdbc.dbaccess.NdsDbAccess;
import sgcc.nds.jdbc.dbaccess.NdsMsg;

/**
 * Writes the requests of one session and reads their replies. Every request goes as packet type 1
 * (the login with option 1) and holds its command in the NdsMsg header. Texts sent go in the
 * connection's conn_url_code and texts received come in its serverEncoding, except the login and
 * the error messages, which are UTF-8. A reply's sqlcode is 0 for success, negative for an error
 * (int vendor code, SQLState, message) and positive for a warning (the same fields).
 */
public class NdsMsgFiller {
	public static final int CMD_LOGIN = 1;
	public static final int CMD_LOGOUT = 2;
	public static final int CMD_COMMIT = 3;
	public static final int CMD_ROLLBACK = 4;
	public static final int CMD_SAVEPOINT = 5;
	public static final int CMD_RELEASE = 6;
	public static final int CMD_SET_ATTR = 14;
	public static final int CMD_GET_ATTR = 15;
	/** handle, kind (0 prepared, 1 callable), generated keys flag, SQL; answers the parameters and the result's columns or null */
	public static final int CMD_PREPARE = 10;
	/**
	 * handle, generated keys flag, max rows, query timeout, fetch size, SQL or null, parameters, out
	 * parameters; answers the update count, then the result, the generated keys and the out values,
	 * each after a flag
	 */
	public static final int CMD_EXECUTE = 11;
	/** handle, then the SQL texts or the parameter sets; answers the update counts */
	public static final int CMD_BATCH = 12;
	/** handle, first row (0-based), fetch size; answers a batch of rows */
	public static final int CMD_FETCH = 13;
	public static final int CMD_CLOSE = 16;
	/** handle, column, row (both 1-based); answers the length of the LOB, negative for NULL */
	public static final int CMD_LOB_LEN = 17;
	/** handle, column, row; answers the next chunk of the LOB with its flag byte, 0x01 on the last */
	public static final int CMD_LOB_GET = 18;
	/** handle, name of the DatabaseMetaData method, arguments; answers like CMD_EXECUTE */
	public static final int CMD_METADATA = 19;

	public static final String LOGIN_CODE = "UTF-8";

	NdsDbAccess dbaccess;
	private NdsConnection conn;
	private NdsTrace ndsTrace;
	private String connectInfo;
	private boolean closed = false;
	private int nextHandle = 0;

	public NdsMsgFiller(NdsConnection conn, String login, String password, String database, String appname,
			Properties props, boolean send_encrypt, boolean recv_decrypt, String server_cert_path,
			String jdbc_p12_path, NdsTrace ndsTrace) throws IOException {
		this.conn = conn;
		this.ndsTrace = ndsTrace;
		connectInfo = login + "@" + conn.getHostName() + ":" + conn.getPortNumber() + "/" + database + "(" + appname + ")";
		// sec_level comes from the properties, but either encryption flag forces it to 2. A value
		// that is not a number throws NumberFormatException.
		int sec_level = Integer.parseInt(props.getProperty("sec_level", "0"));
		if (send_encrypt || recv_decrypt) {
			sec_level = 2;
		}
		// A so_timeout of zero or below falls back to 10000, the same as when it is unset.
		int so_timeout = Integer.parseInt(props.getProperty("so_timeout", "10000"));
		if (so_timeout <= 0) {
			so_timeout = 10000;
		}
		if ("true".equals(props.getProperty("allowMultiQueries"))) {
			conn.mysql_allowMultiQueries = 1;
		}
		dbaccess = new NdsDbAccess(conn.getHostName(), conn.getPortNumber(), send_encrypt, recv_decrypt,
				server_cert_path, jdbc_p12_path, ndsTrace, 0, so_timeout, sec_level);
		NdsMsg msg = newRequest(CMD_LOGIN);
		msg.putString(login, LOGIN_CODE);
		msg.putString(password, LOGIN_CODE);
		msg.putString(database, LOGIN_CODE);
		msg.putString(appname, LOGIN_CODE);
		// The client encoding is trimmed and uppercased, so " gbk" goes as "GBK"; GBK is used when
		// it is unset.
		msg.putString(props.getProperty("characterEncoding", "GBK").trim().toUpperCase(), LOGIN_CODE);
		try {
			// Only the login is sent with option 1. Its reply holds the server process id, then
			// the database type.
			NdsMsg reply = request(msg, 1);
			conn.serverPid = reply.getString(LOGIN_CODE);
			conn.databse_type = reply.getInt();
		} catch (SQLException e) {
			// A refused login closes the socket before the constructor fails. Only the message
			// passes on in the IOException; the vendor code and SQLState do not.
			dbaccess.close();
			throw new IOException(e.getMessage());
		}
	}

	public String getConnectInfo() {
		return connectInfo;
	}

	int newHandle() {
		// Handles start at 1 and grow by one per call.
		return ++nextHandle;
	}

	NdsMsg newRequest(int cmd) {
		NdsMsg msg = new NdsMsg();
		msg.setCmd(cmd);
		return msg;
	}

	NdsMsg request(NdsMsg msg) throws SQLException {
		return request(msg, 0);
	}

	/**
	 * Sends msg and reads its reply under the lock that the keep-alive timer shares.
	 */
	private NdsMsg request(NdsMsg msg, int option) throws SQLException {
		// dbaccess is checked before the lock is taken; null means the connection is gone.
		if (dbaccess == null) {
			throw new SQLException("warning : " + connectInfo + " error , the connection is broken");
		}
		byte[] buf;
		// The keep-alive timer shares this socket, so the send and the read of its reply happen
		// under one lock and no other packet can come between them. The reply is parsed only after
		// the lock is released.
		dbaccess.lock.lock();
		try {
			if (option == 0) {
				dbaccess.packet.sendMessage(1, msg.getBuffer(), 0, msg.getLength());
			} else {
				dbaccess.packet.sendMessage_option(1, msg.getBuffer(), 0, msg.getLength(), option);
			}
			buf = new byte[dbaccess.packet.readPacketHeader()];
			dbaccess.packet.readMessage(buf, 0, buf.length);
		} catch (IOException e) {
			// Any I/O failure becomes SQLState 08006, connection failure; the finally block still
			// releases the lock.
			throw new SQLException(ndsTrace.getIOExcepotionInfo(e, connectInfo), "08006");
		} finally {
			dbaccess.lock.unlock();
		}
		NdsMsg reply = new NdsMsg(buf, buf.length, NdsMsg.REPLY_HEAD_LEN);
		// A positive sqlcode is thrown too, as an SQLWarning, so a request that draws a warning
		// returns no reply to its caller. Code, state and text are read in this order and in
		// UTF-8, whatever the server encoding.
		int sqlcode = reply.getSqlcode();
		if (sqlcode != 0) {
			int code = reply.getInt();
			String state = reply.getString(LOGIN_CODE);
			String text = reply.getString(LOGIN_CODE);
			if (sqlcode > 0) {
				throw new SQLWarning(text, state, code);
			}
			throw new SQLException(text, state, code);
		}
		return reply;
	}

	private NdsMsg attrRequest(int cmd, int attr) {
		NdsMsg msg = newRequest(cmd);
		msg.putInt(attr);
		return msg;
	}

	public void setConnIntAttr(int cmd, int attr, int value) throws SQLException {
		NdsMsg msg = attrRequest(cmd, attr);
		msg.putInt(value);
		request(msg);
	}

	public int getConnIntAttr(int cmd, int attr) throws SQLException {
		return request(attrRequest(cmd, attr)).getInt();
	}

	public String getConnStringAttr(int cmd, int attr) throws SQLException {
		return request(attrRequest(cmd, attr)).getString(conn.serverEncoding);
	}

	public void setCatalog(String catalog) throws SQLException {
		NdsMsg msg = attrRequest(CMD_SET_ATTR, 2);
		msg.putString(catalog, conn.conn_url_code);
		request(msg);
	}

	public void commitWork() throws SQLException {
		request(newRequest(CMD_COMMIT));
	}

	public void rollbackWork() throws SQLException {
		request(newRequest(CMD_ROLLBACK));
	}

	public void rollbackWork(NdsSavepoint savepoint) throws SQLException {
		// A named savepoint goes by its name with id 0, any other by its id with a null name.
		if (savepoint.getType() == NdsSavepoint.NAMED_SAVEPOINT_TYPE) {
			request(savepointRequest(CMD_ROLLBACK, savepoint.getType(), savepoint.getSavepointName(), 0));
		} else {
			request(savepointRequest(CMD_ROLLBACK, savepoint.getType(), null, savepoint.getSavepointId()));
		}
	}

	public void createSvpt(int type, String name, int id) throws SQLException {
		request(savepointRequest(CMD_SAVEPOINT, type, name, id));
	}

	public void removeSvpt(int type, String name, int id) throws SQLException {
		request(savepointRequest(CMD_RELEASE, type, name, id));
	}

	private NdsMsg savepointRequest(int cmd, int type, String name, int id) {
		NdsMsg msg = newRequest(cmd);
		msg.putInt(type);
		msg.putString(name, conn.conn_url_code);
		msg.putInt(id);
		return msg;
	}

	private NdsMsg lobRequest(int cmd, int handle, int colid, long rowid) {
		NdsMsg msg = newRequest(cmd);
		msg.putInt(handle);
		msg.putInt(colid);
		msg.putInt((int) rowid);
		return msg;
	}

	public int blobGetLen(int handle, int colid, long rowid) throws SQLException {
		return request(lobRequest(CMD_LOB_LEN, handle, colid, rowid)).getInt();
	}

	public byte[] blobGetBytes(int handle, int colid, long rowid) throws SQLException {
		return request(lobRequest(CMD_LOB_GET, handle, colid, rowid)).getBytes();
	}

	/**
	 * Logs out and closes the socket; a failed logout still closes it.
	 */
	public void close() {
		if (closed) {
			return;
		}
		// Set before the logout, so a second call returns at once even when the logout fails.
		closed = true;
		try {
			request(newRequest(CMD_LOGOUT));
		} catch (SQLException e) {
			ndsTrace.logConnectInfo(connectInfo + " logout fail: " + e.getMessage());
		}
		if (dbaccess != null) {
			dbaccess.close();
		}
	}

	public boolean isClosed() {
		// A filler with no dbaccess counts as closed even before close is called.
		return closed || dbaccess == null;
	}
}
