package sgcc.nds.jdbc.dbaccess;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import sgcc.nds.jdbc.driver.NdsTrace;
import sgcc.nds.util.net.PacketNet;

/**
 * The socket to an NDS server and the PacketNet over it. With encryption asked, the SM2 handshake
 * is tried first and RSA after it on a new socket.
 */
public class NdsDbAccess {
	public PacketNet packet;
	public Socket socket;

	/**
	 * Held by every request and by the keep-alive timer, so that a heartbeat never splits a
	 * request from its reply.
	 */
	public final Lock lock = new ReentrantLock();

	/**
	 * Opens a connection with a read timeout of 10 seconds and plain headers.
	 *
	 * @param keepalive -1 for a one-off balancer query, which runs no keep-alive; any other value
	 *            for a session
	 */
	public NdsDbAccess(String host, String port, boolean send_encrypt, boolean recv_decrypt,
			String server_cert_path, String jdbc_p12_path, NdsTrace ndsTrace, int keepalive) throws IOException {
		this(host, port, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path, ndsTrace, keepalive, 10000, 0);
	}

	/**
	 * @param so_timeout read timeout in milliseconds
	 * @param sec_level 1 obfuscates the packet headers, 2 marks an encrypted session
	 */
	public NdsDbAccess(String host, String port, boolean send_encrypt, boolean recv_decrypt,
			String server_cert_path, String jdbc_p12_path, NdsTrace ndsTrace, int keepalive,
			int so_timeout, int sec_level) throws IOException {
		// The first attempt passes true to PacketNet for the SM2 handshake. The retry below passes
		// false for RSA.
		try {
			open(host, port, so_timeout);
			packet = new PacketNet(socket.getInputStream(), socket.getOutputStream(), send_encrypt, recv_decrypt,
					server_cert_path, jdbc_p12_path, lock, true, sec_level);
		} catch (IOException e) {
			// This stops any timer and drops the first socket before open replaces it.
			close();
			// socket is null only when connecting itself failed, and then there is nothing to
			// retry. Without encryption there is no second handshake to try.
			if (socket == null || !(send_encrypt || recv_decrypt)) {
				throw e;
			}
			ndsTrace.logConnectInfo(host + ":" + port + " SM2 handshake failed (" + e.getMessage() + "), reconnect by RSA");
			// A failure of this RSA attempt reaches the caller. There is no third try.
			open(host, port, so_timeout);
			packet = new PacketNet(socket.getInputStream(), socket.getOutputStream(), send_encrypt, recv_decrypt,
					server_cert_path, jdbc_p12_path, lock, false, sec_level);
		}
		// Only -1 skips the heartbeat; 0 and every other value start it.
		if (keepalive != -1) {
			packet.enableKeepaliveFeature();
		}
	}

	private void open(String host, String port, int so_timeout) throws IOException {
		// Cleared first so that after a failed connect socket stays null, which the constructor
		// reads as "connect failed".
		socket = null;
		Socket s = new Socket();
		try {
			// The port is text and is trimmed first. A non-number or out-of-range port throws a
			// RuntimeException, which becomes the IOException below.
			s.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), so_timeout);
		} catch (IOException | RuntimeException e) {
			s.close();
			// Only the message of the cause is kept, not the exception.
			throw new IOException("connect " + host + ":" + port + " fail: " + e.getMessage());
		}
		// The same value bounds the connect and every later read.
		s.setSoTimeout(so_timeout);
		// Turning Nagle off sends small requests at once instead of holding them back to coalesce.
		s.setTcpNoDelay(true);
		socket = s;
	}

	/**
	 * Runs with either field null, as after a failed open.
	 */
	public void close() {
		if (packet != null) {
			// The timer is stopped before the socket closes under it.
			packet.stopTimer();
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// the socket is dropped either way
			}
		}
	}
}
