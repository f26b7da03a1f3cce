/*
 * Wraps a driver PreparedStatement so that the calls that run, batch or close it are reported to
 * an AsyncBatchDB before being passed on. Every method delegates to ps with the same arguments and
 * returns its result unchanged. Only addBatch, clearBatch, close and the execute, executeBatch,
 * executeQuery and executeUpdate families add a trace call in front. Tracing happens before
 * delegation, so a call that then throws is still traced. The trace names the statement by its
 * hash and by either the driver's own text or the SQL given at construction.
 */
package zenvizo.util;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A PreparedStatement that traces its executions (addBatch, executeBatch, execute..., close)
 * through the batch manager and hands every call to the real statement. When the driver's
 * statement shows its request (knownsRequest), the trace gives it, else the SQL text.
 */
@ClassVersion(date="15/12/2026", reason="new")
class TracedPreparedStatement implements PreparedStatement {
	/**
	 * Receives each trace line. If it is null, every traced method fails with a
	 * NullPointerException before reaching ps, while the untraced ones still work.
	 */
	AsyncBatchDB batchManager;
	/**
	 * The SQL the statement was prepared with, shown in traces when knownsRequest is false.
	 */
	String sql;
	/**
	 * The real statement, where every call ends. Its hashCode, printed in hex, tells apart the
	 * traces of different statements that share the same SQL.
	 */
	PreparedStatement ps;
	/**
	 * When true, the trace prints ps.toString() in place of sql.
	 */
	boolean knownsRequest;

	/**
	 * Stores the four values as given, with no checks and no copies.
	 */
	TracedPreparedStatement(AsyncBatchDB batchManager, String sql, PreparedStatement ps, boolean knownsRequest) {
		this.batchManager = batchManager;
		this.sql = sql;
		this.ps = ps;
		this.knownsRequest = knownsRequest;
	}

	/**
	 * Builds the line as the class and method name, a space, the hex hash, "@", then the text. For
	 * example, method "execute", a ps.hashCode() of 305419896 and knownsRequest false give
	 * "TracedPreparedStatement.execute 12345678@" followed by sql.
	 */
	private void trace(String method) {
		batchManager.trace("TracedPreparedStatement." + method + " " + Integer.toHexString(ps.hashCode()) + "@" + (knownsRequest ? ps.toString() : sql));
	}

	/**
	 * Delegates so that the wrapper prints as the driver statement, which is also what trace shows
	 * when knownsRequest is true.
	 */
	@Override
	public String toString() {
		return ps.toString();
	}

	/**
	 * One trace line for each queued parameter set, written before ps receives it.
	 */
	public void addBatch() throws SQLException { trace("addBatch"); ps.addBatch(); }
	/**
	 * The trace shows the prepared sql or ps.toString(), not the string a being queued.
	 */
	public void addBatch(String a) throws SQLException { trace("addBatch"); ps.addBatch(a); }
	/**
	 * cancel is not traced, and neither are the parameter setters, getters or warning calls.
	 */
	public void cancel() throws SQLException { ps.cancel(); }
	/**
	 * Traced so that a log shows the queued entries being discarded.
	 */
	public void clearBatch() throws SQLException { trace("clearBatch"); ps.clearBatch(); }
	public void clearParameters() throws SQLException { ps.clearParameters(); }
	public void clearWarnings() throws SQLException { ps.clearWarnings(); }
	/**
	 * Traced before closing, so the line is written even if close throws.
	 */
	public void close() throws SQLException { trace("close"); ps.close(); }
	public void closeOnCompletion() throws SQLException { ps.closeOnCompletion(); }
	/**
	 * Every execute overload is traced under the same name, so a trace line does not tell which
	 * overload ran.
	 */
	public boolean execute() throws SQLException { trace("execute"); return ps.execute(); }
	/**
	 * One line for each batch run, however many addBatch calls came before it.
	 */
	public int[] executeBatch() throws SQLException { trace("executeBatch"); return ps.executeBatch(); }
	public ResultSet executeQuery() throws SQLException { trace("executeQuery"); return ps.executeQuery(); }
	/**
	 * For overloads that take SQL text, the trace still shows the prepared sql or ps.toString(),
	 * not the string a that is actually run.
	 */
	public ResultSet executeQuery(String a) throws SQLException { trace("executeQuery"); return ps.executeQuery(a); }
	public boolean execute(String a) throws SQLException { trace("execute"); return ps.execute(a); }
	public boolean execute(String a, String[] b) throws SQLException { trace("execute"); return ps.execute(a, b); }
	public boolean execute(String a, int b) throws SQLException { trace("execute"); return ps.execute(a, b); }
	public boolean execute(String a, int[] b) throws SQLException { trace("execute"); return ps.execute(a, b); }
	public int executeUpdate() throws SQLException { trace("executeUpdate"); return ps.executeUpdate(); }
	public int executeUpdate(String a) throws SQLException { trace("executeUpdate"); return ps.executeUpdate(a); }
	public int executeUpdate(String a, String[] b) throws SQLException { trace("executeUpdate"); return ps.executeUpdate(a, b); }
	public int executeUpdate(String a, int b) throws SQLException { trace("executeUpdate"); return ps.executeUpdate(a, b); }
	public int executeUpdate(String a, int[] b) throws SQLException { trace("executeUpdate"); return ps.executeUpdate(a, b); }
	/**
	 * Returns the driver's connection as ps reports it, not any object that created this wrapper.
	 */
	public Connection getConnection() throws SQLException { return ps.getConnection(); }
	public int getFetchDirection() throws SQLException { return ps.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return ps.getFetchSize(); }
	public ResultSet getGeneratedKeys() throws SQLException { return ps.getGeneratedKeys(); }
	public int getMaxFieldSize() throws SQLException { return ps.getMaxFieldSize(); }
	public int getMaxRows() throws SQLException { return ps.getMaxRows(); }
	public ResultSetMetaData getMetaData() throws SQLException { return ps.getMetaData(); }
	public boolean getMoreResults() throws SQLException { return ps.getMoreResults(); }
	public boolean getMoreResults(int a) throws SQLException { return ps.getMoreResults(a); }
	public ParameterMetaData getParameterMetaData() throws SQLException { return ps.getParameterMetaData(); }
	public int getQueryTimeout() throws SQLException { return ps.getQueryTimeout(); }
	public ResultSet getResultSet() throws SQLException { return ps.getResultSet(); }
	public int getResultSetConcurrency() throws SQLException { return ps.getResultSetConcurrency(); }
	public int getResultSetHoldability() throws SQLException { return ps.getResultSetHoldability(); }
	public int getResultSetType() throws SQLException { return ps.getResultSetType(); }
	public int getUpdateCount() throws SQLException { return ps.getUpdateCount(); }
	public SQLWarning getWarnings() throws SQLException { return ps.getWarnings(); }
	public boolean isCloseOnCompletion() throws SQLException { return ps.isCloseOnCompletion(); }
	public boolean isClosed() throws SQLException { return ps.isClosed(); }
	public boolean isPoolable() throws SQLException { return ps.isPoolable(); }
	/**
	 * Wrapper checks go straight to ps, so they answer for the driver statement.
	 */
	public boolean isWrapperFor(Class<?> a) throws SQLException { return ps.isWrapperFor(a); }
	/**
	 * Parameter setters pass through untraced; indexes start at 1 as in JDBC, and an out-of-range
	 * index fails inside ps.
	 */
	public void setArray(int i, Array x) throws SQLException { ps.setArray(i, x); }
	public void setAsciiStream(int i, InputStream x) throws SQLException { ps.setAsciiStream(i, x); }
	public void setAsciiStream(int i, InputStream x, int y) throws SQLException { ps.setAsciiStream(i, x, y); }
	public void setAsciiStream(int i, InputStream x, long y) throws SQLException { ps.setAsciiStream(i, x, y); }
	public void setBigDecimal(int i, BigDecimal x) throws SQLException { ps.setBigDecimal(i, x); }
	public void setBinaryStream(int i, InputStream x) throws SQLException { ps.setBinaryStream(i, x); }
	public void setBinaryStream(int i, InputStream x, int y) throws SQLException { ps.setBinaryStream(i, x, y); }
	public void setBinaryStream(int i, InputStream x, long y) throws SQLException { ps.setBinaryStream(i, x, y); }
	public void setBlob(int i, Blob x) throws SQLException { ps.setBlob(i, x); }
	public void setBlob(int i, InputStream x) throws SQLException { ps.setBlob(i, x); }
	public void setBlob(int i, InputStream x, long y) throws SQLException { ps.setBlob(i, x, y); }
	public void setBoolean(int i, boolean x) throws SQLException { ps.setBoolean(i, x); }
	public void setByte(int i, byte x) throws SQLException { ps.setByte(i, x); }
	public void setBytes(int i, byte[] x) throws SQLException { ps.setBytes(i, x); }
	public void setCharacterStream(int i, Reader x) throws SQLException { ps.setCharacterStream(i, x); }
	public void setCharacterStream(int i, Reader x, int y) throws SQLException { ps.setCharacterStream(i, x, y); }
	public void setCharacterStream(int i, Reader x, long y) throws SQLException { ps.setCharacterStream(i, x, y); }
	public void setClob(int i, Clob x) throws SQLException { ps.setClob(i, x); }
	public void setClob(int i, Reader x) throws SQLException { ps.setClob(i, x); }
	public void setClob(int i, Reader x, long y) throws SQLException { ps.setClob(i, x, y); }
	public void setCursorName(String x) throws SQLException { ps.setCursorName(x); }
	public void setDate(int i, Date x) throws SQLException { ps.setDate(i, x); }
	public void setDate(int i, Date x, Calendar y) throws SQLException { ps.setDate(i, x, y); }
	public void setDouble(int i, double x) throws SQLException { ps.setDouble(i, x); }
	public void setEscapeProcessing(boolean x) throws SQLException { ps.setEscapeProcessing(x); }
	public void setFetchDirection(int x) throws SQLException { ps.setFetchDirection(x); }
	public void setFetchSize(int x) throws SQLException { ps.setFetchSize(x); }
	public void setFloat(int i, float x) throws SQLException { ps.setFloat(i, x); }
	public void setInt(int i, int x) throws SQLException { ps.setInt(i, x); }
	public void setLong(int i, long x) throws SQLException { ps.setLong(i, x); }
	public void setMaxFieldSize(int x) throws SQLException { ps.setMaxFieldSize(x); }
	public void setMaxRows(int x) throws SQLException { ps.setMaxRows(x); }
	public void setNCharacterStream(int i, Reader x) throws SQLException { ps.setNCharacterStream(i, x); }
	public void setNCharacterStream(int i, Reader x, long y) throws SQLException { ps.setNCharacterStream(i, x, y); }
	public void setNClob(int i, NClob x) throws SQLException { ps.setNClob(i, x); }
	public void setNClob(int i, Reader x) throws SQLException { ps.setNClob(i, x); }
	public void setNClob(int i, Reader x, long y) throws SQLException { ps.setNClob(i, x, y); }
	public void setNString(int i, String x) throws SQLException { ps.setNString(i, x); }
	public void setNull(int i, int x) throws SQLException { ps.setNull(i, x); }
	public void setNull(int i, int x, String y) throws SQLException { ps.setNull(i, x, y); }
	public void setObject(int i, Object x) throws SQLException { ps.setObject(i, x); }
	public void setObject(int i, Object x, int y) throws SQLException { ps.setObject(i, x, y); }
	public void setObject(int i, Object x, int y, int z) throws SQLException { ps.setObject(i, x, y, z); }
	public void setPoolable(boolean x) throws SQLException { ps.setPoolable(x); }
	public void setQueryTimeout(int x) throws SQLException { ps.setQueryTimeout(x); }
	public void setRef(int i, Ref x) throws SQLException { ps.setRef(i, x); }
	public void setRowId(int i, RowId x) throws SQLException { ps.setRowId(i, x); }
	public void setSQLXML(int i, SQLXML x) throws SQLException { ps.setSQLXML(i, x); }
	public void setShort(int i, short x) throws SQLException { ps.setShort(i, x); }
	public void setString(int i, String x) throws SQLException { ps.setString(i, x); }
	public void setTime(int i, Time x) throws SQLException { ps.setTime(i, x); }
	public void setTime(int i, Time x, Calendar y) throws SQLException { ps.setTime(i, x, y); }
	public void setTimestamp(int i, Timestamp x) throws SQLException { ps.setTimestamp(i, x); }
	public void setTimestamp(int i, Timestamp x, Calendar y) throws SQLException { ps.setTimestamp(i, x, y); }
	public void setURL(int i, URL x) throws SQLException { ps.setURL(i, x); }
	public void setUnicodeStream(int i, InputStream x, int y) throws SQLException { ps.setUnicodeStream(i, x, y); }
	/**
	 * Returns whatever ps.unwrap returns; calls made on an object obtained this way are not
	 * traced.
	 */
	public <T> T unwrap(Class<T> a) throws SQLException { return ps.unwrap(a); }
}
