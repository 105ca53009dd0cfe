package sgcc.nds.jdbc.driver;

/**
 * The large object API of one connection, made once by NdsConnection.getLargeObjectAPI.
 */
public class LargeObjectManager {
	final NdsConnection connection;

	public LargeObjectManager(NdsConnection connection) {
		// The manager keeps only the connection it was made for.
		this.connection = connection;
	}
}
