/*
 * Wraps JDBC prepared statements so that work added through addBatch is grouped per connection and
 * flushed together. In asynchronous mode a daemon Timer runs this object as its task; otherwise
 * pending work is flushed only once, at stop. Each Connection maps to one AsyncBatchContainer in
 * batches, which hands out statements and mutexes and executes its own pending batches, and every
 * read or write of that map locks on the map. Name, period, batch size and the asynchronous flag
 * are meant to be set before start, and stop flushes pending work before closing the single
 * connection and every container.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
* This class allow to use preparedStatements with either a synchronized or buffered method.<br/>
* Use setAsynchronous to choose the buffered method (default) or the synchronized one.
*/
@ClassVersion(
				date={"16/10/2019","15/10/2020","17/11/2021","19/11/2021","11/01/2021"},
				reason={
					"First version",
					"display error (excption.toString) only if debug",
					"Added the batch size to the lagging message.",
					"The synchronization for batches map manipulation was made on"
					+ " batches, but for two occurences where it was on this"
					+ " -> ConcurrentModificationException",
					"Implements AsyncBatchDB interface."}
			)
public class AsyncSyncBatchDB extends TimerTask implements AsyncBatchDB{
	
	Connection connection;
	PreparedStatement statement;
	
	// Shared between caller threads and the timer thread, so every access locks on the map itself;
	// executeBatch and stop iterate over a clone taken under that lock, so containers can be added
	// or removed in the meantime.
	HashMap<Connection,AsyncBatchContainer> batches
		= new HashMap<Connection,AsyncBatchContainer>();
	// Milliseconds between timer runs, read only by start, so a change after start has no effect;
	// it must be positive or Timer.scheduleAtFixedRate throws IllegalArgumentException.
	int executePeriod = 1000;
	Timer timer;
	String name;
	String loggerName;
	int batchSize = 5;
	// When false, start schedules nothing and executeBatch returns at once except during stop, so
	// pending batches wait until stop.
	boolean asynchronous = true;
	// Set only by stop, so that its final executeBatch also runs in synchronous mode.
	boolean stopping = false;
	boolean debug;
	
	// Gives every instance a name, and with it a logger name, before any setter runs.
	public AsyncSyncBatchDB(){
		setName("TEST");
	}
	
	/** Initialize this method with the connection and use the unique connection getPreparedStatement methods.
	*@param con the unique connection use in this wrapper.
	*/
	public AsyncSyncBatchDB(Connection con){
		this();
		connection = con;
	}
	
	/** Initialize this method with the dataSource.
	* @param ds the data source used to create the unique connection.
	*/
	public AsyncSyncBatchDB(String ds) throws Exception{
		this();
		connection = createConnection(ds);
	}
		
	/** Creates or retrieves a PreparedStatement.
	* @param con the Connection to use for a particular statement.
	* @param sql the statement criteria.
	* @return the preparedStatement prepared.
	*/
	@Override
	public synchronized PreparedStatement getPreparedStatement(Connection con,String sql) throws SQLException{
		AsyncBatchContainer abc=null;
		// The lookup and the insert each take the map lock separately; the method-level lock on
		// this keeps two callers of the synchronized getters from both creating a container for
		// the same connection.
		synchronized(batches){abc = batches.get(con);}
		if (abc==null){
			abc=new AsyncBatchContainer(this,con);
			synchronized(batches){batches.put(con,abc);}
		}
		return abc.getPreparedStatement(sql);
	}
	
	/** Returns the preparedStatement.
	* This method should only be used when the unique connection was passed
	* through the constructor.
	* @param sql the statement criteria.
	* @return the preparedStatement prepared.
	*/
	@Override
	public PreparedStatement getPreparedStatement(String sql)  throws SQLException{
		// Single-connection overloads need the connection given to a constructor or made by
		// createConnection.
		if(connection==null) throw new IllegalStateException("No unique sql connection!");
		
		return getPreparedStatement(connection,sql);
	}
		
	/** Creates or retrieves a PreparedStatement.
	* @param con the Connection to use for a particular statement.
	* @param sql the statement criteria.
	* @return the preparedStatement prepared.
	*/
	@Override
	public synchronized PreparedStatement getSyncPreparedStatement(Connection con,String sql) throws SQLException{
		return getPreparedStatement(con,sql);
	}
	
	/** Returns the preparedStatement.
	* This method should only be used when the unique connection was passed
	* through the constructor.
	* @param sql the statement criteria.
	* @return the preparedStatement prepared.
	*/
	@Override
	public PreparedStatement getSyncPreparedStatement(String sql)  throws SQLException{
		return getPreparedStatement(sql);
	}
	
	/**
	* This method has to be called to synchronize the access to
	* PreparedStatement when executed in a syncPreparedStatement.
	* @param con the Connection to use for a particular statement.
	* @param sql the statement criteria.
	*/
	@Override
	public synchronized Object getMutex(Connection con,String sql) {
		AsyncBatchContainer abc = null;
		synchronized(batches){abc = batches.get(con);}
		// A container exists only after getPreparedStatement or addBatch ran for this connection,
		// and a mutex only once the statement for this sql was created, so getPreparedStatement
		// must be called first.
		if (abc==null) throw new IllegalStateException(
				"Statement not initialized for "+connection+" and "+sql);
		Object mutex = abc.getMutex(sql);
		if (mutex==null) throw new IllegalStateException(
				"Statement not initialized for "+connection+" and "+sql);
		return mutex;
	}
	
	/**
	* This method has to be called to synchronize the access to
	* PreparedStatement when executed in a syncPreparedStatement.
	* @param sql the statement criteria.
	*/
	@Override
	public synchronized Object getMutex(String sql) {
		if(connection==null) throw new IllegalStateException(
				"No unique sql connection!");
		return getMutex(connection,sql);
	}
		
	/** initialize the unique connection with the data source.
	* @param dataSource the data source to connect to.
	* @return the connection created.
	*/
	@Override
	public Connection createConnection(String dataSource) throws Exception{
		// Also stores the result in the field, so the single-connection overloads use the
		// connection made here.
		connection = AsyncBatchDB.super.createConnection(dataSource);
		return connection;
	}
	
	/** Return the unique connection (if exists).
	*/
	@Override
	public Connection getUniqueConnection(){
		return connection;
	}
	
	/** Define if the statement should be asynchronous.
	* @param value if the asynchronous flag is set to false the statement will be synchronous.
	*/
	@Override
	public void setAsynchronous(boolean value){
		asynchronous = value;
	}
	
	/** Get the asynchronous flag.
	*/
	@Override
	public boolean getAsynchronous(){
		return asynchronous;
	}
			
	/** set debug (no more log level ;-)).
	*/	
	@Override
	public void setDebug(boolean value) {
		debug = value;
	}
	
	@Override
	public boolean getDebug() {
		// Debug is on when either the interface-level source or the flag set by setDebug is true.
		boolean dbg = AsyncBatchDB.super.getDebug();
		if(!dbg) return debug;
		return dbg;
	}
		
	/** change the name (this method can be call only before start).
	*/
	@Override
	public void setName(String value){
		name = value;
		// For example the default name "TEST" gives the logger name "asyncdb.test"; a null name
		// throws NullPointerException here.
		loggerName = "asyncdb."+name.toLowerCase();
	}
	
	/** get name;
	*/
	@Override
	public String getName(){ return name;}
	
	@Override
	public String getLoggerName(){ return loggerName;}
	
	/** Change the execute period (by default one second)
	* @param value the delay in millisecond between each executeBatch.
	*/
	@Override
	public void setExecutePeriod(int value){executePeriod = value;}
	
	/** Get the execute period
	* @return the delay in millisecond between each executeBatch.
	*/
	@Override
	public int getExecutePeriod(){return executePeriod;}
	
	/** Change the default batch size (multiple values for each parameter per sql) 
	* @param value the new batch size (by default 5).
	*/
	@Override
	public void setBatchSize(int value){batchSize=value;}
	
	/** get the batch size.
	* @return the batch size for each statement 
	*/
	@Override
	public int getBatchSize(){return batchSize;}
	
	/**
	* Add an sql statement in the global batch.
	*@param con the corresponding connection of the statement
	*@param sql the text of the statement to be added
	*/
	@Override
	public void addBatch(Connection con,String sql) throws SQLException{
		AsyncBatchContainer abc = null;
		// Lookup and insert happen under one lock, so two threads adding the first batch for a new
		// connection end up sharing a single container.
		synchronized(batches){
			abc = batches.get(con);
			if (abc==null){
				abc=new AsyncBatchContainer(this,con);
				batches.put(con,abc);
			}
		}
		// Runs outside the map lock, so that lock is held only for the map operation itself.
		abc.addBatch(sql);
	}
		
	/**
	* Add an sql statement in the global batch.
	* This method should only be used when the unique connection was passed
	* through the constructor.
	*@param sql the text of the statement to be added
	*/
	@Override
	public void addBatch(String sql)  throws SQLException{
		if(connection==null) throw new IllegalStateException(
			"No unique sql connection!");
		addBatch(connection,sql);
	}
	
	/**
	* Execute all sql statement which have a batch for each statement.
	*/
	private void executeBatch() throws SQLException{
		// In synchronous mode this makes each timer run a no-op; only stop, which sets stopping,
		// gets past it.
		if(!asynchronous && !stopping) return;
		if(getDebug()) trace("AsyncSyncBatchDB.executeBatch all statements");
		long start = 0;
		HashMap<Connection,AsyncBatchContainer> freezed = null;
		// Iterating a copy keeps the map lock free while containers execute and avoids
		// ConcurrentModificationException when another thread adds or removes a container; a
		// container added after the copy waits for the next run.
		synchronized(batches){freezed=(HashMap) batches.clone();}
		for(AsyncBatchContainer abc:freezed.values()){
			// Timing starts at the first non-empty container, so the finish trace appears only
			// when some container had pending work.
			if(getDebug() && start==0 && !abc.isEmpty()) start = System.currentTimeMillis();
			abc.executeBatch();
		}
		if(getDebug() && start>0) trace("AsyncSyncBatchDB.executeBatch all finished in "+(System.currentTimeMillis()-start)+" ms");
	}
	
	/** start the timer task when asynchronous method is set.
	*/
	@Override
	public void start(){
		if(!asynchronous) return;
		// Daemon thread named after this instance, so it does not keep the JVM alive.
		timer = new Timer(name,true);
		// The first run starts at once, then one every executePeriod ms; a TimerTask can be
		// scheduled only once, so a second call to start throws IllegalStateException.
		timer.scheduleAtFixedRate(this,0,executePeriod);
	}
	
	/** Free the resource.
	*/
	@Override
	public void stop(){
		//Stop the timer
		if(getDebug()) trace("AsyncSyncBatchDB.stop");
		// Set before the flush below so that executeBatch proceeds even when asynchronous is
		// false.
		stopping = true;
		if (timer!=null){
			timer.cancel();
			timer = null;
		}
		//finish all pending executions;
		try{
			// Flushes before the connection is closed, because closing it also closes the
			// statements that hold the pending batches.
			executeBatch();
		}catch(SQLException e){
			error("AsyncSyncBatchDB.stop",e);
		}
		if(connection!=null){
			//close the unique statement before closing the connection
			try{
				if(statement!=null) statement.close();
				statement=null;
			}catch(SQLException e){
				error("AsyncSyncBatchDB.stop",e);
			}
			try{
				connection.close();//it also close all pending statements associated
				connection = null;
			}catch(SQLException e){
				error("AsyncSyncBatchDB.stop",e);
			}
		}
		// Containers for every connection are closed after the flush, and the map is emptied so
		// that a later executeBatch finds nothing to run.
		HashMap<Connection,AsyncBatchContainer> freezed = null;
		synchronized(batches){freezed=(HashMap) batches.clone();}
		for(AsyncBatchContainer abc:freezed.values()){
			abc.close();
		}
		synchronized(batches){batches.clear();}
	}
	
	/** Implement the task for the thread,
	* currently simply execute method executeBatch.
	*/
	@Override
	public void run(){
		try{
			// SQL failures are logged rather than thrown, because an exception escaping run would
			// cancel the Timer and end every later flush.
			executeBatch();
		}catch(SQLException e){
			error("AsyncSyncBatchDB.run",e);
		}
	}
	
	/**
	* Remove a container from the batches, its contains only one connection for multiple
	* statements.
	*/
	public void removeContainer(Connection con){
		AsyncBatchContainer abc=null;
		// Removed under the lock but closed outside it, so closing does not hold up other threads
		// using the map.
		synchronized(batches){abc = batches.remove(con);}
		if (abc!=null){
			abc.close();
		}
	}
	
	public void removeStatement(Connection con,String sql){
		synchronized(batches){
			AsyncBatchContainer abc = batches.get(con);
			if(abc!=null){
				PreparedStatement ps = abc.removeStatement(sql);
				if(getDebug()) trace("AsyncSyncBatchDB.removeStatement "+ps);
				// Drops a container once its last statement is removed, so the next
				// getPreparedStatement or addBatch for that connection builds a new one.
				if(abc.size()==0) batches.remove(con);
			}
		}
	}
	
	public static void main(String[] args) throws Exception{
		System.setProperty("process.asyncdb","true");
		// Runs the shared AsyncBatchDB.test routine against a connection made from the first
		// argument, then stop flushes and closes everything.
		AsyncBatchDB task = new AsyncSyncBatchDB(args[0]);
		task.setName("testAync");
		task.setDebug(true);
		task.setExecutePeriod(2000);
		if(args.length>0) task.createConnection(args[0]);
		AsyncBatchDB.test(task);
		task.stop();
		
	}
}
