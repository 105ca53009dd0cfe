/*
 * Frames messages over a pair of streams with the 10-byte PacketHeader, optionally encrypting
 * bodies through Crypt. When either crypt flag is set, a constructor runs a handshake: it sends a
 * type 3 packet carrying Crypt's build output, reads one reply and hands its body to Crypt to
 * analyze. After that, each send writes a header and body and restarts the keep-alive timer, while
 * receiving takes readPacketHeader followed by readMessage for the same packet. The one header
 * object is shared by sends, reads and the timer thread, which changes it only while holding the
 * lock.
 */
package sgcc.nds.util.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import sgcc.nds.jdbc.driver.NdsConnection;
import sgcc.nds.util.net.crypt.Crypt;
import sgcc.nds.util.net.crypt.CryptException;

public class PacketNet {
	/**
	 * Becomes 1 only when the SM-mode handshake's analyze step succeeds; setConn_me copies the
	 * value into the connection at call time.
	 */
	public int sm2_sucess = 0;

	NdsConnection conn_me = null;

	private Lock lock = null;
	/**
	 * Seconds since the epoch of the last completed send, compared against 60 by the keep-alive
	 * task and 180 by the send methods.
	 */
	private long msg_send_last_time = 0; 

	 
	private PacketHeader header;
	private Crypt crypt;
	private boolean send_encrypt;
	private boolean recv_decrypt;
	/**
	 * data aliases buf unless readPacketHeader needed a larger array for a body, and reset points
	 * it back.
	 */
	private byte[] buf;
	private byte[] data;
	private InputStream in;
	private OutputStream out;

	private Timer timer = null;
	private TimerTask timerTask = null;

	/**
	 * Sends a header-only type 100 packet of length 10 once no send has happened for at least 60
	 * seconds; e.g. after a send at t=1000 s the task runs at about 1001, 1031 and 1061, and only
	 * the 1061 run sends.
	 */
	class KeepAliveTask extends TimerTask {
		@Override
		public void run() {
			long current_time = System.currentTimeMillis() / 1000;
			if (current_time - msg_send_last_time < 60) {
				return;
			}			
			try {
				if (conn_me == null) {
					stopTimer();
					return;
				}
					if (lock == null) {
                                                        conn_me.log_t(conn_me + ".timer" + " find lock is null! work_pid=" + conn_me.serverPid);
							return;
					}
					long lock_begin_time = System.currentTimeMillis() / 1000;
					// Waits at most 5 seconds; the header fields overwritten below are the same
					// ones the send and read paths use.
					if (lock.tryLock(5, TimeUnit.SECONDS)) {
						long lock_end_time = System.currentTimeMillis() / 1000;
						if ((lock_end_time - lock_begin_time) >= 3) {
							conn_me.log_t(conn_me + ".timer" + " lock time exceed 3s! work_pid=" + conn_me.serverPid);
						}
						
						try {
							header.setPacketType(100);
							header.setPacketLength(10);
							header.setPacketOption(0);
							header.sendHeader(out);
							out.flush();
						} finally {
							lock.unlock();
						}
					} 
					else {
						long lock_end_time = System.currentTimeMillis() / 1000;
						if ((lock_end_time - lock_begin_time) >= 5) {
							conn_me.log_t(conn_me + ".timer" + " lock time exceed 5s! work_pid=" + conn_me.serverPid);
						}
						return; // no heartbeat went out: the next run tries again
					}
					if (conn_me != null) {
						conn_me.log_t(conn_me + ".timer" + " send heat msg sucess! work_pid=" + conn_me.serverPid);
					}
					// Reached only after the header was written; an IOException skips to the catch
					// and leaves the timestamp as it was.
					msg_send_last_time  = System.currentTimeMillis() / 1000;
				}
			 catch (IOException | InterruptedException e) {
				if (conn_me != null) {
					conn_me.log_t(conn_me + ".timer" + " send heat msg fail! work_pid=" + conn_me.serverPid
							+ " ,error_info:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Keep-alive stays off until this runs, since restartTimer returns at once while timer is
	 * null; the first task is scheduled by the next restartTimer call, such as the one at the end
	 * of each send.
	 */
	public void enableKeepaliveFeature() {
		timer = new Timer();
	}

	public void restartTimer() {
		if (timer == null) {
			return;
		}

		if (timerTask != null) {
			timerTask.cancel();
		}

		timerTask = new KeepAliveTask();
		// Cancels any pending task and schedules a new one 1 s from now, repeating every 30 s, so
		// each send restarts the idle count.
		timer.schedule(timerTask, 1000, 30000);
	}

	public void stopTimer() {
		timerTask = null;
		if (timer != null) {
			timer.cancel();
		}
	}

	public void setConn_me(NdsConnection conn) {
		conn_me = conn;
		conn.sm2_ok = sm2_sucess;
	}

	public PacketNet(InputStream in, OutputStream out, boolean send_encrypt, boolean recv_decrypt,
			String server_cert_path, String jdbc_p12_path, Lock lock_in, boolean is_sm_decrypt,

			int sec_mode) throws IOException {
		lock = lock_in;
		msg_send_last_time = System.currentTimeMillis() / 1000;
		this.in = in;
		this.out = out;
		this.recv_decrypt = recv_decrypt;
		this.send_encrypt = send_encrypt;
		// Only the fields are cleared: the handshake checks below read the constructor parameters,
		// while the send and receive paths read the fields, so with sec_mode 1 bodies travel
		// unencrypted and only header masking applies.
		if (sec_mode == 1) { 
			this.recv_decrypt = false;
			this.send_encrypt = false;
		}
		header = new PacketHeader(sec_mode);
		buf = new byte[49142];
		data = buf;

		if (!is_sm_decrypt) {
			// 非国密方式登陆
			try {
				if (send_encrypt || recv_decrypt) {
					crypt = new Crypt(server_cert_path, jdbc_p12_path);
					crypt.crypt_pkt_build();

					int bodyLength = crypt.getCryptLength(); 
					byte[] body = crypt.getCryptData();
					header.setPacketType(3);
					header.setPacketLength(bodyLength + 10);
					header.setPacketOption(0);
					header.sendHeader(out);
					out.write(body, 0, bodyLength);
					out.flush();

					header.readHeader(in);

					int packetLength = header.getPacketLength();
					// The length counts the 10-byte header, so a valid reply has a non-empty body
					// and at most 9437184 bytes in total.
					if (packetLength <= 10 || packetLength > 1024 * 1024 * 9) {
						throw new IOException("packet length error");
					}

					bodyLength = packetLength - 10;
					readFully(this.in, data, 0, bodyLength);

					crypt.crypt_pkt_analyze(data, 0, bodyLength);
				}
			} catch (Exception e) {
				// Every failure, Crypt's included, is rethrown as an IOException carrying only the
				// original message.
				throw new IOException(e.getMessage());
			}
		}

		else {
			// 国密方式登陆
			try {
				if (send_encrypt || recv_decrypt) {
					crypt = new Crypt(server_cert_path, jdbc_p12_path, 1);

					crypt.crypt_pkt_build_sm();

					int bodyLength = crypt.getCryptLength();
					byte[] body = crypt.getCryptData();
					header.setPacketType(3);
					header.setPacketLength(bodyLength + 10);
					header.setPacketOption(0);
					header.sendHeader(out);
					out.write(body, 0, bodyLength);
					out.flush();

					header.readHeader(in);

					int packetLength = header.getPacketLength();
					if (packetLength <= 10 || packetLength > 1024 * 1024 * 9) {
						throw new IOException("packet length error");
					}

					bodyLength = packetLength - 10;
					readFully(this.in, data, 0, bodyLength);
					// 收到服务器的非国密回复，转为非国密登陆
					if (bodyLength == 266 )// 收到rsa的包，包大小为266
					{
						// The IOException thrown here is caught by the outer catch below and
						// rethrown with the same message.
						sm2_sucess = 0;
						
					
						throw new IOException("need reconnect by rsa");
						
						
					}

					try {
						crypt.crypt_pkt_analyze_sm(data, 0, bodyLength);
						sm2_sucess = 1;
					} catch (Exception e) {
						sm2_sucess = 0;
						throw new IOException(e.getMessage());
					}
				}

			} catch (Exception e) {
				sm2_sucess = 0;
				throw new IOException(e.getMessage());
			}
		}

		restartTimer();
	}

	/**
	 * Runs the non-SM handshake with an unmasked PacketHeader and sets no lock, so the keep-alive
	 * task later logs a null lock and returns instead of sending.
	 */
	public PacketNet(InputStream in, OutputStream out, boolean send_encrypt, boolean recv_decrypt,
			String server_cert_path, String jdbc_p12_path) throws IOException {
		msg_send_last_time = System.currentTimeMillis() / 1000;
		this.in = in;
		this.out = out;
		this.recv_decrypt = recv_decrypt;
		this.send_encrypt = send_encrypt;

		header = new PacketHeader();
		buf = new byte[49142];
		data = buf;

		try {
			if (send_encrypt || recv_decrypt) {
				crypt = new Crypt(server_cert_path, jdbc_p12_path);
				crypt.crypt_pkt_build();

				int bodyLength = crypt.getCryptLength();
				byte[] body = crypt.getCryptData();
				header.setPacketType(3);
				header.setPacketLength(bodyLength + 10);
				header.setPacketOption(0);
				header.sendHeader(out);
				out.write(body, 0, bodyLength);
				out.flush();

				header.readHeader(in);

				int packetLength = header.getPacketLength();
				if (packetLength <= 10 || packetLength > 1024 * 1024 * 9) {
					throw new IOException("packet length error");
				}

				bodyLength = packetLength - 10;
				readFully(this.in, data, 0, bodyLength);

				crypt.crypt_pkt_analyze(data, 0, bodyLength);
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

		restartTimer();
	}

	/**
	 * Passes sec_mode to PacketHeader, so headers are masked when it is 1, but keeps both crypt
	 * flags as given and sets no lock.
	 */
	public PacketNet(InputStream in, OutputStream out, boolean send_encrypt, boolean recv_decrypt,
			String server_cert_path, String jdbc_p12_path,

			int sec_mode) throws IOException {
		msg_send_last_time = System.currentTimeMillis() / 1000;
		this.in = in;
		this.out = out;
		this.recv_decrypt = recv_decrypt;
		this.send_encrypt = send_encrypt;

		header = new PacketHeader(sec_mode);
		buf = new byte[49142];
		data = buf;

		try {
			if (send_encrypt || recv_decrypt) {
				crypt = new Crypt(server_cert_path, jdbc_p12_path);
				crypt.crypt_pkt_build();

				int bodyLength = crypt.getCryptLength();
				byte[] body = crypt.getCryptData();
				header.setPacketType(3);
				header.setPacketLength(bodyLength + 10);
				header.setPacketOption(0);
				header.sendHeader(out);
				out.write(body, 0, bodyLength);
				out.flush();

				header.readHeader(in);

				int packetLength = header.getPacketLength();
				if (packetLength <= 10 || packetLength > 1024 * 1024 * 9) {
					throw new IOException("packet length error");
				}

				bodyLength = packetLength - 10;
				readFully(this.in, data, 0, bodyLength);

				crypt.crypt_pkt_analyze(data, 0, bodyLength);
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

		restartTimer();
	}

	public boolean getSendEncryptEnable() {
		return send_encrypt;
	}

	public boolean getRecvDecryptEnable() {
		return recv_decrypt;
	}

	public void sendMessage(int type, byte[] buf, int start, int length) throws IOException {
		// The limit applies to the plaintext length plus header, before encryption; e.g. length
		// 9437174 gives exactly 9437184 and passes, while 9437175 is rejected.
		if (length + 10 > 1024 * 1024 * 9) {
			throw new IOException("Can not send this msg, the msg is too long!");
		}

		long current_time = System.currentTimeMillis() / 1000;

		// Only logs; the message is still sent.
		if ((current_time - msg_send_last_time) > 180) { 
			if (conn_me != null) {
				conn_me.log_t(conn_me + " current_time - msg_send_last_time > 180! work_pid=" + conn_me.serverPid);
				conn_me.ndsTrace.logIOException(
						conn_me + " current_time - msg_send_last_time > 180! work_pid=" + conn_me.serverPid);
			}

		}

		byte[] body = buf;
		int bodyLength = length;
		int offset = start;
		// When encrypting, Crypt's output replaces the caller's range, so body, offset and length
		// all switch to it; crypt.reset runs only after the write for that reason.
		if (send_encrypt) {
			try {
				crypt.encrypt(buf, start, length);
				bodyLength = crypt.getCryptLength();
				offset = 0;
				body = crypt.getCryptData();
			} catch (CryptException e) {
				throw new IOException(e.getMessage());
			}
		}

		header.setPacketType(type);
		header.setPacketLength(bodyLength + 10);
		header.setPacketOption(0);
		header.sendHeader(out);
		out.write(body, offset, bodyLength);
		out.flush();

		if (send_encrypt) {
			crypt.reset();
		}
		msg_send_last_time = System.currentTimeMillis() / 1000;
		restartTimer();
	}

	/**
	 * 发送带选项的消息；未加密且option为1时，消息体与0x58异或后发送
	 */
	public void sendMessage_option(int type, byte[] buf, int start, int length, int option) throws IOException {
		if (length + 10 > 1024 * 1024 * 9) {
			throw new IOException("Can not send this msg, the msg is too long!");
		}
		long current_time = System.currentTimeMillis() / 1000;
		if ((current_time - msg_send_last_time) > 180) { 
			if (conn_me != null) {
				conn_me.log_t(conn_me + " current_time - msg_send_last_time > 180! work_pid=" + conn_me.serverPid);
				conn_me.ndsTrace.logIOException(
						conn_me + " current_time - msg_send_last_time > 180! work_pid=" + conn_me.serverPid);
			}

		}

		byte[] body = buf;
		int bodyLength = length;
		int offset = start;
		if (send_encrypt) {
			try {
				crypt.encrypt(buf, start, length);
				bodyLength = crypt.getCryptLength();
				offset = 0;
				body = crypt.getCryptData();
			} catch (CryptException e) {
				throw new IOException(e.getMessage());
			}
		}
		header.setPacketType(type);
		header.setPacketLength(bodyLength + 10);
		// The option value reaches the wire only for unencrypted sends; encrypted ones always
		// carry 0.
		if (send_encrypt) {
			header.setPacketOption(0);
		} else {
			header.setPacketOption(option);
		}

		/**
		 * 加密
		 */
		if (!send_encrypt) {
			if (option == 1) {
				int i = 0;
				for (i = 0; i < bodyLength; i++) {
					// Masks the caller's array in place, so after the call that range holds masked
					// bytes; e.g. 0x41 becomes 0x19.
					body[offset + i] = (byte) (body[offset + i] ^ 88);
				}
			}

		}

		header.sendHeader(out);
		out.write(body, offset, bodyLength);
		out.flush();

		if (send_encrypt) {
			crypt.reset();
		}

		msg_send_last_time = System.currentTimeMillis() / 1000;
		restartTimer();
	}

	/**
	 * Differs from sendMessage only in writing group_id to the option field, encrypted or not.
	 */
	public void sendMessage_for_balance(int type, byte[] buf, int start, int length, int group_id) throws IOException {
		if (length + 10 > 1024 * 1024 * 9) {
			throw new IOException("Can not send this msg, the msg is too long!");
		}

		long current_time = System.currentTimeMillis() / 1000;
 
		if ((current_time - msg_send_last_time) > 180) { 
			if (conn_me != null) {
				conn_me.log_t(conn_me + " current_time - msg_send_last_time > 180! work_pid=" + conn_me.serverPid);
				conn_me.ndsTrace.logIOException(
						conn_me + " current_time - msg_send_last_time > 180! work_pid=" + conn_me.serverPid);
			}

		}

		byte[] body = buf;
		int bodyLength = length;
		int offset = start;
		if (send_encrypt) {
			try {
				crypt.encrypt(buf, start, length);
				bodyLength = crypt.getCryptLength();
				offset = 0;
				body = crypt.getCryptData();
			} catch (CryptException e) {
				throw new IOException(e.getMessage());
			}
		}

		header.setPacketType(type);
		header.setPacketLength(bodyLength + 10);
		header.setPacketOption(group_id);
		header.sendHeader(out);
		out.write(body, offset, bodyLength);
		out.flush();

		if (send_encrypt) {
			crypt.reset();
		}
		msg_send_last_time = System.currentTimeMillis() / 1000;
		restartTimer();
	}

	/**
	 * Reads a header through readHeader2, which skips unmasking, and returns the body length
	 * without reading or decrypting the body.
	 */
	public int readPacketHeader2() throws IOException {

		reset();
		header.readHeader2(in);

		int packetLength = header.getPacketLength();
		if (!(packetLength > 10 && packetLength <= 1024 * 1024 * 9)) {
			throw new IOException("packet length error");
		}

		int bodyLength = packetLength - 10;
		return bodyLength;
	}

	
	
	/**
	 * Milliseconds spent in readHeader, summed over every PacketNet instance because the field is
	 * static.
	 */
	static long pack_time=0;
	/**
	 * Returns the body length readMessage will deliver. Without decryption the body stays in the
	 * stream; with it, the whole body is read and decrypted here and the plaintext length is
	 * returned.
	 */
	public int readPacketHeader() throws IOException {

		reset();
		long  start_time_read=System.currentTimeMillis();
				
		header.readHeader(in);
		long end_time_read=System.currentTimeMillis();
		pack_time=pack_time+(end_time_read-start_time_read);
		
		int packetLength = header.getPacketLength();
		if (!(packetLength > 10 && packetLength <= 1024 * 1024 * 9)) {
			throw new IOException("packet length error");
		}

		int bodyLength = packetLength - 10;
		if (!recv_decrypt) {

	
			
			return bodyLength;
		}

		// A body larger than the 49142-byte buf gets its own array, which the next reset drops.
		if (bodyLength > buf.length) {
			data = new byte[bodyLength];
		}
		readFully(in, data, 0, bodyLength);

		try {
			crypt.reset();
			crypt.decrypt(data, 0, bodyLength); 
		} catch (CryptException e) {
			throw new IOException(e.getMessage());
		}

		return crypt.getCryptLength();
	}

	/**
	 * Must follow readPacketHeader for the same packet: with decryption it copies the plaintext
	 * held by crypt, otherwise it reads the body from the stream using the shared header's length.
	 * length is the room from start; too little throws before anything is copied or read.
	 */
	public int readMessage(byte[] buf, int start, int length) throws IOException {
		if (recv_decrypt) {
			int len = crypt.getCryptLength();
			if (len > length) {
				throw new IOException("buf space is not enough");
			}

			System.arraycopy(crypt.getCryptData(), 0, buf, start, len);
			return len;
		} else {
			int bodylen = header.getPacketLength() - 10;
			if (bodylen > length) {
				throw new IOException("buf length is not enough");
			}

			readFully(in, buf, start, bodylen);
			return bodylen;
		}
	}

	public PacketHeader getPacketHeader() {
		return header;
	}

	/**
	 * Requests a garbage collection only when an enlarged array is being dropped.
	 */
	private void reset() {
		if (data != buf) {
			data = buf;
			System.gc();
		}
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than asked; -1 at end of stream, or 0,
	 * ends in an IOException with no message. len 0 returns at once.
	 */
	public final static void readFully(InputStream in, byte b[], int off, int len) throws IOException {
		if (len < 0)
			throw new IndexOutOfBoundsException();
		int n = 0;
		while (n < len) {
			int count = in.read(b, off + n, len - n);
			if (count <= 0) {
				throw new IOException();
			}
			n += count;
		}
	}
}
