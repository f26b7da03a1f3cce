/*
 * Holds the prepared statements of one JDBC connection, keyed by SQL text, and queues batched
 * executions on them for an AsyncSyncBatchDB manager. getPreparedStatement and addBatch share the
 * same map, so parameters bound on the statement returned for some SQL are queued by a later
 * addBatch with that SQL through the same StatementContainer. executeBatch flushes every container
 * in first-use order, since the map is a LinkedHashMap. When the connection is a PooledConnection,
 * the container listens for its close or error, then flushes and asks the manager to drop it.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

class AsyncBatchContainer implements ConnectionEventListener {
	
	/**
	 * Set false by addBatch and back to true as soon as executeBatch starts.
	 */
	boolean empty = true;
	AsyncSyncBatchDB batchManager;
	Connection connection;
	/**
	 * Set only in debug mode, when the database product name contains H2, MYSQL or POSTGRES;
	 * handed on to each TracedPreparedStatement.
	 */
	boolean knownsRequest;
	LinkedHashMap<String,StatementContainer> statements = new LinkedHashMap<String,StatementContainer>();
	

	AsyncBatchContainer(AsyncSyncBatchDB batch,Connection con){
		batchManager = batch;
		connection = con;
		if (batchManager.getDebug()){
			try{
				DatabaseMetaData dbmd = connection.getMetaData();
				String prod = dbmd.getDatabaseProductName().toUpperCase();
				if (prod.indexOf("H2") >= 0 || prod.indexOf("MYSQL") >= 0 || prod.indexOf("POSTGRES") >= 0)
					knownsRequest = true;
			}
			catch(SQLException e){}
		}
		if (con instanceof PooledConnection)	
			((PooledConnection)con).addConnectionEventListener(this);
	}
	
	private PreparedStatement prepareStatement(Connection connection,String sql) throws SQLException{
		PreparedStatement ps = connection.prepareStatement(sql);
		if (batchManager.getDebug()){
			// In debug mode the driver statement is wrapped, so the map then holds the traced
			// wrapper.
			ps = new TracedPreparedStatement(batchManager,sql,ps,knownsRequest);
		}
		return ps;
	}
	
	PreparedStatement getPreparedStatement(String sql) throws SQLException {
		StatementContainer sc = null;
		synchronized(this){
			sc = statements.get(sql);
		}
		// The statement is prepared outside the lock, then the map is checked again; if another
		// thread stored one for the same SQL meanwhile, that one is kept and the statement just
		// prepared is closed.
		if (sc == null) {
			PreparedStatement ps = prepareStatement(connection,sql);
			sc = new StatementContainer(batchManager,ps);
			synchronized(this){
				StatementContainer prev = statements.get(sql);
				if (prev == null)
					statements.put(sql,sc);
				else
					sc = prev;
			}
			if (sc.getPreparedStatement() != ps){
				try{
					ps.close();
				}
				catch(SQLException e){}
			}
			if (batchManager.getDebug()){
				batchManager.trace("AsyncBatchContainer.getPreparedStatement newPS "+Integer.toHexString(ps.hashCode())+ "@" + sql);
			}
		}
		else if (batchManager.getDebug()){
			batchManager.trace("AsyncBatchContainer.getPreparedStatement reusePS "+Integer.toHexString(sc.getPreparedStatement().hashCode())+ "@" + sql);
		}
		return sc.getPreparedStatement();
	}
	
	/**
	 * Returns null when no statement has been prepared for this SQL yet.
	 */
	public synchronized Object getMutex(String sql) {
		return statements.get(sql);
	}
	
	public boolean isEmpty(){
		return empty;
	}
	
	
	void addBatch(String sql) throws SQLException{
		StatementContainer sc = null;		
		synchronized(this){
			sc = statements.get(sql);
		}
		// Same prepare-then-recheck sequence as getPreparedStatement, so two threads never end up
		// with two containers for one SQL.
		if (sc == null){
			PreparedStatement ps = prepareStatement(connection,sql);
			sc = new StatementContainer(batchManager,ps);
			synchronized(this){
				StatementContainer prev = statements.get(sql);
				if (prev == null)
					statements.put(sql,sc);
				else
					sc = prev;
			}
			if (sc.getPreparedStatement() != ps){
				try{
					ps.close();
				}
				catch(SQLException e){}
			}
		}
		else if (batchManager.getDebug()){
		}
		
		sc.addBatch();
		empty = false;
		/* not asynchronous ? execute this one NOW once the batch size is reached */
		if (!batchManager.getAsynchronous() && sc.getCurrentBatch() >= batchManager.getBatchSize()){
			sc.executeBatch();
		}
	}
	
	void executeBatch() throws SQLException {
		empty = true;
		LinkedHashMap<String,StatementContainer> freezed = null;
		synchronized(this){
			// The map is copied under the lock and the batches run on the copy, so other threads
			// can add statements while the flush is in progress.
			freezed = (LinkedHashMap<String, StatementContainer>)statements.clone();
		}
				
		for (StatementContainer sc : freezed.values()){
			sc.executeBatch();
		}

	}


	synchronized int size() {
		return statements.size();
	}
	
	/**
	 * Returns the statement after closing it, or null if none was stored for this SQL.
	 */
	PreparedStatement removeStatement(String sql){
		StatementContainer sc = null;
		synchronized(this){
			sc = statements.remove(sql);
		}
		if (sc != null) {
			PreparedStatement ps = sc.getPreparedStatement();
			if (ps != null){
				try{
					ps.close();
				}
				catch(SQLException e){}
			}
			return ps;
		}
		
		return null;
	}
	
	
	// ConnectionEventListener
	@Override
	public void connectionClosed(ConnectionEvent event){
		if (batchManager.getDebug()){
			batchManager.trace("AsyncBatchContainer.connectionClosed "+connection);
		}
		((PooledConnection)connection).removeConnectionEventListener(this);
		try{
			executeBatch();
		}
		catch(SQLException x){
			batchManager.error("BatchContainer.executeBatch "+connection,x);
		}
		batchManager.removeContainer(connection);
	}

	@Override	
	public void connectionErrorOccurred(ConnectionEvent event) {
		if (batchManager.getDebug()){
			batchManager.error("AsyncBatchContainer.connectionErrorOccurred "+connection,null);
		}
		((PooledConnection)connection).removeConnectionEventListener(this);
		try{
			executeBatch();
		}
		catch(SQLException x){
			batchManager.error("BatchContainer.executeBatch "+connection,x);
		}
		batchManager.removeContainer(connection);
	}
	

	/**
	 * Closes each statement from a snapshot of the map, ignoring close failures, then empties the
	 * map.
	 */
	void close() {
		if (connection instanceof PooledConnection)	
			((PooledConnection)connection).removeConnectionEventListener(this);
		
		LinkedHashMap<String,StatementContainer> freezed = null;
		synchronized(this){
			freezed = (LinkedHashMap<String, StatementContainer>)statements.clone();
		}
				
		for (StatementContainer sc : freezed.values()){
			if (batchManager.getDebug()){
				batchManager.trace("AsyncBatchContainer.close "+sc.getPreparedStatement());
			}
			try{
				sc.getPreparedStatement().close();
			}
			catch(SQLException e){}
		}
		
		statements.clear();
	}


	public static  int computeHashCode(Connection con,String sql){
		// Multiplication binds tighter than XOR and int overflow wraps; e.g. hash codes 1 and 1
		// give 1013 ^ 1009 = 4.
		return 1013*con.hashCode() ^ 1009*sql.hashCode();
	}
	
}
