/*
 * Implements a JDBC driver for jdbc:nds URLs. Loading the class registers an instance with
 * DriverManager. parseURL turns a URL into Properties (host1..hostN, port1..portN, hostnum, dbName
 * and query options), and connect validates logging, encryption and retry options before building
 * an NdsConnection. The target is chosen either by random host choice with repeated attempts or by
 * asking a balancer on each listed host for a server address, through conn_once, getServerCost and
 * getServerCost_ip. Every call shares two static fields: the NdsTrace that receives connect
 * logging and the round-robin index conn_host_index.
 */
package sgcc.nds.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import sgcc.nds.jdbc.dbaccess.NdsDbAccess;
import sgcc.nds.jdbc.dbaccess.NdsMsg;
import sgcc.nds.jdbc.pkt.VersionMsg;
import sgcc.nds.util.common.Convertion;

/**
 * 
 * Description:JDBC Driver,which use to obtain a Connection by URL.
 */
public class NdsDriver implements Driver
{
	/**
	 * Shared by every NdsConnection this class creates, because the same reference is passed to
	 * each constructor call below. Each NdsDriver constructor replaces it, and each connect call
	 * resets its log path from the URL.
	 */
	private static NdsTrace ndsTrace = null;
	/**
	 * A 1-based host index shared by all calls and used for round-robin. After a successful
	 * connection it advances and wraps within 1..hostnum. Because it is static, a URL with more
	 * hosts can leave it above a later URL's hostnum, which is why every reader clamps it first.
	 */
	private static int conn_host_index = 1;

	/**
	 * Runs once when the class is loaded, so loading it by name is enough to make DriverManager
	 * know the driver. A registration failure is only printed, and the class still loads.
	 */
	static
	{
		try
		{
			DriverManager.registerDriver(new NdsDriver());
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * constructor method
	 */
	public NdsDriver()
	{
		// Every instance replaces the shared trace, including the one created by the static block
		// during registration.
		ndsTrace = new NdsTrace();
	}

	/**
	 * obtain a Connection by URL.
	 * 
	 * @param url
	 *          -- URL String.
	 * @param info
	 *          -- other Properties.
	 * @return
	 * @see sgcc.nds.jdbc.driver.NdsDriver#connect(java.lang.String,
	 *      java.util.Properties)
	 */
	public Connection connect_42(String url, Properties info) throws SQLException
	{
		// Picks a host round-robin from conn_host_index and connects to it. If that fails and the
		// URL lists more than one host, it polls each other host with getServerCost_old and
		// retries on the one reporting the lowest cost. Option parsing and validation follow the
		// same steps as connect.
		long start_time, end_time;
		start_time = System.currentTimeMillis();

		Properties props = null;
		NdsConnection conn = null;

		// A null from parseURL means the URL is not a jdbc:nds URL. Returning null instead of
		// throwing follows the Driver contract and lets DriverManager try other registered
		// drivers.
		if ((props = parseURL(url, info)) == null)
		{
			return null;
		}

		String hostnum_str = props.getProperty("hostnum", "1");
		// parseURL only writes hostnum when the host list is followed by '/', so the default of 1
		// also covers URLs without a database part. A non-numeric value makes Integer.valueOf
		// throw NumberFormatException.
		int hostnum = Integer.valueOf(hostnum_str);

		String appname = props.getProperty("appname", "test");
		String database = props.getProperty("dbName", "");
		String user = props.getProperty("user", "SYSDBA");
		String passwd = props.getProperty("password", "");
		String server_cert_path = props.getProperty("server_cert_path");
		String jdbc_p12_path = props.getProperty("jdbc_p12_path");
		boolean send_encrypt = Boolean.parseBoolean(props.getProperty("send_encrypt", "false"));
		boolean recv_decrypt = Boolean.parseBoolean(props.getProperty("recv_decrypt", "false"));

		String log_path = props.getProperty("log_path", "/home/ndsJdbcTrace");
		// The trace is the shared static one handed to every NdsConnection. This path therefore
		// applies to it for this call and later ones until another connect sets it again.
		ndsTrace.set_log_path(log_path);

		String time_set_str = props.getProperty("time_set", "-1");
		int time_set = Integer.valueOf(time_set_str);

		// parseURL turns every ':' outside IPv6 brackets into ';', the query string included, so a
		// path such as C:\certs arrives as C;\certs. Replacing ';' back with ':' restores it. The
		// fixed paths apply only when the option is absent.
		if (server_cert_path != null)
		{
			server_cert_path = server_cert_path.replace(";", ":");
		}
		else
		{
			server_cert_path = "/conf/servercert.pem";
		}

		if (jdbc_p12_path != null)
		{
			jdbc_p12_path = jdbc_p12_path.replace(";", ":");
		}
		else
		{
			jdbc_p12_path = "/conf/client.p12";
		}

		// jdbc log
		String errorlogInfoStr = null;
		String[] errorlogInfo = null;
		int logLevel = -1;
		// errorLevel maps to logLevel as follows: absent -1, full 0, noresultset 1, nojdbc 2,
		// online 3, test 4, and any other value throws. Only online may carry errorLogInfo, and
		// online requires it. Lower-case comparison works for URL values because parseURL
		// lower-cases query values other than appname, user, password and keys ending in _path.
		String errorLevelStr = props.getProperty("errorLevel");
		if (errorLevelStr == null)
		{
			// containsKey is the Hashtable method, so it sees only keys parsed from the URL.
			// getProperty, by contrast, also falls back to the info properties chained as
			// defaults.
			if (!props.containsKey("errorLogInfo"))
			{
				logLevel = -1;
			}
			else
			{
				throw new SQLException("jdbc url error : has errorlogInfo but no errorLevel");
			}
		}
		else
		{
			if (errorLevelStr.equals("test"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 4;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
				}
			}
			else if (errorLevelStr.equals("full"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 0;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
				}
			}
			else if (errorLevelStr.equals("noresultset"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 1;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noResultSet");
				}
			}
			else if (errorLevelStr.equals("nojdbc"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 2;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noJDBC");
				}
			}
			else if (errorLevelStr.equals("online"))
			{
				errorlogInfoStr = props.getProperty("errorLogInfo");
				if (!(errorlogInfoStr == null))
				{
					// Leading, trailing or doubled commas are rejected here because
					// StringTokenizer would otherwise silently drop the empty items they create.
					if (errorlogInfoStr.endsWith(","))
					{
						throw new SQLException("jdbc url error : errorlogInfo is invalid");
					}
					else if (errorlogInfoStr.startsWith(","))
					{
						throw new SQLException("jdbc url error : errorlogInfo is invalid");
					}
					else
					{
						if (!(errorlogInfoStr.indexOf(",,") == -1))
						{
							throw new SQLException("jdbc url error : errorlogInfo is invalid");
						}
						else
						{
							// Splits the list on commas and trims each item. For example "a, b"
							// gives {"a","b"}, while "a, ,b" passes the edge and ",," checks but
							// yields a blank item and throws. Sizing the array from countTokens
							// keeps index within bounds.
							int index = 0;
							StringTokenizer token = new StringTokenizer(errorlogInfoStr, ",");

							errorlogInfo = new String[token.countTokens()];
							while (token.hasMoreElements())
							{
								String v = token.nextToken().trim();
								if (v.equals(""))
								{
									throw new SQLException("jdbc url error : errorlogInfo is invalid");
								}
								errorlogInfo[index++] = v;
							}

						}
						logLevel = 3;
					}
				}
				else
				{
					throw new SQLException("jdbc url error : no errorlogInfo but logLevel = onLine");

				}

			}
			else
			{
				throw new SQLException("jdbc url error : logLevel is invalid");
			}

		}
		if (recv_decrypt || send_encrypt)
		{
			if (server_cert_path == null || jdbc_p12_path == null)
			{
				throw new SQLException("invalid url");
			}
		}

		String host, port;
		int min_host_index = 1;
		int min_cost = -1;
		int cost = 0;
		host = "";
		port = "";

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ndsTrace.logConnectInfo(df.format(new Date()) + " call nds_driver to create new connection!");

		// conn_host_index may have been advanced by an earlier URL with more hosts, so a value
		// above this URL's hostnum restarts at 1. With hostnum 2 and an index of 3, host1 is used.
		min_host_index = conn_host_index > hostnum ? 1 : conn_host_index; // the index may come from a URL with more hosts

		// Missing hostN or portN entries fall back to localhost and 18600, the same port parseURL
		// writes when a host is given without one.
		host = props.getProperty("host" + min_host_index, "localhost");
		port = props.getProperty("port" + min_host_index, String.valueOf(18600));
		try
		{
			conn = new NdsConnection(url, host, port, user, passwd, database, appname,
															props, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path,
															ndsTrace, logLevel, errorlogInfo, time_set);

			// accumulate connection
			conn_host_index++;
			// Advances the round-robin index within 1..hostnum. With hostnum 3 the sequence is
			// 1→2, 2→3 (equal to hostnum, so kept), then 3→4→4%3=1. With hostnum 1, 2%1 gives 0,
			// which the next check turns back into 1.
			if (conn_host_index != hostnum)
			{
				conn_host_index = conn_host_index % hostnum;
			}
			if (conn_host_index == 0)
			{
				conn_host_index = 1;
			}

		}
		catch (SQLException ioex)
		{ // host fail -- find new server to connection
			// The failed host's message is printed. With a single host it is rethrown with only
			// its message; with several hosts the method falls back to cost-based selection.
			System.out.println(ioex.getMessage());
			if (hostnum == 1)
			{
				throw new SQLException(ioex.getMessage());
			}

			// Queries every host except the index held in conn_host_index and keeps the lowest
			// cost, skipping -1, which means unreachable or an unusable reply. min_cost starts at
			// -1, so the first valid cost is always taken; for costs host2=5 and host3=2, host3
			// wins. If every query fails, min_host_index keeps the index that was just tried.
			for (int i = 1; i <= hostnum; i++)
			{
				if (i == conn_host_index)
				{
					continue;
				}
				host = props.getProperty("host" + i, "localhost");
				port = props.getProperty("port" + i, String.valueOf(18600));
				cost = getServerCost_old(host, port, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path);// balancer
				if (cost == -1)
				{
					continue;
				}

				if (min_cost == -1 || cost < min_cost) // use min cost server
				{
					min_cost = cost;
					min_host_index = i;
				}
			}

			host = props.getProperty("host" + min_host_index, "localhost");
			port = props.getProperty("port" + min_host_index, String.valueOf(18600));
			// This second attempt is not caught, so its SQLException leaves the method.
			conn = new NdsConnection(url, host, port, user, passwd, database, appname,
															props, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path,
															ndsTrace, logLevel, errorlogInfo, time_set);

			// The index restarts after the chosen host and wraps as above: choosing host3 of 3
			// gives 4, then 1.
			conn_host_index = min_host_index + 1;

			if (conn_host_index != hostnum)
			{
				conn_host_index = conn_host_index % hostnum;
			}
			if (conn_host_index == 0)
			{
				conn_host_index = 1;
			}

		}

		end_time = System.currentTimeMillis();
		// The timing line goes to standard output, not to the trace.
		System.out.println("establish conn spend " + (end_time - start_time)
												+ "ms.-->>server_work_pid:" + conn.serverPid + "\n");

		return conn;
	}

	public Connection connect_bak(String url, Properties info) throws SQLException
	{
		// Like connect_42, except that a failure on the round-robin host first asks that host for
		// another address through getServerCost_ip and connects there. Only if that also fails
		// does it fall back to the cost-based search over the other hosts.
		long start_time, end_time;
		start_time = System.currentTimeMillis();

		Properties props = null;
		NdsConnection conn = null;

		if ((props = parseURL(url, info)) == null)
		{
			return null;
		}

		String hostnum_str = props.getProperty("hostnum", "1");
		int hostnum = Integer.valueOf(hostnum_str);

		String appname = props.getProperty("appname", "test");
		String database = props.getProperty("dbName", "");
		String user = props.getProperty("user", "SYSDBA");
		String passwd = props.getProperty("password", "");
		String server_cert_path = props.getProperty("server_cert_path");
		String jdbc_p12_path = props.getProperty("jdbc_p12_path");
		boolean send_encrypt = Boolean.parseBoolean(props.getProperty("send_encrypt", "false"));
		boolean recv_decrypt = Boolean.parseBoolean(props.getProperty("recv_decrypt", "false"));

		String log_path = props.getProperty("log_path", "/home/ndsJdbcTrace");
		ndsTrace.set_log_path(log_path);

		String time_set_str = props.getProperty("time_set", "-1");
		int time_set = Integer.valueOf(time_set_str);

		if (server_cert_path != null)
		{
			server_cert_path = server_cert_path.replace(";", ":");
		}
		else
		{
			server_cert_path = "/conf/servercert.pem";
		}

		if (jdbc_p12_path != null)
		{
			jdbc_p12_path = jdbc_p12_path.replace(";", ":");
		}
		else
		{
			jdbc_p12_path = "/conf/client.p12";
		}

		// jdbc log
		String errorlogInfoStr = null;
		String[] errorlogInfo = null;
		int logLevel = -1;
		String errorLevelStr = props.getProperty("errorLevel");
		if (errorLevelStr == null)
		{
			if (!props.containsKey("errorLogInfo"))
			{
				logLevel = -1;
			}
			else
			{
				throw new SQLException("jdbc url error : has errorlogInfo but no errorLevel");
			}
		}
		else
		{
			if (errorLevelStr.equals("test"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 4;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
				}
			}
			else if (errorLevelStr.equals("full"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 0;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
				}
			}
			else if (errorLevelStr.equals("noresultset"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 1;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noResultSet");
				}
			}
			else if (errorLevelStr.equals("nojdbc"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 2;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noJDBC");
				}
			}
			else if (errorLevelStr.equals("online"))
			{
				errorlogInfoStr = props.getProperty("errorLogInfo");
				if (!(errorlogInfoStr == null))
				{
					if (errorlogInfoStr.endsWith(","))
					{
						throw new SQLException("jdbc url error : errorlogInfo is invalid");
					}
					else if (errorlogInfoStr.startsWith(","))
					{
						throw new SQLException("jdbc url error : errorlogInfo is invalid");
					}
					else
					{
						if (!(errorlogInfoStr.indexOf(",,") == -1))
						{
							throw new SQLException("jdbc url error : errorlogInfo is invalid");
						}
						else
						{
							int index = 0;
							StringTokenizer token = new StringTokenizer(errorlogInfoStr, ",");

							errorlogInfo = new String[token.countTokens()];
							while (token.hasMoreElements())
							{
								String v = token.nextToken().trim();
								if (v.equals(""))
								{
									throw new SQLException("jdbc url error : errorlogInfo is invalid");
								}
								errorlogInfo[index++] = v;
							}

						}
						logLevel = 3;
					}
				}
				else
				{
					throw new SQLException("jdbc url error : no errorlogInfo but logLevel = onLine");

				}

			}
			else
			{
				throw new SQLException("jdbc url error : logLevel is invalid");
			}

		}
		if (recv_decrypt || send_encrypt)
		{
			if (server_cert_path == null || jdbc_p12_path == null)
			{
				throw new SQLException("invalid url");
			}
		}

		String host, port;
		int min_host_index = 1;
		int min_cost = -1;
		int cost = 0;
		host = "";
		port = "";

		String need_ip = null;
		String need_ip2 = null;

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ndsTrace.logConnectInfo(df.format(new Date()) + " call nds_driver to create new connection!");

		min_host_index = conn_host_index > hostnum ? 1 : conn_host_index; // the index may come from a URL with more hosts

		host = props.getProperty("host" + min_host_index, "localhost");
		port = props.getProperty("port" + min_host_index, String.valueOf(18600));

		try
		{
			try
			{// connect this host
				conn = new NdsConnection(url, host, port, user, passwd, database, appname,
																props, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path,
																ndsTrace, logLevel, errorlogInfo, time_set);
			}

			catch (SQLException ioex)
			{ // can not connect master, get ip rg ip1 and connect ip1
				// getServerCost_ip is called with a null ip and group 0. Its reply string is used
				// verbatim as the host, keeping the port of the failed host. A null reply throws,
				// and the outer catch turns that into the multi-host fallback.
				cost = 0;
				need_ip = null;
				need_ip2 = null;

				need_ip2 = getServerCost_ip(host, port, send_encrypt, recv_decrypt, server_cert_path,
																		jdbc_p12_path, need_ip, cost, props);// balancer

				if (need_ip2 == null)
				{
					throw new SQLException("get server ip which has minist connection num from keepalive gate fail!");
				}
				else
				{
					conn = new NdsConnection(url, need_ip2, port, user, passwd, database, appname,
																	props, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path,
																	ndsTrace, logLevel, errorlogInfo, time_set);
				}

			}

			// accumulate connection
			conn_host_index++;
			if (conn_host_index != hostnum)
			{
				conn_host_index = conn_host_index % hostnum;
			}
			if (conn_host_index == 0)
			{
				conn_host_index = 1;
			}

		}
		catch (SQLException ioex)
		{ // host fail -- find new server to connection
			System.out.println(ioex.getMessage());
			// With one host, the message of whichever step failed is what reaches the caller.
			if (hostnum == 1)
			{
				throw new SQLException(ioex.getMessage());
			}

			for (int i = 1; i <= hostnum; i++)
			{
				if (i == conn_host_index)
				{
					continue;
				}
				host = props.getProperty("host" + i, "localhost");
				port = props.getProperty("port" + i, String.valueOf(18600));
				cost = getServerCost_old(host, port, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path);// balancer
				if (cost == -1)
				{
					continue;
				}

				if (min_cost == -1 || cost < min_cost) // use min cost server
				{
					min_cost = cost;
					min_host_index = i;
				}
			}
			host = props.getProperty("host" + min_host_index, "localhost");
			port = props.getProperty("port" + min_host_index, String.valueOf(18600));
			conn = new NdsConnection(url, host, port, user, passwd, database, appname,
															props, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path,
															ndsTrace, logLevel, errorlogInfo, time_set);

			conn_host_index = min_host_index + 1;

			if (conn_host_index != hostnum)
			{
				conn_host_index = conn_host_index % hostnum;
			}
			if (conn_host_index == 0)
			{
				conn_host_index = 1;
			}

		}

		end_time = System.currentTimeMillis();
		System.out.println("establish conn spend " + (end_time - start_time)
												+ "ms.-->>server_work_pid:" + conn.serverPid + "\n");

		return conn;
	}

	public NdsConnection conn_once_old(String url, String host, String port,
																		String user, String passwd, String database,
																		String appname, Properties props,
																		boolean send_encrypt, boolean recv_decrypt,
																		String server_cert_path, String jdbc_p12_path,
																		NdsTrace ndsTrace, int logLevel,
																		String[] errorlogInfo, int time_set)
	{

		NdsConnection conn = null;
		String need_ip, need_ip2, need_ip3;

		try
		{
			need_ip = null;
			need_ip = getServerCost(host, port, send_encrypt, recv_decrypt, server_cert_path,
															jdbc_p12_path, 0, props);// balancer

			try
			{
				conn = new NdsConnection(url, need_ip, port, user, passwd, database, appname,
																props, send_encrypt, recv_decrypt, server_cert_path, jdbc_p12_path,
																ndsTrace, logLevel, errorlogInfo, time_set);
				return conn;
			}
			catch (SQLException ioex)
			{
				System.out.println("connect need_ip(" + need_ip + ") fail! master: " + host);

				need_ip2 = null;
				try
				{
					need_ip2 = getServerCost_ip(host, port, send_encrypt, recv_decrypt,
																			server_cert_path, jdbc_p12_path, need_ip, 0, props);
				}
				catch (SQLException ioex_n2)
				{
					System.out.println("get second ip fail! master: " + host);
					return null;
				}

				try
				{
					conn = new NdsConnection(url, need_ip2, port, user, passwd, database, appname,
																	props, send_encrypt, recv_decrypt, server_cert_path,
																	jdbc_p12_path, ndsTrace, logLevel, errorlogInfo, time_set);
					return conn;
				}
				catch (SQLException ioex_c2)
				{
					System.out.println("connect need_ip2(" + need_ip2 + ") fail! master: " + host);

					need_ip3 = null;
					try
					{
						need_ip3 = getServerCost_ip(host, port, send_encrypt, recv_decrypt,
																				server_cert_path, jdbc_p12_path, "127.0.0.1",
																				0, props);
					}
					catch (SQLException ioex_n3)
					{
						System.out.println("get third ip fail! master: " + host);
						return null;
					}

					try
					{
						conn = new NdsConnection(url, need_ip3, port, user, passwd, database,
																		appname, props, send_encrypt, recv_decrypt,
																		server_cert_path, jdbc_p12_path, ndsTrace,
																		logLevel, errorlogInfo, time_set);
						return conn;
					}
					catch (SQLException ioex_c3)
					{
						System.out.println("connect need_ip3(" + need_ip3 + ") fail! master: " + host);
						return null;
					}

				}
			}

		}
		catch (SQLException ioex)
		{
			System.out.println("get ip fail! master: " + host);
			return null;
		}

	}

	public Map<NdsConnection, String> conn_once(String url, String host, String port,
																							String user, String passwd, String database,
																							String appname, Properties props,
																							boolean send_encrypt, boolean recv_decrypt,
																							String server_cert_path,
																							String jdbc_p12_path, NdsTrace ndsTrace,
																							int logLevel, String[] errorlogInfo,
																							int time_set, String error_ip)
	{

		// Makes one balancer round trip and at most one connection attempt, reporting through the
		// map. The result is {conn → null} on success and {null → updated failed-reply list} when
		// the connection fails. It is null when the reply cannot be used or the direct fallback to
		// the master also fails. The caller's encryption flags are saved here because the balancer
		// request is sent with both off and the flags are restored before the real connection.
		boolean send_crypt_flag = send_encrypt;
		boolean recv_crypt_flag = recv_decrypt;

		Map<NdsConnection, String> map = new HashMap<NdsConnection, String>();

		NdsConnection conn = null;
		String need_ip;

		try
		{
			send_encrypt = false; // 第一次发送 关闭 加解密
			recv_decrypt = false; // 第一次接受 关闭 加解密

			need_ip = null;
			// group comes from the URL query and is sent with the balancer request. A non-numeric
			// value throws NumberFormatException, which the SQLException handlers below do not
			// catch.
			String group_str = props.getProperty("group", "0");
			int group = Integer.valueOf(group_str);

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ndsTrace.logConnectInfo(df.format(new Date()) + " getServerCost");
			System.out.println(df.format(new Date()) + " getServerCost for need_ip");

			// The first call in a walk has no failed list and uses getServerCost. Later calls pass
			// the accumulated list to getServerCost_ip instead.
			if (error_ip == null)
			{
				need_ip = getServerCost(host, port, send_encrypt, recv_decrypt, server_cert_path,
																jdbc_p12_path, group, props);// balancer
			}
			else
			{ // 继续连接其他ip
				need_ip = getServerCost_ip(host, port, send_encrypt, recv_decrypt,
																		server_cert_path, jdbc_p12_path, error_ip, group,
																		props);// balancer
			}

			System.out.println("need_ip->" + need_ip);

			try
			{

				// A null reply means getServerCost or getServerCost_ip refused the answer
				// (oversized, non-zero sqlcode or bad length). Returning null here leaves
				// connect's error_ip_list unchanged.
				if (need_ip == null || need_ip.length() <= 0)
				{
					System.out.println("get ip fail! master: " + host + " , ip response null!");
					return null;
				}

				String group_split_ip = "_";
				String ipv4_split_ipv6 = "#";
				String ip_split_port = "-";
				String try_conn_ip_all = null;
				String try_conn_ip = null;
				String try_conn_port = null;
				String need_str = null;
				String need_str_all = need_ip.trim();

				if (need_str_all.contains(group_split_ip))
				{
					need_str = need_str_all.split(group_split_ip)[1];
				}
				else
				{
					need_str = need_str_all;
				}

				if (need_str.contains(ip_split_port))
				{
					try_conn_ip_all = need_str.split(ip_split_port)[0]; // ipv4 or ipv6#ipv4
					try_conn_port = need_str.split(ip_split_port)[1]; // port
				}
				else
				{
					System.out.println("get ip fail! master: " + host + " , ip response invalid!");
					return null;
				}

				if (host.contains(":")) // ipv6
				{
					if (try_conn_ip_all.contains(ipv4_split_ipv6)) // ipv6#ipv4
					{
						try_conn_ip = try_conn_ip_all.split(ipv4_split_ipv6)[1];
					}
					else
					{
						if (try_conn_ip_all.contains(":")) // ipv6 host group is ipv6
						{
							try_conn_ip = try_conn_ip_all;
						}
						else
						{
							System.out.println("get ip fail! master: " + host
																	+ " , error_info: ipv6 in, but work_group is ipv4!");
							return null;
						}
					}
				}
				else
				// ipv4
				{
					if (try_conn_ip_all.contains(ipv4_split_ipv6)) // ipv4#ipv4
					{
						try_conn_ip = try_conn_ip_all.split(ipv4_split_ipv6)[0];
					}
					else
					{
						if (try_conn_ip_all.contains(":")) // ipv4 host group is ipv6
						{
							System.out.println("get ip fail! master: " + host
																	+ " , error_info: ipv4 in, but work_group is ipv6!");
							return null;
						}
						else
						{
							try_conn_ip = try_conn_ip_all;
						}
					}
				}

				// 0.0.0.0-0 redirects back to the master host and port
				if (try_conn_ip.equals("0.0.0.0") && try_conn_port.equals("0"))
				{
					try_conn_ip = host; // ip base redirect
					try_conn_port = port; // port base redirect
					System.out.println("ip redirect to " + try_conn_ip + ", port redirect to "
															+ try_conn_port);
				}
				send_encrypt = send_crypt_flag;
				recv_decrypt = recv_crypt_flag;
				conn = new NdsConnection(url, try_conn_ip.trim(), try_conn_port.trim(), user,
																passwd, database, appname, props,
																send_encrypt, recv_decrypt, server_cert_path,
																jdbc_p12_path, ndsTrace, logLevel,
																errorlogInfo, time_set);
				// HashMap accepts a null key or value, which is how one map carries either a
				// connection or a failed list.
				map.put(conn, null);
				return map;
			}
			catch (SQLException ioex)
			{
				System.out.println("connect need_ip(" + need_ip.trim() + ") fail! master: " + host
														+ " -->error info: " + ioex.getMessage());

				String error_tmp = null;
				if (error_ip == null)
				{
					error_tmp = need_ip;
				}
				else
				{
					if (error_ip.length() < 10 * 1024)
					{ // keep collecting failed ips up to a size limit
						error_tmp = error_ip.trim() + ";" + need_ip.trim();
					}
					else
					// error ip list full
					{
						error_tmp = error_ip.trim();
					}
				}

				map.put(null, error_tmp);
				return map;

			}
		}
		catch (SQLException ioex)
		{
			// Reached when the balancer request itself threw. The master host and port are then
			// tried directly with the caller's encryption flags; if that also fails, the stack
			// trace is printed and null is returned.
			System.out.println("get ip fail! master: " + host + ", retry");
			send_encrypt = send_crypt_flag;
			recv_decrypt = recv_crypt_flag;

			// retry to connect master
			try
			{
				conn = new NdsConnection(url, host.trim(), port.trim(), user, passwd, database,
																appname, props, send_encrypt, recv_decrypt,
																server_cert_path, jdbc_p12_path, ndsTrace,
																logLevel, errorlogInfo, time_set);
				map.put(conn, null);
				return map;
			}
			catch (SQLException e)
			{

				e.printStackTrace();
				return null;
			}
		}

	}

	/**
	 * obtain a Connection by URL.
	 * 
	 * @param url
	 *          -- URL String.
	 * @param info
	 *          -- other Properties.
	 * @return
	 * @see java.sql.Driver#connect(java.lang.String, java.util.Properties)
	 */
	public Connection connect(String url, Properties info) throws SQLException
	{
		// This is the entry point DriverManager calls. After the same option parsing and
		// validation as connect_42, it reads try_num, try_time and use_bala. It then either
		// retries random hosts directly (use_bala 0) or walks the host list asking each host's
		// balancer through conn_once. Exhausted attempts end in an SQLException naming the try
		// count or time limit.
		long start_time, end_time;
		start_time = System.currentTimeMillis();
		end_time = start_time;

		Properties props = null;
		NdsConnection conn = null;

		if ((props = parseURL(url, info)) == null)
		{
			return null;
		}

		String hostnum_str = props.getProperty("hostnum", "1");
		int hostnum = Integer.valueOf(hostnum_str);

		String appname = props.getProperty("appname", "test");
		String database = props.getProperty("dbName", "");
		String user = props.getProperty("user", "SYSDBA");
		String passwd = props.getProperty("password", "");
		String server_cert_path = props.getProperty("server_cert_path");
		String jdbc_p12_path = props.getProperty("jdbc_p12_path");
		boolean send_encrypt = Boolean.parseBoolean(props.getProperty("send_encrypt", "false"));
		boolean recv_decrypt = Boolean.parseBoolean(props.getProperty("recv_decrypt", "false"));

		String log_path = props.getProperty("log_path", "/home/ndsJdbcTrace");
		ndsTrace.set_log_path(log_path);

		String time_set_str = props.getProperty("time_set", "-1");
		int time_set = Integer.valueOf(time_set_str);

		if (server_cert_path != null)
		{
			server_cert_path = server_cert_path.replace(";", ":");
		}
		else
		{
			server_cert_path = "/conf/servercert.pem";
		}

		if (jdbc_p12_path != null)
		{
			jdbc_p12_path = jdbc_p12_path.replace(";", ":");
		}
		else
		{
			jdbc_p12_path = "/conf/client.p12";
		}

		// jdbc log
		String errorlogInfoStr = null;
		String[] errorlogInfo = null;
		int logLevel = -1;
		String errorLevelStr = props.getProperty("errorLevel");
		if (errorLevelStr == null)
		{
			if (!props.containsKey("errorLogInfo"))
			{
				logLevel = -1;
			}
			else
			{
				throw new SQLException("jdbc url error : has errorlogInfo but no errorLevel");
			}
		}
		else
		{
			if (errorLevelStr.equals("test"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 4;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
				}
			}
			else if (errorLevelStr.equals("full"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 0;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is full");
				}
			}
			else if (errorLevelStr.equals("noresultset"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 1;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noResultSet");
				}
			}
			else if (errorLevelStr.equals("nojdbc"))
			{
				if (!props.containsKey("errorLogInfo"))
				{
					logLevel = 2;
				}
				else
				{
					throw new SQLException("jdbc url error : has errorlogInfo but errorLevel is noJDBC");
				}
			}
			else if (errorLevelStr.equals("online"))
			{
				errorlogInfoStr = props.getProperty("errorLogInfo");
				if (!(errorlogInfoStr == null))
				{
					if (errorlogInfoStr.endsWith(","))
					{
						throw new SQLException("jdbc url error : errorlogInfo is invalid");
					}
					else if (errorlogInfoStr.startsWith(","))
					{
						throw new SQLException("jdbc url error : errorlogInfo is invalid");
					}
					else
					{
						if (!(errorlogInfoStr.indexOf(",,") == -1))
						{
							throw new SQLException("jdbc url error : errorlogInfo is invalid");
						}
						else
						{
							int index = 0;
							StringTokenizer token = new StringTokenizer(errorlogInfoStr, ",");

							errorlogInfo = new String[token.countTokens()];
							while (token.hasMoreElements())
							{
								String v = token.nextToken().trim();
								if (v.equals(""))
								{
									throw new SQLException("jdbc url error : errorlogInfo is invalid");
								}
								errorlogInfo[index++] = v;
							}

						}
						logLevel = 3;
					}
				}
				else
				{
					throw new SQLException("jdbc url error : no errorlogInfo but logLevel = onLine");

				}

			}
			else
			{
				throw new SQLException("jdbc url error : logLevel is invalid");
			}

		}
		if (recv_decrypt || send_encrypt)
		{
			if (server_cert_path == null || jdbc_p12_path == null)
			{
				throw new SQLException("invalid url");
			}
		}

		String host, port;

		// Non-positive try_num or try_time fall back to 6. try_time is in seconds and is compared
		// below against elapsed milliseconds.
		String try_num_s = props.getProperty("try_num", "6"); // 连接失败 最大尝试次数
		int try_num = Integer.valueOf(try_num_s);
		if (try_num <= 0)
		{
			try_num = 6;
		}

		String try_time_s = props.getProperty("try_time", "6"); // 连接失败 最大尝试轮转时间
		int try_time = Integer.valueOf(try_time_s);
		if (try_time <= 0)
		{
			try_time = 6;
		}

		String use_bala_s = props.getProperty("use_bala", "0");
		int use_bala = Integer.valueOf(use_bala_s);
		// Any value other than 0 or 1 selects the balancer path, so use_bala=5 or -1 behaves like
		// 1.
		if (use_bala > 1 || use_bala < 0)
		{
			use_bala = 1;
		}

		int min_host_index = 1;
		host = "";
		port = "";

		String need_ip = null;
		String need_ip2 = null;

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ndsTrace.logConnectInfo(df.format(new Date()) + " call nds_driver to create new connection!");

		// The clamped round-robin index is computed first, but with more than one host it is
		// replaced by a random choice. Math.random() * 3 lies in [0,3), so the cast plus one gives
		// 1, 2 or 3.
		if ( (use_bala == 0))
		{// use host accumulate balance
			min_host_index = conn_host_index > hostnum ? 1 : conn_host_index; // the index may come from a URL with more hosts
			if (hostnum > 1)
			{ // 随机
				min_host_index = 1 + ((int) (Math.random() * hostnum));
			}

			host = props.getProperty("host" + min_host_index, "localhost");
			port = props.getProperty("port" + min_host_index, String.valueOf(18600));

			// Each pass tries the current host, then the same host on port+1, then (with several
			// hosts) one random other host, and the first success ends the loop. Only success on
			// the first of these advances conn_host_index. host and port keep the last host tried,
			// so the next pass starts from it.
			for (int jj = 1; jj <= try_num; jj++)
			{ // try_num 尝试连接

				try
				{ // connect this host
					conn = new NdsConnection(url, host, port, user, passwd, database, appname,
																	props, send_encrypt, recv_decrypt, server_cert_path,
																	jdbc_p12_path, ndsTrace, logLevel, errorlogInfo,
																	time_set);

					// accumulate connection
					conn_host_index++;
					if (conn_host_index != hostnum)
					{
						conn_host_index = conn_host_index % hostnum;
					}
					if (conn_host_index == 0)
					{
						conn_host_index = 1;
					}
				}
				catch (SQLException ioex)
				{
					System.out.println(ioex.getMessage());
					try
					{
						conn = null;
						// port+1 is derived numerically, so port "18600" is retried as "18601". A
						// non-numeric port makes parseInt throw NumberFormatException, which is
						// not an SQLException and leaves connect.
						int new_port = Integer.parseInt(port);
						new_port = new_port + 1;
						conn = new NdsConnection(url, host, String.valueOf(new_port), user, passwd,
																		database, appname, props, send_encrypt,
																		recv_decrypt, server_cert_path, jdbc_p12_path,
																		ndsTrace, logLevel, errorlogInfo, time_set);

						if (conn != null)
						{
							break;
						}
					}
					catch (SQLException ioex2)
					{
						System.out.println(ioex2.getMessage());
					}

					// switch from this host to another random host
					if (hostnum == 1)
					{
						// With a single host the pass ends here, and the next pass retries the
						// same host and its port+1.
						continue;
					}
					else if (hostnum > 1)
					{
						// Picks a random host other than min_host_index. A collision moves one
						// index up, or down when already at hostnum, so with hostnum 3 and
						// min_host_index 3 a roll of 3 becomes 2. min_host_index itself stays
						// fixed across passes.
						int tmp_id = 1 + ((int) (Math.random() * hostnum));
						if (tmp_id == min_host_index)
						{
							if (tmp_id < hostnum)
							{
								tmp_id++;
							}
							else
							{
								tmp_id--;
							}
						}

						host = props.getProperty("host" + tmp_id, "localhost");
						port = props.getProperty("port" + tmp_id, String.valueOf(18600));

						try
						{
							conn = new NdsConnection(url, host, port, user, passwd, database, appname,
																			props, send_encrypt, recv_decrypt, server_cert_path,
																			jdbc_p12_path, ndsTrace, logLevel, errorlogInfo,
																			time_set);
						}
						catch (SQLException ioex3)
						{
							System.out.println(ioex3.getMessage());
						}
					}
				}

				if (conn != null)
				{
					break;
				}
			}

			// After try_num passes without success the attempt count is reported. No elapsed-time
			// limit applies on this path.
			if (conn == null)
			{
				throw new SQLException("connect fail----try count out limit: " + try_num + " trys!");
			}

			end_time = System.currentTimeMillis();
			System.out.println("establish conn spend " + (end_time - start_time)
													+ "ms.-->>server_work_pid:" + conn.serverPid + "\n");

			return conn;

		}
		else
		{
			// error_ip_list carries failed balancer replies from one conn_once call to the next,
			// so each later balancer request includes them. It is kept across all hosts in this
			// walk.
			String error_ip_list = null;
			// j counts attempts across all hosts against try_num, while single_try_num below
			// counts attempts on the current host.
			int j = 1;
			for (int i = 1; i <= hostnum; i++)
			{ // hostnum 重复轮转
				host = props.getProperty("host" + i, "localhost");
				port = props.getProperty("port" + i, String.valueOf(18600));

				// The URL is logged with the password value masked up to the next '&', and the
				// separate password line is masked as well.
				ndsTrace.logConnectInfo(df.format(new Date()) + " url=" + url.replaceAll("password=[^&]*", "password=******"));
				ndsTrace.logConnectInfo(df.format(new Date()) + " host=" + host);
				ndsTrace.logConnectInfo(df.format(new Date()) + " port=" + port);
				ndsTrace.logConnectInfo(df.format(new Date()) + " user=" + user);
				ndsTrace.logConnectInfo(df.format(new Date()) + " passwd=******");
				ndsTrace.logConnectInfo(df.format(new Date()) + " database=" + database);
				ndsTrace.logConnectInfo(df.format(new Date()) + " appname=" + appname);
				ndsTrace.logConnectInfo(df.format(new Date()) + " send_encrypt=" + send_encrypt);
				ndsTrace.logConnectInfo(df.format(new Date()) + " recv_decrypt=" + recv_decrypt);

				// The break below leaves the inner loop without its j++, so this increment
				// accounts for that last attempt. With try_num 6 and hostnum 3, host1 runs j=1..3
				// and breaks at 3. host2 then starts at 4 and runs 4..6, and host3 starts at 7 and
				// makes no attempt.
				if (j > 1)
				{
					j = j + 1; // 第二次轮转 第一个ip 一直跳过
				}

				int single_try_num = 0;
				for (; j <= try_num; j++)
				{ // try_num 尝试连接
					single_try_num++;
					Map<NdsConnection, String> map = conn_once(url, host, port, user, passwd,
																											database, appname, props,
																											send_encrypt, recv_decrypt,
																											server_cert_path, jdbc_p12_path,
																											ndsTrace, logLevel, errorlogInfo,
																											time_set, error_ip_list);

					// A null map leaves both conn and error_ip_list as they were. Otherwise the
					// single entry supplies either a connection or an updated failed list.
					if (map != null)
					{
						for (Map.Entry<NdsConnection, String> entry : map.entrySet())
						{
							conn = entry.getKey();
							error_ip_list = entry.getValue();
						}
					}

					end_time = System.currentTimeMillis();

					// The text after "NdsConnection" in the connection's toString is stored in
					// connStr and printed. If toString lacks that marker, "null" is printed and
					// connStr is left as it was.
					if (conn != null)
					{
						String conn_str = null;
						if (conn.toString().split("NdsConnection").length >= 2)
						{
							conn_str = conn.toString().split("NdsConnection")[1];
							conn.connStr = conn.toString().split("NdsConnection")[1];
						}

						if (conn_str == null)
						{
							conn_str = "null";
						}

						System.out.println("establish conn spend " + (end_time - start_time) + "ms."
																+ "-->>server_work_pid:" + conn.serverPid
																+ ", driver_conn_string:" + conn_str + "\n");
						return conn;
					}

					// The time limit is checked only after a failed attempt. With try_time 6, the
					// call fails at the first failure after 6000 ms, even if attempts remain.
					if ( (end_time - start_time) > (try_time * 1000))
					{ // try_time sec connect try time out

						throw new SQLException("connect fail----try time out! limit: " + try_time + "s");
					}

					// The cap of three attempts per host applies only when more than three
					// attempts are allowed in total, more than one host is listed, and this is not
					// the last host. The last host may use all remaining attempts.
					if ( (hostnum > 1) && (try_num > 3) && (single_try_num == 3)
							&& (i != hostnum))
					{ // at most three tries on this host, then move on to the next one
						break;
					}

				}

			}

			// When the attempts run out without a connection, this exception ends the call.
			if (conn == null)
			{
				throw new SQLException("connect fail----try count out limit: " + try_num + " trys!");
			}

			// accumulate connection, nextip connect fail
			min_host_index = conn_host_index;
			host = props.getProperty("host" + min_host_index, "localhost");
			port = props.getProperty("port" + min_host_index, String.valueOf(18600));
			try
			{
				need_ip = null;
				need_ip = getServerCost(host, port, send_encrypt, recv_decrypt, server_cert_path,
																jdbc_p12_path, 0, props);// balancer

				try
				{

					conn = new NdsConnection(url, need_ip, port, user, passwd, database, appname,
																	props, send_encrypt, recv_decrypt, server_cert_path,
																	jdbc_p12_path, ndsTrace, logLevel, errorlogInfo,
																	time_set);
				}
				catch (SQLException ioex)
				{ // can not connect master, get ip rg ip1 and connect ip1

					need_ip2 = null;
					try
					{
						need_ip2 = getServerCost_ip(host, port, send_encrypt, recv_decrypt,
																				server_cert_path, jdbc_p12_path, need_ip, 0,
																				props);
					}
					catch (SQLException ioex_n2)
					{
						// the connection attempt below reports the failure
					}

					conn = new NdsConnection(url, need_ip2, port, user, passwd, database, appname,
																	props, send_encrypt, recv_decrypt, server_cert_path,
																	jdbc_p12_path, ndsTrace, logLevel, errorlogInfo,
																	time_set);

				}

				// accumulate connection
				conn_host_index++;
				if (conn_host_index != hostnum)
				{
					conn_host_index = conn_host_index % hostnum;
				}
				if (conn_host_index == 0)
				{
					conn_host_index = 1;
				}

			}
			catch (SQLException ioex)
			{ // host fail -- find new server to connection
				System.out.println(ioex.getMessage());
				if (hostnum == 1)
				{
					throw new SQLException(
																	"get server ip which has minist connection num from keepalive gate fail!");
				}

				for (int i = 1; i <= hostnum; i++)
				{
					if (i == conn_host_index)
					{
						continue;
					}
					host = props.getProperty("host" + i, "localhost");
					port = props.getProperty("port" + i, String.valueOf(18600));
					need_ip = null;

					need_ip = getServerCost(host, port, send_encrypt, recv_decrypt,
																	server_cert_path, jdbc_p12_path, 0, props);// balancer

					try
					{
						conn = new NdsConnection(url, need_ip, port, user, passwd, database,
																		appname, props, send_encrypt, recv_decrypt,
																		server_cert_path, jdbc_p12_path, ndsTrace,
																		logLevel, errorlogInfo, time_set);

						end_time = System.currentTimeMillis();
						System.out.println("establish conn spend " + (end_time - start_time)
																+ "ms.-->>server_work_pid:" + conn.serverPid + "\n");
						return conn;
					}
					catch (SQLException ioex2)
					{ // can not connect master, get ip rg ip1 and connect ip1

						need_ip2 = null;
						try
						{
							need_ip2 = getServerCost_ip(host, port, send_encrypt, recv_decrypt,
																					server_cert_path, jdbc_p12_path, need_ip, 0,
																					props);
						}
						catch (SQLException ioex_n2)
						{
							throw new SQLException(
																			"get server ip which has minist connection num from keepalive gate fail!");

						}

						if (need_ip2 == null)
						{
							throw new SQLException(
																			"get server ip which has minist connection num from keepalive gate fail!");
						}
						try
						{
							conn = new NdsConnection(url, need_ip2, port, user, passwd, database,
																			appname, props, send_encrypt, recv_decrypt,
																			server_cert_path, jdbc_p12_path, ndsTrace,
																			logLevel, errorlogInfo, time_set);

							end_time = System.currentTimeMillis();
							System.out.println("establish conn spend " + (end_time - start_time)
																	+ "ms.-->>server_work_pid:" + conn.serverPid + "\n");

							return conn;
						}
						catch (SQLException ioex3)
						{
							// try the next host
						}

					}
				}
				host = props.getProperty("host" + min_host_index, "localhost");
				port = props.getProperty("port" + min_host_index, String.valueOf(18600));
				conn = new NdsConnection(url, host, port, user, passwd, database, appname,
																props, send_encrypt, recv_decrypt, server_cert_path,
																jdbc_p12_path, ndsTrace, logLevel, errorlogInfo,
																time_set);

				conn_host_index = min_host_index + 1;

				if (conn_host_index != hostnum)
				{
					conn_host_index = conn_host_index % hostnum;
				}
				if (conn_host_index == 0)
				{
					conn_host_index = 1;
				}

			}

			end_time = System.currentTimeMillis();
			System.out.println("establish conn spend " + (end_time - start_time)
													+ "ms.-->>server_work_pid:" + conn.serverPid + "\n");

			return conn;
		}

	}

	private int getServerCost_old(String host, String port, boolean send_encrypt,
																boolean recv_decrypt, String server_cert_path,
																String jdbc_p12_path)
	{

		// Asks host:port for a numeric cost with command 8 and an empty body. It returns that
		// cost, or -1 for any failure, which connect_42 and connect_bak read as "skip this host".
		// Each path closes the NdsDbAccess before returning.
		NdsMsg msg = new NdsMsg();
		int cost = 0;
		int offset = NdsMsg.HEAD_LEN;
		// This is a 9 MiB receive buffer (9437184 bytes); a reply whose header announces more is
		// refused before the body is read.
		byte[] buf = new byte[9 * 1024 * 1024];

		NdsDbAccess dbaccess = null;
		try
		{
			dbaccess = new NdsDbAccess(host, port, send_encrypt, recv_decrypt,
																							server_cert_path, jdbc_p12_path,
																							ndsTrace, -1);
			msg.setCmd(8);
			msg.setLength(offset);
			dbaccess.packet.sendMessage(8, msg.getBuffer(), 0, msg
					.getLength());
			int len = dbaccess.packet.readPacketHeader();
			if (len > buf.length)
			{ // response larger than any balancer answer
				dbaccess.close();
				return -1;
			}
			int bodylen = dbaccess.packet.readMessage(buf, 0, buf.length);
			// Only a body of exactly 44 bytes with sqlcode 0 is accepted. The cost is the int at
			// NdsMsg.REPLY_HEAD_LEN, decoded by Convertion.getInt.
			if (bodylen != 44)
			{ // unexpected balancer response
				dbaccess.close();
				return -1;
			}
			int sqlcode = Convertion.getInt(buf, 26);// sqlcode at offset 26
			if (sqlcode != 0)
			{
				dbaccess.close();
				return -1;
			}
			offset = NdsMsg.REPLY_HEAD_LEN;
			cost = Convertion.getInt(buf, offset); // balance resq
			dbaccess.close();
			return cost;
		}
		catch (Exception ex)
		{
			if (dbaccess != null)
			{
				dbaccess.close();
			}
			return -1;
		}

	}

	/**
	 * Decodes four bytes at offset as a little-endian int, with buffer[offset] as the lowest byte.
	 * Bytes 01 02 00 00 give 1 | 2<<8 = 513. Bytes FF FF FF FF give -1 after the cast, which the
	 * info_len < 0 checks reject. The array must reach offset+3, or ArrayIndexOutOfBoundsException
	 * is thrown.
	 */
	public final int getInt(byte buffer[], int offset)
	{
		int size = 4;
		int p = offset + size;
		--p;
		long n = 255L & buffer[p];
		--p;
		long b = 255L & buffer[p];
		n = b | n << 8;
		--p;
		b = 255L & buffer[p];
		n = b | n << 8;
		--p;
		b = 255L & buffer[p];
		n = b | n << 8;
		n = 0xffffffffL & n;
		return (int) n;
	}

	/**
	 * Sends command 9 with an empty body and group_id, and returns the reply's length-prefixed
	 * string, which conn_once parses. A non-zero sqlcode, an oversized header or an out-of-range
	 * length returns null. Any exception, including a failed connection, is logged and rethrown as
	 * SQLException, which conn_once answers by connecting to host directly.
	 */
	private String getServerCost(String host, String port, boolean send_encrypt,
															boolean recv_decrypt, String server_cert_path,
															String jdbc_p12_path, int group_id,
															Properties props) throws SQLException
	{
		// asks the balancer on host:port for the address of a server to connect to
		NdsMsg msg = new NdsMsg();
		int offset = NdsMsg.HEAD_LEN;
		byte[] buf = new byte[9 * 1024 * 1024];

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ndsTrace.logConnectInfo(df.format(new Date())
														+ " getServerCost->NdsDbAccess->host=" + host + " port="
														+ port);
		System.out.println(df.format(new Date()) + " getServerCost->NdsDbAccess->host=" + host
												+ " port=" + port);

		// ssl
		String sec_level_str = props.getProperty("sec_level", "0");
		// sec_level defaults to 0 here and is forced to 2 whenever the URL asks for either
		// encryption direction. The URL values are read from props, so this holds even though
		// conn_once passes both flags as false for this request.
		int sec_level = Integer.valueOf(sec_level_str);

		boolean url_send_encrypt = Boolean.parseBoolean(props.getProperty("send_encrypt",
																																			"false"));
		boolean url_recv_decrypt = Boolean.parseBoolean(props.getProperty("recv_decrypt",
																																			"false"));

		if (url_send_encrypt || url_recv_decrypt)
		{
			sec_level = 2;
		}
		// so_timeout is in milliseconds; zero or negative values become 10000.
		String so_timeout_str = props.getProperty("so_timeout", "10000");
		int so_timeout = Integer.valueOf(so_timeout_str);
		if (so_timeout <= 0)
		{
			so_timeout = 10000; // ms
		}

		NdsDbAccess dbaccess = null;
		try
		{
			dbaccess = new NdsDbAccess(host, port, send_encrypt, recv_decrypt,
																							server_cert_path, jdbc_p12_path,
																							ndsTrace, -1, so_timeout, sec_level);
			msg.setCmd(9);
			msg.setLength(offset);
			dbaccess.packet.sendMessage_for_balance(9, msg.getBuffer(),
																							0, msg.getLength(), group_id);

			int len = dbaccess.packet.readPacketHeader();
			if (len > buf.length)
			{ // response larger than any balancer answer
				dbaccess.close();
				return null;
			}
			int bodylen = dbaccess.packet.readMessage(buf, 0, buf.length);
			int sqlcode = Convertion.getInt(buf, 26);// sqlcode at offset 26
			if (sqlcode != 0)
			{
				ndsTrace.logConnectInfo(df.format(new Date()) + " sqlcode!=0=,getServerCost fail!");
				System.out.println(df.format(new Date()) + " sqlcode!=0=,getServerCost fail!");
				dbaccess.close();
				return null;
			}
			offset = NdsMsg.REPLY_HEAD_LEN;
			// The reply body holds a 4-byte little-endian length at REPLY_HEAD_LEN followed by the
			// text. The check keeps the length within the bytes actually read, so info_len equal
			// to bodylen - offset is the largest accepted.
			int info_len = getInt(buf, offset);
			offset += 4;
			if (info_len < 0 || info_len > bodylen - offset)
			{
				dbaccess.close();
				return null;
			}
			String str = Convertion.getString(buf, offset, info_len);// balance resq
			dbaccess.close();

			return str;

		}
		catch (Exception ex)
		{
			if (dbaccess != null)
			{
				dbaccess.close();
			}
			ndsTrace.logConnectInfo(df.format(new Date())
															+ " get server ip which has minist connection num from keepalive gate fail!");
			System.out.println(df.format(new Date())
													+ " get server ip which has minist connection num from keepalive gate fail!");

			throw new SQLException(
															"get server ip which has minist connection num from keepalive gate fail!");

		}

	}

	private String getServerCost_app(String host, String port,
																	boolean send_encrypt, boolean recv_decrypt,
																	String server_cert_path, String jdbc_p12_path)
	{

		// Sends a VersionMsg carrying "App_oper" under command 8 and returns the reply's
		// length-prefixed string, or null on any failure. Unlike getServerCost it never throws,
		// and it uses the NdsDbAccess constructor without timeout or security level.
		int offset;
		byte[] buf = new byte[9 * 1024 * 1024];

		NdsDbAccess dbaccess = null;
		try
		{
			dbaccess = new NdsDbAccess(host, port, send_encrypt, recv_decrypt,
																							server_cert_path, jdbc_p12_path,
																							ndsTrace, -1);

			VersionMsg vm = new VersionMsg();
			byte[] tmp;
			vm.setVersion("App_oper");
			tmp = vm.getBuf();
			dbaccess.packet.sendMessage(8, tmp, 0, tmp.length);

			int len = dbaccess.packet.readPacketHeader();
			if (len > buf.length)
			{ // response larger than any balancer answer
				dbaccess.close();
				return null;
			}
			int bodylen = dbaccess.packet.readMessage(buf, 0, buf.length);
			int sqlcode = Convertion.getInt(buf, 26);// sqlcode at offset 26
			if (sqlcode != 0)
			{
				dbaccess.close();
				return null;
			}
			offset = NdsMsg.REPLY_HEAD_LEN;
			int info_len = getInt(buf, offset);
			offset += 4;
			if (info_len < 0 || info_len > bodylen - offset)
			{
				dbaccess.close();
				return null;
			}
			String str = Convertion.getString(buf, offset, info_len);// balance resq
			dbaccess.close();
			return str;
		}
		catch (Exception ex)
		{
			if (dbaccess != null)
			{
				dbaccess.close();
			}
			return null;
		}
	}

	private String getServerCost_ip(String host, String port,
																	boolean send_encrypt, boolean recv_decrypt,
																	String server_cert_path,
																	String jdbc_p12_path, String ip,
																	int group, Properties props) throws SQLException
	{

		// Works like getServerCost, but the request body is a VersionMsg holding ip, and sec_level
		// defaults to 1 rather than 0. Callers pass a list of previously failed replies, a single
		// address, or null. Refused replies return null, while exceptions become an SQLException
		// with a fixed message.
		int offset;
		byte[] buf = new byte[9 * 1024 * 1024];

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		ndsTrace.logConnectInfo(df.format(new Date())
														+ " getServerCost_ip->NdsDbAccess->host=" + host
														+ " port=" + port);
		System.out.println(df.format(new Date()) + " NdsDbAccess->host=" + host + " port="
												+ port);

		// ssl
		String sec_level_str = props.getProperty("sec_level", "1");
		int sec_level = Integer.valueOf(sec_level_str);

		boolean url_send_encrypt = Boolean.parseBoolean(props.getProperty("send_encrypt",
																																			"false"));
		boolean url_recv_decrypt = Boolean.parseBoolean(props.getProperty("recv_decrypt",
																																			"false"));

		if (url_send_encrypt || url_recv_decrypt)
		{
			sec_level = 2;
		}
		String so_timeout_str = props.getProperty("so_timeout", "10000");
		int so_timeout = Integer.valueOf(so_timeout_str);
		if (so_timeout <= 0)
		{
			so_timeout = 10000; // ms
		}

		NdsDbAccess dbaccess = null;
		try
		{
			dbaccess = new NdsDbAccess(host, port, send_encrypt, recv_decrypt,
																							server_cert_path, jdbc_p12_path,
																							ndsTrace, -1, so_timeout, sec_level);

			VersionMsg vm = new VersionMsg();
			byte[] tmp;

			// send the already failed ips so the balancer skips them
			vm.setVersion(ip);
			tmp = vm.getBuf();

			dbaccess.packet.sendMessage_for_balance(9, tmp, 0,
																							tmp.length, group);

			int len = dbaccess.packet.readPacketHeader();
			if (len > buf.length)
			{ // response larger than any balancer answer
				dbaccess.close();
				return null;
			}
			int bodylen = dbaccess.packet.readMessage(buf, 0, buf.length);
			int sqlcode = Convertion.getInt(buf, 26);// sqlcode at offset 26
			if (sqlcode != 0)
			{
				dbaccess.close();
				return null;
			}
			offset = NdsMsg.REPLY_HEAD_LEN;
			int info_len = getInt(buf, offset);
			offset += 4;
			if (info_len < 0 || info_len > bodylen - offset)
			{
				dbaccess.close();
				return null;
			}
			String str = Convertion.getString(buf, offset, info_len);// balance resq
			dbaccess.close();
			return str;
		}
		catch (Exception ex)
		{
			if (dbaccess != null)
			{
				dbaccess.close();
			}
			throw new SQLException(
															"get server ip which has minist connection num from keepalive gate fail!");

		}

	}

	/**
	 * The method is to test if the url is correct. filtrate driver's URL
	 * 
	 * @param url
	 *          -- URL String.
	 * @return
	 * @see java.sql.Driver#acceptsURL(java.lang.String)
	 */
	public boolean acceptsURL(String url) throws SQLException
	{
		// Accepts exactly the URLs parseURL can turn into properties, so a query parameter without
		// a value also makes it return false.
		if (parseURL(url, null) != null)
		{
			return true;
		}

		return false;
	}

	/**
	 * The method is to obtain property information.
	 * 
	 * @param url
	 *          -- URL String.
	 * @param info
	 *          -- other properties.
	 * @return
	 * @see java.sql.Driver#getPropertyInfo(java.lang.String, java.util.Properties)
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
																							throws SQLException
	{
		// parseURL chains info as defaults, so user and password supplied there are reported too.
		// Only the first host and port are described, and an unparsable URL yields an empty array.
		info = parseURL(url, info);
		if (info == null)
		{
			return new DriverPropertyInfo[0];
		}

		DriverPropertyInfo hostProp = new DriverPropertyInfo(
																													"HOST", info.getProperty("host1"));
		hostProp.required = true;
		DriverPropertyInfo portProp = new DriverPropertyInfo("PORT", info.getProperty("port1",
																																									String.valueOf(18600)));
		portProp.required = false;
		DriverPropertyInfo dbProp = new DriverPropertyInfo("DBNAME",
																												info.getProperty("dbName"));
		dbProp.required = false;
		DriverPropertyInfo userProp = new DriverPropertyInfo(
																													"user", info.getProperty("user"));
		userProp.required = true;
		DriverPropertyInfo passwordProp = new DriverPropertyInfo(
																															"password", info.getProperty("password"));
		passwordProp.required = true;
		DriverPropertyInfo dpi[] =
		{ hostProp, portProp, dbProp, userProp, passwordProp };

		return dpi;
	}

	/**
	 * @return
	 * @see java.sql.Driver#getMajorVersion()
	 */
	public int getMajorVersion()
	{
		return 3;
	}

	/**
	 * @return
	 * @see java.sql.Driver#getMinorVersion()
	 */
	public int getMinorVersion()
	{
		return 0;
	}

	/**
	 * @return
	 * @see java.sql.Driver#jdbcCompliant()
	 */
	public boolean jdbcCompliant()
	{
		return true;
	}

	/**
	 * parser URL.
	 * 
	 * @param url
	 *          -- URL String.
	 * @param defaults
	 *          -- resource.
	 * @return
	 */
	public Properties parseURL(String url, Properties defaults)
	{
		// Defaults chain to the caller's properties: getProperty falls back to info for keys the
		// URL does not set, and URL values win where both exist.
		Properties urlProps = new Properties(defaults);
		int hostnum = 1;
		if (url == null)
		{
			return null;
		}

		String[] url_parts = url.split("\\[");
		url_parts[0] = url_parts[0].replaceAll(":", ";");
		url = url_parts[0];
		if (1 < url_parts.length)
		{
			int i = 0;
			for (i = 0; i < (url_parts.length - 1); i++)
			{
				String[] ipv6_parts = url_parts[i + 1].split("]");
				if (ipv6_parts.length < 2 || ipv6_parts[1] == null)
				{
					return null;
				}
				ipv6_parts[1] = ipv6_parts[1].replaceAll(":", ";");

				url = url + ipv6_parts[0] + ipv6_parts[1];
			}
		}

		/**
		 * first parse the URL query parameters. eg:
		 * jdbc:nds://192.168.1.16;25002/SYSDBA?appname = "nds_test"
		 */
		int index = url.indexOf("?");
		// The query string is cut off before tokenizing. Each '&'-separated pair must have a
		// non-empty value after '=', or the whole URL is rejected. Only appname, user, password
		// and keys ending in _path keep their case, so errorLevel=Full becomes full.
		if (index != -1)
		{
			String query = url.substring(index + 1, url.length());
			url = url.substring(0, index);
			StringTokenizer queryParams = new StringTokenizer(query, "&");
			while (queryParams.hasMoreTokens())
			{
				StringTokenizer vp = new StringTokenizer(queryParams.nextToken(), "=");
				String param = vp.nextToken().trim();
				if (!vp.hasMoreTokens())
				{
					return null;
				}
				String value = vp.nextToken().trim();
				if (value.equals(""))
				{
					return null;
				}

				if (param.equals("appname") || param.equals("user") || param.equals("password")
						|| param.endsWith("_path"))
				{
					urlProps.put(param, value);
				}
				else
				{
					urlProps.put(param, value.toLowerCase());
				}
			}
		}

		// Delimiters come back as tokens, so the expected start is jdbc ; nds ; / /. For
		// "jdbc;nds;//h1;18600,h2/db", the rest gives host1=h1, port1=18600, host2=h2 with no
		// port2, then hostnum=2 and dbName=db.
		StringTokenizer st = new StringTokenizer(url, ";/,", true);
		if (st.hasMoreTokens())
		{
			String protocol = st.nextToken();
			if (protocol != null)
			{
				if (!protocol.equalsIgnoreCase("jdbc"))
				{
					return null;
				}
			}
			else
			{
				return null;
			}

			if (st.hasMoreTokens())
			{
				String colon = st.nextToken();
				if (colon != null)
				{
					if (!colon.equals(";"))
					{
						return null;
					}
				}
				else
				{
					return null;
				}

				if (st.hasMoreTokens())
				{
					String subProto = st.nextToken();
					if (subProto != null)
					{
						if (!subProto.equalsIgnoreCase("nds"))
						{
							return null;
						}
					}
					else
					{
						return null;
					}

					if (st.hasMoreTokens())
					{
						String colon1 = st.nextToken();
						if (colon1 != null)
						{
							if (!colon1.equals(";"))
							{
								return null;
							}
						}
						else
						{
							return null;
						}

						if (st.hasMoreTokens())
						{
							// Two '/' tokens are required; a missing second one leaves slash2
							// empty and rejects the URL.
							String slash = st.nextToken();
							String slash2 = "";
							if (st.hasMoreTokens())
							{
								slash2 = st.nextToken();
							}

							if (slash != null && slash2 != null)
							{
								if (!slash.equals("/") || !slash2.equals("/"))
								{
									return null;
								}
							}
							else
							{
								return null;
							}

							// Each pass reads one host[;port] entry and its terminator. ',' starts
							// the next host number, '/' ends the list, and any other token
							// followed by more text rejects the URL. A URL that ends without '/'
							// leaves hostnum and dbName unset, so connect uses hostnum 1.
							while (st.hasMoreTokens())
							{
								String token = st.nextToken();
								if (token == null)
								{
									return null;
								}
								// String format of nds://ip:port/
								if (!token.equals(";") && !token.equals("/"))
								{
									urlProps.put("host" + hostnum, token.trim());
									if (st.hasMoreTokens())
									{
										token = st.nextToken();
									}
									else
									{ // url just a string ip
										urlProps.put("port" + hostnum, String.valueOf(18600));
										break;
									}
								}
								if (token.equals(";"))
								{
									if (st.hasMoreTokens())
									{
										token = st.nextToken();
										urlProps.put("port" + hostnum, token.trim());
										if (st.hasMoreTokens())
										{
											token = st.nextToken();
										}
									}
								}
								if (token.equals(","))
								{
									hostnum++;
								}
								else if (token.equals("/"))
								{
									// hostnum is recorded only here, as the number of ','
									// separators seen plus one.
									urlProps.put("hostnum", String.valueOf(hostnum));
									if (st.hasMoreTokens())
									{
										token = st.nextToken();
										// Anything after the database name, such as another '/',
										// rejects the URL.
										urlProps.put("dbName", token.trim());
										if (st.hasMoreTokens())
										{
											return null;
										}
									}
									else
									{
										// A trailing '/' with nothing after it gives an empty
										// database name.
										urlProps.put("dbName", "");
									}
									break;
								}
								else
								{
									if (st.hasMoreTokens())
									{
										return null;
									}
								}
							}
						}
						else
						{
							return null;
						}
					}
					else
					{
						return null;
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}

		return urlProps;
	}

	/**
	 * @return
	 * @see java.sql.Driver#getParentLogger()
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		return null;
	}
	public void say(String s)
	{
	}

	/**
	 * constructor method
	 * 
	 * @param sth
	 *          not used.
	 */
	public NdsDriver(String sth)
	{
		// getSpecificationVersion reads the package's manifest attributes and yields null when the
		// jar does not declare one.
		Package p = this.getClass().getPackage();
		System.out.println("proxy Version : " + p.getSpecificationVersion());
	}

	/**
	 * Running the class directly only prints that version through the one-argument constructor and
	 * opens no connection, though loading the class still registers the driver.
	 */
	public static void main(String args[])
	{
		(new NdsDriver("1")).say("Hello World!");
	}

}
