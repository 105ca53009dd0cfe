package sgcc.nds.jdbc.driver;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Keeps up to size closed statements whose server side is still open; a push beyond that closes
 * the oldest for real.
 */
public class NdsStatementStack {
	private final int size;
	private final ArrayList<NdsStatement> stack = new ArrayList<NdsStatement>();

	public NdsStatementStack(int size) {
		this.size = size;
	}

	public void push(NdsStatement stmt) throws SQLException {
		stack.add(stmt);
		while (stack.size() > size) {
			stack.remove(0).innerClose();
		}
	}
}
