import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Uses the driver against an NDS server, by default the stand-in started with
 * "mvn -q test-compile exec:java@stub": creates a table, inserts two rows, prints them and drops
 * the table.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		// The first argument, when given, replaces this default URL.
		String url = args.length > 0 ? args[0] : "jdbc:nds://127.0.0.1:18600/example?log_path=target/ndslog";
		// Loading the class lets the driver register with DriverManager before getConnection looks
		// for it.
		Class.forName("sgcc.nds.jdbc.driver.NdsDriver");
		try (Connection conn = DriverManager.getConnection(url, "SYSDBA", "secret")) {
			Statement stmt = conn.createStatement();
			// If an earlier run stopped before the drop, the table still exists and this create
			// fails.
			stmt.executeUpdate("create table city(id int primary key, name varchar(40))");
			PreparedStatement insert = conn.prepareStatement("insert into city values(?, ?)");
			String[] names = { "Beijing", "Shanghai" };
			for (int i = 0; i < names.length; i++) {
				// Ids 1 and 2 follow the array order, which the query's order by id then
				// reproduces.
				insert.setInt(1, i + 1);
				insert.setString(2, names[i]);
				insert.executeUpdate();
			}
			ResultSet rs = stmt.executeQuery("select id, name from city order by id");
			while (rs.next()) {
				System.out.println(rs.getInt("id") + " " + rs.getString("name"));
			}
			// Dropping the table lets the example run again.
			stmt.executeUpdate("drop table city");
		}
	}
}
