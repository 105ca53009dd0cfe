package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the NDS server, which can't be had: it speaks the driver's protocol on one or more
 * ports of 127.0.0.1 and runs what the driver sends on an embedded H2 database,
 * jdbc:h2:mem:&lt;dbName&gt;, in the compatibility mode of its back-end type (1 Oracle, 2 MySQL,
 * 3 PostgreSQL). The first login to a database creates it with its user; later logins must give
 * the same password. Every listener also answers as a balancer gate: packet type 8 with its own
 * session count, type 9 with the least-loaded listener (or extra address) not in the failed list.
 *
 * Usage: NdsStandIn [type [port...]] [ora_type=2], by default type 1 on port 18600.
 */
public class NdsStandIn {
	/** 1 Oracle-like, 2 MySQL-like, 3 PostgreSQL-like */
	final int type;
	/**
	 * false makes a type-1 back end that is not Oracle (start argument ora_type=2): its CLOB text
	 * goes in the session's characterEncoding instead of UTF-16LE
	 */
	public volatile boolean oracle = true;
	/** false answers the SM2 handshake as a server without SM2 does, with 266 bytes */
	public volatile boolean sm2 = true;
	/** false closes a balancer address request (type 9) unanswered */
	public volatile boolean gate = true;
	/** addresses, "ip-port", that the gate hands out too, as if they had no session */
	public final List<String> extra = new ArrayList<>();
	private final List<ServerSocket> listeners = new ArrayList<>();
	private final Map<Integer, AtomicInteger> sessions = new ConcurrentHashMap<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

	public NdsStandIn(int type, int... ports) throws IOException {
		this.type = type;
		for (int port : ports) {
			listeners.add(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
			sessions.put(port, new AtomicInteger());
		}
	}

	public NdsStandIn start() {
		for (ServerSocket listener : listeners) {
			Thread t = new Thread(() -> {
				while (!listener.isClosed()) {
					try {
						Socket socket = listener.accept();
						sockets.add(socket);
						Thread s = new Thread(new Session(this, socket, listener.getLocalPort()));
						s.setDaemon(true);
						s.start();
					} catch (IOException e) {
						// closed by stop
					}
				}
			});
			t.setDaemon(true);
			t.start();
		}
		return this;
	}

	public void stop() {
		for (ServerSocket listener : listeners) {
			close(listener);
		}
		for (Socket socket : sockets) {
			close(socket);
		}
	}

	static void close(AutoCloseable c) {
		try {
			c.close();
		} catch (Exception e) {
			// already closed
		}
	}

	void closed(Socket socket) {
		sockets.remove(socket);
	}

	/**
	 * Logged-in sessions on the listener of port.
	 */
	public int sessions(int port) {
		return sessions.get(port).get();
	}

	void login(int port, int delta) {
		sessions.get(port).addAndGet(delta);
	}

	/**
	 * The least-loaded address that is not in failed, extra addresses first; null when none is
	 * left.
	 */
	String leastLoaded(Collection<String> failed) {
		String best = null;
		int load = Integer.MAX_VALUE;
		for (String address : extra) {
			if (!failed.contains(address) && best == null) {
				best = address;
				load = 0;
			}
		}
		for (ServerSocket listener : listeners) {
			String address = "127.0.0.1-" + listener.getLocalPort();
			if (!failed.contains(address) && sessions(listener.getLocalPort()) < load) {
				best = address;
				load = sessions(listener.getLocalPort());
			}
		}
		return best;
	}

	public static void main(String[] args) throws Exception {
		List<String> list = new ArrayList<>(Arrays.asList(args));
		boolean oracle = !list.remove("ora_type=2");
		args = list.toArray(new String[0]);
		int type = args.length > 0 ? Integer.parseInt(args[0]) : 1;
		int[] ports = args.length > 1 ? Arrays.stream(args, 1, args.length).mapToInt(Integer::parseInt).toArray() : new int[] { 18600 };
		NdsStandIn standIn = new NdsStandIn(type, ports);
		standIn.oracle = oracle;
		standIn.start();
		System.out.println("NDS stand-in (back-end type " + type + (oracle ? "" : ", ora_type=2") + ") listening on 127.0.0.1 ports " + Arrays.toString(ports));
		Thread.currentThread().join();
	}
}
