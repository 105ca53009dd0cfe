/*
 * Implements DatabaseMetaData for one NdsConnection. Facts about the driver, its JDBC level and
 * the connection's settings are answered locally, and every other question goes to the server as a
 * metadata request. query builds a fresh scroll-insensitive, read-only statement for each call,
 * writes the method name and tagged arguments, and returns that statement's result set. text, flag
 * and number read column 1 of the first row of such a result as a string, boolean or int. Nothing
 * is cached, so each server-answered call is a new round trip.
 */
package sgcc.nds.jdbc.driver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.Enumeration;

import sgcc.nds.jdbc.dbaccess.NdsMsg;

/**
 * Answers about this driver itself, and asks the server the rest: the server answers through its
 * back end's DatabaseMetaData method of the same name, a ResultSet as an ordinary result and any
 * other value as one row of one column. Arguments go as a tag byte (0 null, 1 string, 2 int,
 * 3 boolean, 4 string array, 5 int array) and the value.
 */
public class NdsDatabaseMetaData implements DatabaseMetaData {
	/**
	 * The connection every question goes over. Its conn_url_code is the charset for every string
	 * sent.
	 */
	private NdsConnection connection;

	public NdsDatabaseMetaData(NdsConnection connection) {
		this.connection = connection;
	}

	/**
	 * Each call owns a new statement, reachable only through the returned result set. For example,
	 * getTables(null, "APP", "CITY", new String[] { "TABLE" }) writes the name "getTables" and the
	 * count 4. Then come tag 0 alone for the null catalog, tag 1 with "APP", tag 1 with "CITY",
	 * and tag 4 with count 1 and "TABLE".
	 */
	private ResultSet query(String method, Object... args) throws SQLException {
		NdsStatement stmt = new NdsStatement(connection, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, 0);
		// The method name is the only text this statement carries.
		stmt.sql = method;
		// JDBC's closeOnCompletion ties the statement's close to its result set. Closing the
		// returned result set is therefore what releases the statement.
		stmt.closeOnCompletion();
		// Passed as the charset name to every putString, for the method name and for each string
		// argument alike.
		String code = connection.conn_url_code;
		NdsMsg msg = stmt.newRequest(NdsMsgFiller.CMD_METADATA);
		msg.putString(method, code);
		msg.putInt(args.length);
		// A null argument matches no instanceof test and is written as tag 0 with no value. So
		// null strings, null arrays and nulls of any type arrive alike. Primitive int and boolean
		// parameters arrive here boxed as Integer and Boolean.
		for (Object arg : args) {
			if (arg instanceof String) {
				msg.putByte(1);
				msg.putString((String) arg, code);
			} else if (arg instanceof Integer) {
				msg.putByte(2);
				msg.putInt((Integer) arg);
			} else if (arg instanceof Boolean) {
				// A boolean goes as a four-byte int, 1 or 0, after tag 3, not as a single byte.
				msg.putByte(3);
				msg.putInt((Boolean) arg ? 1 : 0);
			} else if (arg instanceof String[]) {
				// Arrays carry their element count after the tag. A null element of a String[]
				// goes through putString as length -1.
				msg.putByte(4);
				msg.putInt(((String[]) arg).length);
				for (String s : (String[]) arg) {
					msg.putString(s, code);
				}
			} else if (arg instanceof int[]) {
				msg.putByte(5);
				msg.putInt(((int[]) arg).length);
				for (int i : (int[]) arg) {
					msg.putInt(i);
				}
			} else {
				// A non-null argument of any other type is also a bare tag 0, the same as null.
				msg.putByte(0);
			}
		}
		// The statement's open state is checked only once the whole message is built, just before
		// it is sent.
		stmt.checkOpen();
		// request sends msg and take handles its reply; afterwards stmt.resultSet is the result
		// that is logged and returned.
		stmt.take(stmt.request(msg));
		connection.log(this + "." + method + "()->" + stmt.resultSet);
		return stmt.resultSet;
	}

	/**
	 * Reads column 1 of the first row as a string, or null when the server answers with no rows.
	 * The finally close runs on both paths and, through closeOnCompletion, releases the statement
	 * as well.
	 */
	private String text(String method, Object... args) throws SQLException {
		ResultSet rs = query(method, args);
		try {
			return rs.next() ? rs.getString(1) : null;
		} finally {
			rs.close();
		}
	}

	private boolean flag(String method, Object... args) throws SQLException {
		// Boolean.parseBoolean gives true only for the text "true" in any letter case. null, an
		// empty answer or "1" all give false.
		return Boolean.parseBoolean(text(method, args));
	}

	private int number(String method, Object... args) throws SQLException {
		// Integer.parseInt throws NumberFormatException, not SQLException, when the answer is
		// null, empty or not a decimal int. "128" gives 128.
		return Integer.parseInt(text(method, args));
	}

	/**
	 * Takes the first NdsDriver that DriverManager has registered, or a new unregistered instance
	 * when there is none, so the version methods still answer.
	 */
	private static Driver driver() {
		for (Enumeration<Driver> e = DriverManager.getDrivers(); e.hasMoreElements();) {
			Driver d = e.nextElement();
			if (d instanceof NdsDriver) {
				return d;
			}
		}
		return new NdsDriver();
	}

	/*
	 * This driver and its connection.
	 */
	public String getURL() throws SQLException { return connection.getUrl(); }
	public String getUserName() throws SQLException { return connection.getUserName(); }
	public Connection getConnection() throws SQLException { return connection; }
	public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
	public String getDriverName() throws SQLException { return "NDS JDBC Driver"; }
	/**
	 * Joins the two numbers with a dot: a major of 3 and a minor of 1 give "3.1". Each part walks
	 * DriverManager's driver list again.
	 */
	public String getDriverVersion() throws SQLException { return getDriverMajorVersion() + "." + getDriverMinorVersion(); }
	public int getDriverMajorVersion() { return driver().getMajorVersion(); }
	public int getDriverMinorVersion() { return driver().getMinorVersion(); }
	/**
	 * JDBC 4.2 is reported as constants, not read from the driver.
	 */
	public int getJDBCMajorVersion() throws SQLException { return 4; }
	public int getJDBCMinorVersion() throws SQLException { return 2; }
	public boolean supportsTransactions() throws SQLException { return true; }
	public boolean supportsSavepoints() throws SQLException { return true; }
	public boolean supportsBatchUpdates() throws SQLException { return true; }
	public boolean supportsGetGeneratedKeys() throws SQLException { return true; }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
	public boolean supportsStoredProcedures() throws SQLException { return true; }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return true; }
	public boolean supportsNamedParameters() throws SQLException { return false; }
	public boolean supportsMultipleResultSets() throws SQLException { return false; }
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException { return false; }
	/**
	 * Both ask connection.checkResultSetType. The type-only question passes CONCUR_READ_ONLY as
	 * the concurrency.
	 */
	public boolean supportsResultSetType(int type) throws SQLException { return connection.checkResultSetType(type, ResultSet.CONCUR_READ_ONLY, 0); }
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return connection.checkResultSetType(type, concurrency, 0); }
	/**
	 * Only CLOSE_CURSORS_AT_COMMIT is accepted, matching the holdability reported on the next
	 * line.
	 */
	public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	/**
	 * The four standard isolation levels give true. TRANSACTION_NONE (0) and any other value give
	 * false.
	 */
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_READ_UNCOMMITTED || level == Connection.TRANSACTION_READ_COMMITTED || level == Connection.TRANSACTION_REPEATABLE_READ || level == Connection.TRANSACTION_SERIALIZABLE; }
	/**
	 * The visibility and detection answers are false for every result set type; the type argument
	 * is never read.
	 */
	public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean updatesAreDetected(int type) throws SQLException { return false; }
	public boolean deletesAreDetected(int type) throws SQLException { return false; }
	public boolean insertsAreDetected(int type) throws SQLException { return false; }
	public boolean locatorsUpdateCopy() throws SQLException { return true; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
	public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

	/*
	 * The server's back end.
	 */
	public String getDatabaseProductName() throws SQLException { return text("getDatabaseProductName"); }
	/**
	 * Each of these is a separate server round trip with no arguments, like the product name
	 * above. A text answer is null when the server returns no row.
	 */
	public String getDatabaseProductVersion() throws SQLException { return text("getDatabaseProductVersion"); }
	/**
	 * The int answers go through number, so a missing row throws NumberFormatException rather than
	 * giving a default.
	 */
	public int getDatabaseMajorVersion() throws SQLException { return number("getDatabaseMajorVersion"); }
	public int getDatabaseMinorVersion() throws SQLException { return number("getDatabaseMinorVersion"); }
	public int getDefaultTransactionIsolation() throws SQLException { return number("getDefaultTransactionIsolation"); }
	public int getSQLStateType() throws SQLException { return number("getSQLStateType"); }
	/**
	 * The boolean answers go through flag, so a missing row or any text other than "true" reads as
	 * false.
	 */
	public boolean allProceduresAreCallable() throws SQLException { return flag("allProceduresAreCallable"); }
	public boolean allTablesAreSelectable() throws SQLException { return flag("allTablesAreSelectable"); }
	public boolean nullsAreSortedHigh() throws SQLException { return flag("nullsAreSortedHigh"); }
	public boolean nullsAreSortedLow() throws SQLException { return flag("nullsAreSortedLow"); }
	public boolean nullsAreSortedAtStart() throws SQLException { return flag("nullsAreSortedAtStart"); }
	public boolean nullsAreSortedAtEnd() throws SQLException { return flag("nullsAreSortedAtEnd"); }
	public boolean usesLocalFiles() throws SQLException { return flag("usesLocalFiles"); }
	public boolean usesLocalFilePerTable() throws SQLException { return flag("usesLocalFilePerTable"); }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return flag("supportsMixedCaseIdentifiers"); }
	public boolean storesUpperCaseIdentifiers() throws SQLException { return flag("storesUpperCaseIdentifiers"); }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return flag("storesLowerCaseIdentifiers"); }
	public boolean storesMixedCaseIdentifiers() throws SQLException { return flag("storesMixedCaseIdentifiers"); }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return flag("supportsMixedCaseQuotedIdentifiers"); }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return flag("storesUpperCaseQuotedIdentifiers"); }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return flag("storesLowerCaseQuotedIdentifiers"); }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return flag("storesMixedCaseQuotedIdentifiers"); }
	public String getIdentifierQuoteString() throws SQLException { return text("getIdentifierQuoteString"); }
	public String getSQLKeywords() throws SQLException { return text("getSQLKeywords"); }
	public String getNumericFunctions() throws SQLException { return text("getNumericFunctions"); }
	public String getStringFunctions() throws SQLException { return text("getStringFunctions"); }
	public String getSystemFunctions() throws SQLException { return text("getSystemFunctions"); }
	public String getTimeDateFunctions() throws SQLException { return text("getTimeDateFunctions"); }
	public String getSearchStringEscape() throws SQLException { return text("getSearchStringEscape"); }
	public String getExtraNameCharacters() throws SQLException { return text("getExtraNameCharacters"); }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return flag("supportsAlterTableWithAddColumn"); }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return flag("supportsAlterTableWithDropColumn"); }
	public boolean supportsColumnAliasing() throws SQLException { return flag("supportsColumnAliasing"); }
	public boolean nullPlusNonNullIsNull() throws SQLException { return flag("nullPlusNonNullIsNull"); }
	public boolean supportsConvert() throws SQLException { return flag("supportsConvert"); }
	/**
	 * This form has arguments: fromType and toType box to Integer and go as two tag-2 ints. The
	 * no-argument supportsConvert sends a count of 0 under the same name.
	 */
	public boolean supportsConvert(int fromType, int toType) throws SQLException { return flag("supportsConvert", fromType, toType); }
	public boolean supportsTableCorrelationNames() throws SQLException { return flag("supportsTableCorrelationNames"); }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return flag("supportsDifferentTableCorrelationNames"); }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return flag("supportsExpressionsInOrderBy"); }
	public boolean supportsOrderByUnrelated() throws SQLException { return flag("supportsOrderByUnrelated"); }
	public boolean supportsGroupBy() throws SQLException { return flag("supportsGroupBy"); }
	public boolean supportsGroupByUnrelated() throws SQLException { return flag("supportsGroupByUnrelated"); }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return flag("supportsGroupByBeyondSelect"); }
	public boolean supportsLikeEscapeClause() throws SQLException { return flag("supportsLikeEscapeClause"); }
	public boolean supportsMultipleTransactions() throws SQLException { return flag("supportsMultipleTransactions"); }
	public boolean supportsNonNullableColumns() throws SQLException { return flag("supportsNonNullableColumns"); }
	public boolean supportsMinimumSQLGrammar() throws SQLException { return flag("supportsMinimumSQLGrammar"); }
	public boolean supportsCoreSQLGrammar() throws SQLException { return flag("supportsCoreSQLGrammar"); }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return flag("supportsExtendedSQLGrammar"); }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return flag("supportsANSI92EntryLevelSQL"); }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return flag("supportsANSI92IntermediateSQL"); }
	public boolean supportsANSI92FullSQL() throws SQLException { return flag("supportsANSI92FullSQL"); }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return flag("supportsIntegrityEnhancementFacility"); }
	public boolean supportsOuterJoins() throws SQLException { return flag("supportsOuterJoins"); }
	public boolean supportsFullOuterJoins() throws SQLException { return flag("supportsFullOuterJoins"); }
	public boolean supportsLimitedOuterJoins() throws SQLException { return flag("supportsLimitedOuterJoins"); }
	public String getSchemaTerm() throws SQLException { return text("getSchemaTerm"); }
	public String getProcedureTerm() throws SQLException { return text("getProcedureTerm"); }
	public String getCatalogTerm() throws SQLException { return text("getCatalogTerm"); }
	public boolean isCatalogAtStart() throws SQLException { return flag("isCatalogAtStart"); }
	public String getCatalogSeparator() throws SQLException { return text("getCatalogSeparator"); }
	public boolean supportsSchemasInDataManipulation() throws SQLException { return flag("supportsSchemasInDataManipulation"); }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return flag("supportsSchemasInProcedureCalls"); }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return flag("supportsSchemasInTableDefinitions"); }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return flag("supportsSchemasInIndexDefinitions"); }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return flag("supportsSchemasInPrivilegeDefinitions"); }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return flag("supportsCatalogsInDataManipulation"); }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return flag("supportsCatalogsInProcedureCalls"); }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return flag("supportsCatalogsInTableDefinitions"); }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return flag("supportsCatalogsInIndexDefinitions"); }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return flag("supportsCatalogsInPrivilegeDefinitions"); }
	public boolean supportsPositionedDelete() throws SQLException { return flag("supportsPositionedDelete"); }
	public boolean supportsPositionedUpdate() throws SQLException { return flag("supportsPositionedUpdate"); }
	public boolean supportsSelectForUpdate() throws SQLException { return flag("supportsSelectForUpdate"); }
	public boolean supportsSubqueriesInComparisons() throws SQLException { return flag("supportsSubqueriesInComparisons"); }
	public boolean supportsSubqueriesInExists() throws SQLException { return flag("supportsSubqueriesInExists"); }
	public boolean supportsSubqueriesInIns() throws SQLException { return flag("supportsSubqueriesInIns"); }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return flag("supportsSubqueriesInQuantifieds"); }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return flag("supportsCorrelatedSubqueries"); }
	public boolean supportsUnion() throws SQLException { return flag("supportsUnion"); }
	public boolean supportsUnionAll() throws SQLException { return flag("supportsUnionAll"); }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return flag("supportsOpenCursorsAcrossCommit"); }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return flag("supportsOpenCursorsAcrossRollback"); }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return flag("supportsOpenStatementsAcrossCommit"); }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return flag("supportsOpenStatementsAcrossRollback"); }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return flag("supportsDataDefinitionAndDataManipulationTransactions"); }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return flag("supportsDataManipulationTransactionsOnly"); }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return flag("dataDefinitionCausesTransactionCommit"); }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return flag("dataDefinitionIgnoredInTransactions"); }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return flag("doesMaxRowSizeIncludeBlobs"); }
	/**
	 * Every limit is its own request and is parsed as an int like the version numbers.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException { return number("getMaxBinaryLiteralLength"); }
	public int getMaxCharLiteralLength() throws SQLException { return number("getMaxCharLiteralLength"); }
	public int getMaxColumnNameLength() throws SQLException { return number("getMaxColumnNameLength"); }
	public int getMaxColumnsInGroupBy() throws SQLException { return number("getMaxColumnsInGroupBy"); }
	public int getMaxColumnsInIndex() throws SQLException { return number("getMaxColumnsInIndex"); }
	public int getMaxColumnsInOrderBy() throws SQLException { return number("getMaxColumnsInOrderBy"); }
	public int getMaxColumnsInSelect() throws SQLException { return number("getMaxColumnsInSelect"); }
	public int getMaxColumnsInTable() throws SQLException { return number("getMaxColumnsInTable"); }
	public int getMaxConnections() throws SQLException { return number("getMaxConnections"); }
	public int getMaxCursorNameLength() throws SQLException { return number("getMaxCursorNameLength"); }
	public int getMaxIndexLength() throws SQLException { return number("getMaxIndexLength"); }
	public int getMaxSchemaNameLength() throws SQLException { return number("getMaxSchemaNameLength"); }
	public int getMaxProcedureNameLength() throws SQLException { return number("getMaxProcedureNameLength"); }
	public int getMaxCatalogNameLength() throws SQLException { return number("getMaxCatalogNameLength"); }
	public int getMaxRowSize() throws SQLException { return number("getMaxRowSize"); }
	public int getMaxStatementLength() throws SQLException { return number("getMaxStatementLength"); }
	public int getMaxStatements() throws SQLException { return number("getMaxStatements"); }
	public int getMaxTableNameLength() throws SQLException { return number("getMaxTableNameLength"); }
	public int getMaxTablesInSelect() throws SQLException { return number("getMaxTablesInSelect"); }
	public int getMaxUserNameLength() throws SQLException { return number("getMaxUserNameLength"); }

	/**
	 * The ResultSet methods return the metadata statement's result set directly. It is
	 * scroll-insensitive and read-only, and closing it closes the statement.
	 */
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { return query("getProcedures", catalog, schemaPattern, procedureNamePattern); }
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { return query("getProcedureColumns", catalog, schemaPattern, procedureNamePattern, columnNamePattern); }
	/**
	 * types goes as tag 4 with its count and elements, or as a bare tag 0 when it is null.
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException { return query("getTables", catalog, schemaPattern, tableNamePattern, types); }
	/**
	 * The two getSchemas forms differ in the request only by the argument count, 0 or 2, after the
	 * same method name.
	 */
	public ResultSet getSchemas() throws SQLException { return query("getSchemas"); }
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { return query("getSchemas", catalog, schemaPattern); }
	public ResultSet getCatalogs() throws SQLException { return query("getCatalogs"); }
	public ResultSet getTableTypes() throws SQLException { return query("getTableTypes"); }
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { return query("getColumns", catalog, schemaPattern, tableNamePattern, columnNamePattern); }
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { return query("getColumnPrivileges", catalog, schema, table, columnNamePattern); }
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return query("getTablePrivileges", catalog, schemaPattern, tableNamePattern); }
	/**
	 * After the three strings, scope goes as tag 2 and nullable as tag 3.
	 */
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { return query("getBestRowIdentifier", catalog, schema, table, scope, nullable); }
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { return query("getVersionColumns", catalog, schema, table); }
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { return query("getPrimaryKeys", catalog, schema, table); }
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { return query("getImportedKeys", catalog, schema, table); }
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { return query("getExportedKeys", catalog, schema, table); }
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { return query("getCrossReference", parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable); }
	public ResultSet getTypeInfo() throws SQLException { return query("getTypeInfo"); }
	/**
	 * unique and approximate go as two tag-3 ints of 1 or 0.
	 */
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { return query("getIndexInfo", catalog, schema, table, unique, approximate); }
	/**
	 * types is an int array here, sent as tag 5 with its count and ints, or as tag 0 when null.
	 */
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { return query("getUDTs", catalog, schemaPattern, typeNamePattern, types); }
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { return query("getSuperTypes", catalog, schemaPattern, typeNamePattern); }
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { return query("getSuperTables", catalog, schemaPattern, tableNamePattern); }
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { return query("getAttributes", catalog, schemaPattern, typeNamePattern, attributeNamePattern); }
	public ResultSet getClientInfoProperties() throws SQLException { return query("getClientInfoProperties"); }
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { return query("getFunctions", catalog, schemaPattern, functionNamePattern); }
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { return query("getFunctionColumns", catalog, schemaPattern, functionNamePattern, columnNamePattern); }
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { return query("getPseudoColumns", catalog, schemaPattern, tableNamePattern, columnNamePattern); }

	/**
	 * Only this object itself is unwrapped. Any interface it implements, such as DatabaseMetaData,
	 * returns this, and any other class throws.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface);
	}

	/**
	 * Agrees with unwrap: true exactly when unwrap would return rather than throw.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
