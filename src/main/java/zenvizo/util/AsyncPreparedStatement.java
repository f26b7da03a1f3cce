/*
 * Records JDBC parameter settings instead of applying them, and later replays them onto a real
 * PreparedStatement taken from an AsyncStatementPool. Each supported setter stores a
 * RequestParameter keyed by parameter index. addBatch copies the collected set into a fresh
 * instance, hands that copy to the pool, and empties the map for the next row. The package-private
 * addToBatch applies a recorded set, in index order, to the real statement and adds one row to
 * that statement's batch. Execution, result reading, streams, LOBs and calendar variants throw
 * SQLFeatureNotSupportedException, while some settings, warnings and metadata calls go to the real
 * statement.
 */
package zenvizo.util;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * This class gives the appearance of a normal PreparedStatement, but the request is batched and multiplexed.
 * Parameter sets are collected and handed to the AsyncStatementPool on addBatch();
 * synchronous execution and reading of results are not supported.
 */
public class AsyncPreparedStatement implements PreparedStatement {

  // Map from setXXX() method name to method
  static Map<String,Method> setMethods = new HashMap<>();
  static {
  // Each entry maps a setter name to PreparedStatement's two-argument method taking an int index
  // and the given type, found by getMethod. If a lookup fails, the entry's value is null. setNull
  // and setObject are deliberately not keys: addToBatch treats a null value whose method name is
  // not a key as a typed null, and it handles setObject in its own branch.
  setMethods.put("setBigDecimal",getMethod("setBigDecimal",  BigDecimal.class));
  setMethods.put("setBoolean",   getMethod("setBoolean",     boolean.class));
  setMethods.put("setByte",      getMethod("setByte",        byte.class));
  setMethods.put("setBytes",     getMethod("setBytes",       byte[].class));
  setMethods.put("setDate",      getMethod("setDate",        Date.class));
  setMethods.put("setDouble",    getMethod("setDouble",      double.class));
  setMethods.put("setFloat",     getMethod("setFloat",       float.class));
  setMethods.put("setInt",       getMethod("setInt",         int.class));
  setMethods.put("setLong",      getMethod("setLong",        long.class));
  setMethods.put("setShort",     getMethod("setShort",       short.class));
  setMethods.put("setString",    getMethod("setString",      String.class));
  // The fully qualified java.sql.Time and Timestamp are the same classes as the imported names;
  // both forms resolve identically.
  setMethods.put("setTime",      getMethod("setTime",        java.sql.Time.class));
  setMethods.put("setTimestamp", getMethod("setTimestamp",   java.sql.Timestamp.class));
  }


  SQLException  batchConsumed;
  /**
   * The pool that supplies the real statement and receives each finished parameter set from
   * addBatch.
   */
  AsyncStatementPool asyncStatementPool;
  /**
   * The target that addToBatch writes to and that the delegating Statement methods read from or
   * change.
   */
  PreparedStatement preparedStatement; // real db statement
  /**
   * Sorted by parameter index, so addToBatch replays values in ascending index order. Each index
   * has one entry, so setting the same index twice keeps only the later value, as on a normal
   * statement.
   */
  ConcurrentSkipListMap<Integer,RequestParameter> batch = new ConcurrentSkipListMap<Integer,RequestParameter>(); // one set of parameters


  /**
   * Wraps the real JDBC PreparedStatement of the given pool.
   */
  public AsyncPreparedStatement(AsyncStatementPool sp){
    asyncStatementPool = sp;
    // Every instance asks the pool for its statement, including the copies that addBatch creates,
    // so a copy writes to whatever statement the pool returns at that moment.
    preparedStatement = sp.getPreparedStatement(); // real JDBC PreparedStatement
  }


  /*
  ===========================================================================
  ==========================  methods my implementation needs to override
  ===========================================================================
  */

  /**
   * Fail -- this is an asynchronous implementation!
   */
  public ResultSet executeQuery() throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  /**
   * Fail -- this is an asynchronous implementation!
   */
  public int executeUpdate() throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  public void setNull(int parameterIndex, int sqlType) throws SQLException{
    // Keeps sqlType and stores a null value. Because "setNull" is not a key of setMethods,
    // addToBatch replays it as preparedStatement.setNull(index, sqlType); for example, setNull(3,
    // Types.VARCHAR) becomes setNull(3, Types.VARCHAR) on the real statement.
    RequestParameter rp = new RequestParameter("setNull", parameterIndex, null, sqlType);
    batch.put(parameterIndex, rp);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    // -1 marks that no SQL type was given. addToBatch then picks the real setter by the recorded
    // name, here setBoolean, and the boolean is boxed and unboxed again by reflection.
    RequestParameter rp = new RequestParameter("setBoolean", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    RequestParameter rp = new RequestParameter("setByte", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    RequestParameter rp = new RequestParameter("setShort", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    RequestParameter rp = new RequestParameter("setInt", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    RequestParameter rp = new RequestParameter("setLong", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    RequestParameter rp = new RequestParameter("setFloat", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    RequestParameter rp = new RequestParameter("setDouble", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    RequestParameter rp = new RequestParameter("setBigDecimal", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    // A null String is stored as is. Since "setString" is a key of setMethods, addToBatch passes
    // the null to the real setString rather than to setNull.
    RequestParameter rp = new RequestParameter("setString", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setBytes(int parameterIndex, byte x[]) throws SQLException {
    // Only the array reference is stored, so changing the array's contents before addToBatch runs
    // changes the value that gets sent.
    RequestParameter rp = new RequestParameter("setBytes", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setDate(int parameterIndex, java.sql.Date x)
    throws SQLException {
    RequestParameter rp = new RequestParameter("setDate", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setTime(int parameterIndex, java.sql.Time x)
    throws SQLException {
    RequestParameter rp = new RequestParameter("setTime", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  public void setTimestamp(int parameterIndex, java.sql.Timestamp x)
    throws SQLException {
    RequestParameter rp = new RequestParameter("setTimestamp", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  /**
   * Fail -- does not support streams
   */
  public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length)
    throws SQLException {
    throw new SQLFeatureNotSupportedException("Stream not supported!");
  }

  /**
   * @deprecated
   * Fail -- does not support streams
   */
  public void setUnicodeStream(int parameterIndex, java.io.InputStream x,
      int length)  throws SQLException{
    throw new SQLFeatureNotSupportedException("Stream not supported!");
  }

  /**
   * Fail -- does not support streams
   */
  public void setBinaryStream(int parameterIndex, java.io.InputStream x,
      int length) throws SQLException {
    throw new SQLFeatureNotSupportedException("Stream not supported!");
  }

  /**
   * ignored
   */
  public void clearParameters() throws SQLException {
  }

  /**
   * Fail -- does not support scale
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
    throws SQLException {
    throw new SQLFeatureNotSupportedException("Scale not supported!");
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType)
    throws SQLException {
    // Unlike the other setters, this one keeps the caller's targetSqlType. addToBatch uses it
    // either for setObject(index, value, type) or, when the value is null, for setNull(index,
    // type).
    RequestParameter rp = new RequestParameter("setObject", parameterIndex, x, targetSqlType);
    batch.put(parameterIndex, rp);
  }

  public void setObject(int parameterIndex, Object x) throws SQLException {
    // An untyped null would reach addToBatch's setNull branch with type -1, so it is refused here.
    // Callers must use setNull or the typed setObject for nulls.
    if (x==null) throw new NullPointerException();
    // With sqlType -1, addToBatch calls the two-argument setObject and lets the real driver infer
    // the type from the value's class.
    RequestParameter rp = new RequestParameter("setObject", parameterIndex, x, -1);
    batch.put(parameterIndex, rp);
  }

  /**
   * Fail -- this is an asynchronous implementation!
   */
  public boolean execute() throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  //--------------------------JDBC 2.0-----------------------------

  public void addBatch() throws SQLException {
    // The pool receives a copy of this parameter set, so the map can be emptied for the next set.
    AsyncPreparedStatement row = new AsyncPreparedStatement(asyncStatementPool);
    // The copy gets the same RequestParameter objects under the same indexes. Clearing this map
    // afterwards does not touch the copy, so the next row can start empty while the pool still
    // holds the previous one.
    row.batch.putAll(batch);
    // Any parameter left unset in this row is simply absent from the copy. addToBatch sets only
    // the indexes it finds and does not carry values over from the previous row.
    asyncStatementPool.addBatch(row);
    batch.clear();
  }

  public void setCharacterStream(int parameterIndex,
      java.io.Reader reader,
      int length) throws SQLException{
    throw new SQLFeatureNotSupportedException("Reader not supported!");
  }

  public void setRef (int parameterIndex, Ref x) throws SQLException {
    throw new SQLFeatureNotSupportedException("Ref not supported!");
  }

  public void setBlob (int parameterIndex, Blob x) throws SQLException {
    throw new SQLFeatureNotSupportedException("Blob not supported!");
  }

  public void setClob (int parameterIndex, Clob x) throws SQLException {
    throw new SQLFeatureNotSupportedException("Clob not supported!");
  }

  public void setArray (int parameterIndex, Array x) throws SQLException {
    throw new SQLFeatureNotSupportedException("Array not supported!");
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  /**
   * Fail -- does not support calendars.
   */
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    throw new SQLFeatureNotSupportedException("Only default timezone is supported!");
  }

  /**
   * Fail -- does not support calendars.
   */
  public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException {
    throw new SQLFeatureNotSupportedException("Only default timezone is supported!");
  }

  /**
   * Fail -- does not support calendars.
   */
  public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws SQLException {
    throw new SQLFeatureNotSupportedException("Only default timezone is supported!");
  }

  public void setNull (int parameterIndex, int sqlType, String typeName) throws SQLException {
    throw new SQLFeatureNotSupportedException("User defined types not supported!");
  }

  //------------------------------ JDBC 3.0 -----------------------------------------

  public void setURL (int parameterIndex, URL x) throws SQLException {
    throw new SQLFeatureNotSupportedException("URL not supported!");
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    // Parameter metadata comes from the real statement, because this wrapper knows only the values
    // that were recorded, not the declared parameters.
    return preparedStatement.getParameterMetaData();
  }

  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    throw new SQLFeatureNotSupportedException("RowId not supported!");
  }

  public void setNString (int parameterIndex, String value) throws SQLException {
  }

  public void setNCharacterStream (int parameterIndex, Reader value, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("Reader not supported!");
  }

  public void setNClob (int parameterIndex, NClob value) throws SQLException {
    throw new SQLFeatureNotSupportedException("NClob not supported!");
  }

  public void setClob  (int parameterIndex, Reader reader, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("Reader not supported!");
  }

  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("Stream not supported!");
  }

  public void setNClob (int parameterIndex, Reader reader, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("Reader not supported!");
  }

  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
    throw new SQLFeatureNotSupportedException("SQLXML not supported!");
  }

  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("Stream not supported!");
  }

  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("Stream not supported!");
  }

  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("Stream not supported!");
  }

  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    throw new SQLFeatureNotSupportedException("Stream not supported!");
  }

  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    throw new SQLFeatureNotSupportedException("Stream not supported!");
  }

  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    throw new SQLFeatureNotSupportedException("Reader not supported!");
  }

  public void setNCharacterStream (int parameterIndex, Reader value) throws SQLException {
    throw new SQLFeatureNotSupportedException("Reader not supported!");
  }

  public void setClob  (int parameterIndex, Reader reader) throws SQLException {
    throw new SQLFeatureNotSupportedException("Reader not supported!");
  }

  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    throw new SQLFeatureNotSupportedException("Stream not supported!");
  }

  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    throw new SQLFeatureNotSupportedException("Reader not supported!");
  }

  public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
    throw new SQLFeatureNotSupportedException("setObject not implemented");
  }

  public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
    throw new SQLFeatureNotSupportedException("setObject not implemented");
  }

  /*
  ===========================================================================
  ====================  methods of Statement
  ======================== Basically, nothing to do with synchronous results! =========
  ===========================================================================
  */

  /**
   * Fail -- this is an asynchronous implementation!
   */
  public ResultSet executeQuery(String sql) throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  /**
   * Fail -- this is an asynchronous implementation!
   */
  public int executeUpdate(String sql) throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  public void close() throws SQLException {
    // Closes the real statement obtained from the pool, not just this wrapper.
    preparedStatement.close();
  }

  /**
   * Return the max field size for the real JDBC PreparedStatement
   */
  public int getMaxFieldSize() throws SQLException {
    // Field size and row limits, escape processing and warnings below act directly on the real
    // statement, so they apply to every row later written to it.
    return preparedStatement.getMaxFieldSize();
  }

  public void setMaxFieldSize(int max) throws SQLException {
    preparedStatement.setMaxFieldSize(max);
  }

  /**
   * Return the max rows for the real JDBC PreparedStatement
   */
  public int getMaxRows() throws SQLException {
    return preparedStatement.getMaxRows();
  }

  public void setMaxRows(int max) throws SQLException {
    preparedStatement.setMaxRows(max);
  }

  public void setEscapeProcessing(boolean enable) throws SQLException {
    preparedStatement.setEscapeProcessing(enable);
  }

  public int getQueryTimeout() throws SQLException {
    // Timeouts, cursors and fetch settings concern reading results, which this class never
    // returns, so they are refused like the execute methods.
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  public void cancel() throws SQLException {
    throw new SQLFeatureNotSupportedException("Cancel not supported!");
  }

  /**
   * Warnings of the real JDBC PreparedStatement.
   */
  public SQLWarning getWarnings() throws SQLException {
    return preparedStatement.getWarnings();
  }

  public void clearWarnings() throws SQLException {
    preparedStatement.clearWarnings();
  }

  public void setCursorName(String name) throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  /**
   * Fail
   */
  public boolean execute(String sql) throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  public ResultSet getResultSet() throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  public int getUpdateCount() throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  public boolean getMoreResults() throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }


  public void setFetchDirection(int direction) throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  public int getFetchDirection() throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  public void setFetchSize(int rows) throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  public int getFetchSize() throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  public int getResultSetConcurrency() throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  public int getResultSetType() throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  //----------------------------JDBC 2.0-----------------------------------

  public void addBatch( String sql ) throws SQLException {
    throw new SQLFeatureNotSupportedException("Request without parameters not supported!");
  }

  public void clearBatch() throws SQLException {
    // The real statement's batch is filled row by row by addToBatch, so clearing or executing it
    // through this wrapper is refused.
    throw new SQLFeatureNotSupportedException("Batch already used internally!");
  }

  public int[] executeBatch() throws SQLException {
    throw new SQLFeatureNotSupportedException("Batch already used internally!");
  }

  public Connection getConnection() throws SQLException {
    return preparedStatement.getConnection();
  }

  //--------------------------JDBC 3.0-----------------------------

  public boolean getMoreResults(int current) throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    // Generated keys come from the real statement, whose batch is executed outside this class.
    return preparedStatement.getGeneratedKeys();
  }


  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }
  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    throw new SQLFeatureNotSupportedException("Synchronous execution not supported!");
  }

  public int getResultSetHoldability() throws SQLException {
    throw new SQLFeatureNotSupportedException("Read operations not supported!");
  }


  //------------------------------ JDBC 4.0 -----------------------------------------

  /**
   * return central db status
   */
  public boolean isClosed() throws SQLException {
    // Reports the real statement's state, so a wrapper counts as closed once the shared target is
    // closed, whichever wrapper closed it.
    return preparedStatement.isClosed();
  }

  public void setPoolable(boolean poolable) throws SQLException {
    preparedStatement.setPoolable(poolable);
  }

  /**
   * return central db status
   */
  public boolean isPoolable() throws SQLException {
    return preparedStatement.isPoolable();
  }

  /**
   * This feature has no meaning with the AsyncBatchDB multiplexed implementation.
   */
  public void closeOnCompletion() throws SQLException {
  }

  /**
   * ignored method
   */
  public boolean isCloseOnCompletion() throws SQLException {
    // Returns false to match closeOnCompletion, which records nothing.
    return false;
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Unwrapping goes to the real statement, so asking for the driver's own interface returns that
    // driver's object, not this wrapper.
    return preparedStatement.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return preparedStatement.isWrapperFor(iface);
  }


/*
===========================================================================
==========================  service methods
===========================================================================
*/

void addToBatch() throws SQLException {
  // An empty set, for example from addBatch called with no setter before it, adds no row to the
  // real statement.
  if (batch.size()==0){
    if (asyncStatementPool.getDebug()) asyncStatementPool.getAsyncBatchDB().debug("AsyncPreparedStatement.addToBatch empty "+toId());
    return;
  }
  if (asyncStatementPool.getDebug()) asyncStatementPool.getAsyncBatchDB().debug("AsyncPreparedStatement.addToBatch "+toId());
  // Holds a readable form of the last call made, used as the message of any wrapped exception.
  String setm = null;
  for (RequestParameter par : batch.values()){
    // A null value recorded by setNull or the typed setObject is replayed through setNull with the
    // recorded sqlType. Only those two record a real type; every other setter records -1, so its
    // null is passed to its own setter below.
    if (par.getValue()==null && !setMethods.containsKey(par.getSetMethod())) {
      // Reached for setNull and for typed setObject with a null value. The recorded sqlType is
      // passed on unchanged.
      preparedStatement.setNull(par.getIndex(), par.getSqlType());
      setm = "setNull("+par.getIndex()+", "+par.getSqlType()+")";
    }
    else if ("setObject".equals(par.getSetMethod())) {
      // -1 means the untyped setObject was used. Its value cannot be null here because
      // setObject(int, Object) rejects null, and a null value would already have gone to the
      // setNull branch.
      if (par.getSqlType()==-1) preparedStatement.setObject(par.getIndex(), par.getValue());
      else preparedStatement.setObject(par.getIndex(), par.getValue(), par.getSqlType());
      // The value goes into the message text through string concatenation, so its toString form is
      // used.
      setm = "setObject("+par.getIndex()+", "+par.getValue()+")";
    }
    else {
      // setNull and setObject never reach this branch because they are handled above. Every other
      // recorded name must be a key of setMethods; a null value is passed on to that setter as is.
      Method set = setMethods.get(par.getSetMethod());
      // The name and value are captured before invoking so that a failure reports which setter and
      // index was being applied.
      setm = set.getName()+"("+par.getIndex()+", "+par.getValue()+")";
      try {
      // The Integer index is unboxed to the int parameter by Method.invoke. A boxed primitive
      // value such as a Long is unboxed to the setter's primitive type in the same way.
      Object[] args = new Object[2];
        args[0] = par.getIndex();
        args[1] = par.getValue();
        set.invoke(preparedStatement, args);
      }
      catch (InvocationTargetException  x){ // Always wraps the actual Exception!!
        // An SQLException thrown by the driver's setter arrives wrapped, so it is unwrapped and
        // rethrown unchanged. Any other cause is wrapped in a new SQLException carrying the call
        // text.
        if (x.getCause() instanceof SQLException) throw ( SQLException) x.getCause();
        SQLException sx = new SQLException(setm);
        sx.initCause(x);
        throw sx;
      }
      catch (Exception x){
        // Covers reflection failures such as IllegalAccessException or IllegalArgumentException,
        // which are turned into an SQLException carrying the call text.
        if (x.getCause() instanceof SQLException) throw ( SQLException) x.getCause();
        SQLException sx = new SQLException(setm);
        sx.initCause(x);
        throw sx;
      }
    }
  }
  // Only after every recorded index has been applied is the row added. If any setter throws,
  // control leaves before this line and no row is added for this set.
  preparedStatement.addBatch();
  // Clears the real statement's values so that indexes missing from the next replayed set are not
  // carried over from this one.
  preparedStatement.clearParameters();
}

 public String toString(){
   // Builds JSON-like text starting with a line break. It shows the hex hash codes of the real
   // statement and this wrapper, then one line per recorded parameter in index order.
   StringBuilder sb = new StringBuilder(AsyncBatchDB.NL);
   sb.append("{").append("\"psHash\" : \"");
   sb.append(Integer.toHexString(preparedStatement.hashCode()));
   sb.append("\",").append(AsyncBatchDB.NL);
     sb.append(" \"myHash\" : \"");
   sb.append(Integer.toHexString(this.hashCode()));
   sb.append("\","   ).append(AsyncBatchDB.NL);
   sb.append(" \"requestParameter\" : [");
   for (RequestParameter par : batch.values()){
     sb.append(AsyncBatchDB.NL);
     // Every parameter line ends with a comma, including the last, so the text is meant for
     // reading rather than for a strict JSON parser.
     sb.append('\t').append(par.toString()).append(',');
   }
   sb.append(AsyncBatchDB.NL).append("]}").append(AsyncBatchDB.NL);
   return sb.toString();
 }

 /**
  * cheap id
  */
  public String toId(){
    // Same header as toString, without the parameter list, so debug output stays short when
    // addToBatch logs each set.
    StringBuilder sb = new StringBuilder(AsyncBatchDB.NL);
    sb.append("{").append("\"psHash\" : \"");
    sb.append(Integer.toHexString(preparedStatement.hashCode()));
    sb.append("\","  ).append(AsyncBatchDB.NL);
    sb.append(" \"myHash\" : \"");
    sb.append(Integer.toHexString(this.hashCode()));
    sb.append(AsyncBatchDB.NL);
    sb.append("}").append(AsyncBatchDB.NL);
    return sb.toString();
  }

/**
 * Looks up PreparedStatement.name(int, par); Integer.TYPE is the primitive int class, matching the
 * index parameter of every JDBC setter.
 */
static private Method getMethod(String name, Class par){
  Class[] args = new Class[2];
  args[0] = Integer.TYPE;
  args[1] = par;
  try {
    return PreparedStatement.class.getMethod(name, args);
  }
  catch (Exception x){
    // A missing method is printed to standard error and mapped to null rather than failing class
    // initialization, so the error shows up only when that setter is replayed.
    System.err.println(x);
    return null;
  }
}
}
