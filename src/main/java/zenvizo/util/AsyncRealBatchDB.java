/*
 * Hands out JDBC prepared statements per connection and SQL text in two kinds: cached plain
 * statements the caller executes itself, and asynchronous ones whose rows go to a per-connection,
 * per-SQL AsyncStatementPool thread that executes them in batches. Both caches are maps keyed by
 * connection, then by SQL text, filled on first request. A caller gets a statement with
 * getPreparedStatement, sets its parameters, then calls addBatch with the same connection and SQL;
 * getMutex returns the pool object those calls share. Pools of a pooled connection are dropped
 * when it reports close or error, and stop tears everything down.
 */
package zenvizo.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

@ClassVersion(date = { "02/04/2022", "23/06/2022"}, reason = { "First version",
        "on connectionClosed, dropRessources, the AsyncStatementPool threads were'nt stopped as the statements null test was inverted." })
public class AsyncRealBatchDB implements AsyncBatchDB, ConnectionEventListener {
    // The single connection used by the overloads without a Connection argument; null until a
    // constructor or createConnection sets it, and set back to null once stop closes it
    // successfully.
    Connection connection;
    // Async pools per connection, then per SQL text; each pool owns a running thread, so an entry
    // removed here must have stopRunning called on its pool.
    ConcurrentHashMap<Connection, ConcurrentHashMap<String, AsyncStatementPool>> batches = new ConcurrentHashMap();
    // Plain prepared statements cached per connection and SQL text, reused as they are and closed
    // only by stop.
    ConcurrentHashMap<Connection, ConcurrentHashMap<String, PreparedStatement>> syncPrepStatements = new ConcurrentHashMap();
    // Used by getExecutePeriod when no property parses; each getExecutePeriod call that finds a
    // parsable property overwrites it.
    int executePeriod = 1000; // attente entre ( en milli secondes )
    String name = "AsyncRealBatchDB";
    String loggerName;
    // Overwritten by every getBatchSize call that finds a parsable property.
    int batchSize = 5; // nb max dordres dans un batch
    boolean stopping = false;
    boolean debug;

    public AsyncRealBatchDB() {
    }

    public AsyncRealBatchDB(Connection con) {
        connection = con;
    }

    public AsyncRealBatchDB(String ds) throws Exception {
        connection = createConnection(ds);
    }

    @Override
    public synchronized PreparedStatement getPreparedStatement(Connection con, String sql) throws SQLException {
        // Pooled connections are cleaned up by their close and error events, so the sweep for
        // closed connections runs only for plain ones.
        if (!(con instanceof PooledConnection))
            removeObsolete();
        AsyncStatementPool pool = getAsyncStatementPool(con, sql);
        return pool.createAsyncPreparedStatement();
    }

    @Override
    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        if (connection == null)
            throw new IllegalStateException("No unique sql connection!");
        return getPreparedStatement(connection, sql);
    }

    // Returns a statement the caller executes itself; the first request for a connection creates
    // its map and registers this listener on a pooled connection, and the first request for a SQL
    // text prepares and caches it, so later callers share that object and its parameters.
    @Override
    public synchronized PreparedStatement getSyncPreparedStatement(Connection con, String sql) throws SQLException {
        ConcurrentHashMap<String, PreparedStatement> conStmt = syncPrepStatements.get(con);
        if (conStmt == null) {
            conStmt = new ConcurrentHashMap<String, PreparedStatement>();
            syncPrepStatements.put(con, conStmt);
            if (con instanceof PooledConnection) 
                ((PooledConnection) con).addConnectionEventListener(this);
        }
        PreparedStatement ps = conStmt.get(sql);
        if (ps == null) {
            ps = con.prepareStatement(sql);
            conStmt.put(sql, ps);            
            if (getDebug()) 
                debug("AsyncRealBatchDB.getSyncPreparedStatement new PS for "+con+" and "+sql+" "+ps);            
        }
        else
            if (getDebug()) 
                debug("AsyncRealBatchDB.getSyncPreparedStatement reuse PS for "+con+" and "+sql+" "+ps);            
        return ps;
    }

    @Override
    public PreparedStatement getSyncPreparedStatement(String sql) throws SQLException {        
        return getSyncPreparedStatement(connection, sql);        
    }
    
    // Finds or creates the pool for the connection and SQL text; creating one prepares the
    // statement and starts the pool's thread at once.
    private synchronized AsyncStatementPool getAsyncStatementPool(Connection con, String sql) throws SQLException {
        ConcurrentHashMap<String, AsyncStatementPool> statements = batches.get(con);
        if (statements == null) {
            statements = new ConcurrentHashMap<String, AsyncStatementPool>();
            batches.put(con, statements);
            if (getDebug())
                debug("AsyncRealBatchDB.getAsyncStatementPool new statements for "+con+" and "+sql);
            if (con instanceof PooledConnection) {
                PooledConnection pc = (PooledConnection) con;
                // Removing before adding keeps a registration already made by
                // getSyncPreparedStatement from being added a second time.
                pc.removeConnectionEventListener(this);
                pc.addConnectionEventListener(this);
            }
        }        
        AsyncStatementPool pool = statements.get(sql);
        if (pool == null) {            
            PreparedStatement ps = con.prepareStatement(sql);
            pool = new AsyncStatementPool(this, sql, ps);
            statements.put(sql, pool);
            if (getDebug())
                debug("AsyncRealBatchDB.getAsyncStatementPool new "+pool.toString()+" for "+sql);
        }
        else {
            // check if getMutex or addBatch was asking ....
            if (getDebug()) {             
                // The stack of a fresh exception is scanned so that lookups made through addBatch
                // or getMutex, which happen for every row, are not logged.
                Exception x = new Exception();
                boolean doit = true;
                for (StackTraceElement st : x.getStackTrace()) {
                    if ("addBatch".equals(st.getMethodName())) {
                        doit = false;
                        break;
                    }
                    if ("getMutex".equals(st.getMethodName())) {
                        doit = false;
                        break;
                    }
                }
                if (doit) 
                    debug("AsyncRealBatchDB.getAsyncStatementPool got "+pool.toString()+" for "+sql);                
            }
        }
        return pool;
    }

    // Returns the pool itself as the lock object, so callers that synchronize on it serialize with
    // each other for the same connection and SQL; if preparing the statement fails, this instance
    // is returned instead and the error is not reported.
    @Override
    public Object getMutex(Connection con, String sql) {
        try {
            return getAsyncStatementPool(con, sql);
        }
        catch (SQLException e) {
            return this;
        }
    }

    @Override
    public synchronized Object getMutex(String sql) {
        if (connection == null) throw new IllegalStateException("No unique sql connection!");
        return getMutex(connection, sql);
    }
    
    @Override
    public Connection createConnection(String ds) throws Exception {
        // The result becomes the unique connection; any previous value is overwritten here without
        // being closed.
        connection = AsyncBatchDB.super.createConnection(ds);
        return connection;
    }

    @Override
    public Connection getUniqueConnection() {
        return connection;
    }

    @Override
    public void setAsynchronous(boolean v) {
        // Only asynchronous mode exists: true is accepted and ignored, false is rejected.
        if (!v)
            throw new IllegalArgumentException("Synchronous execution not supported!");        
    }

    @Override
    public boolean getAsynchronous() {
        return true;
    }

    @Override
    public void setDebug(boolean v) {
        debug = v;
    }

    @Override
    public boolean getDebug() {
        // Debug is on when either the interface-level setting or the local flag is on.
        boolean dbg = AsyncBatchDB.super.getDebug();
        if (!dbg) 
            return debug;
        return dbg;
    }

    @Override
    public void setName(String v) {
        name = v;
        // loggerName stays null until setName is called.
        loggerName = "asyncdb." + name.toLowerCase();        
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getLoggerName() {
        return loggerName;
    }

    @Override
    public void setExecutePeriod(int v) {
        executePeriod = v;
    }

    // Each call re-reads the period, first from the dynamic property asyncdb.period.<name in lower
    // case>, then from the system property process.asyncdb.period; the first that parses
    // overwrites the field, so a setExecutePeriod value holds only while neither parses. Only zero
    // is replaced: a property of 0 yields 2000, 500 yields 500, and negative values are kept.
    @Override
    public int getExecutePeriod() {
        try {
            String pn = "asyncdb.period." + getName().toLowerCase();
            executePeriod = Integer.parseInt(DynamicConfigProperties.getProperty(pn));
        } catch (Exception x) {
            try {
                executePeriod = Integer.parseInt(System.getProperty("process.asyncdb.period"));
            } catch (Exception e) { 
                // ignore ...
            }            
        }
        if (executePeriod == 0)
            executePeriod = 2000;
        return executePeriod;
    }

    @Override
    public void setBatchSize(int v) {
        batchSize = v;
    }

    // Same lookup as getExecutePeriod with the batch-size keys; any value below 2 becomes 5, so 1,
    // 0 or -3 all give 5 while 10 gives 10. Pools created here call this on every loop turn, so a
    // changed property reaches running pools.
    @Override
    public int getBatchSize() {
        try {
            String pn = "asyncdb.batch-size." + getName().toLowerCase();
            batchSize = Integer.parseInt(DynamicConfigProperties.getProperty(pn));
        } catch (Exception x) {
            try {
                batchSize = Integer.parseInt(System.getProperty("process.asyncdb.batch-size"));
            } catch (Exception e) {                    
            }
        }
        if (batchSize < 2)
            batchSize = 5;
        return batchSize;
    }

    @Override
    public void addBatch(Connection con, String sql) throws SQLException {
        // Stays null if the lookup itself fails, and the log line then shows null.
        AsyncStatementPool pool = null;
        try {
            pool = getAsyncStatementPool(con, sql);
            // Queues the pool's pending statement, the one last returned by getPreparedStatement
            // for this connection and SQL.
            pool.addBatch();
        }
        catch (RuntimeException x) {
            error("AsyncRealBatchDB.addBatch on "+pool, x);
            throw x;
        }
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        if (connection == null) 
            throw new IllegalStateException("No unique sql connection!");
        addBatch(connection, sql);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        if (getDebug())
            trace("AsyncRealBatchDB.stop");
        // Each connection's entry is removed before its pools are stopped; stopRunning blocks
        // until the pool thread has executed its queued rows and ended, so stop can take up to
        // about one execute period per pool.
        for (Connection con : batches.keySet()) {
            if (con instanceof PooledConnection) 
                ((PooledConnection) con).removeConnectionEventListener(this);
            ConcurrentHashMap<String, AsyncStatementPool> statements = batches.remove(con);
            if (statements == null)
                continue;
            for(AsyncStatementPool sp : statements.values()) 
                sp.stopRunning();
            statements.clear();
        }
        for (Connection con : syncPrepStatements.keySet()) {
            if (con instanceof PooledConnection) 
                ((PooledConnection) con).removeConnectionEventListener(this);
            ConcurrentHashMap<String, PreparedStatement> conStmt = syncPrepStatements.remove(con);
            if (conStmt == null)
                continue;
            // Close failures are ignored so that one failing statement does not keep the others
            // open.
            for(PreparedStatement ps : conStmt.values()) 
                try {
                    ps.close();
                } catch (Exception e) { }
            conStmt.clear();
        }
        // Only the unique connection is closed; connections passed in by callers are left open.
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (SQLException x) {
                error("AsyncRealBatchDB.stop", x);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    
    @Override
    public void connectionClosed(ConnectionEvent event) {
        // Called by a pooled connection this instance listens to; the event source is cast to
        // Connection because the pools are keyed by it.
        if (getDebug())
            trace("AsyncRealBatchDB.connectionClosed "+event.getSource());
        dropResources((Connection) event.getSource());
    }

    @Override
    public void connectionErrorOccurred(ConnectionEvent event) {
        // Logged without a throwable, as the event's exception is not passed on; the pools are
        // then dropped the same way as on close.
        error("AsyncRealBatchDB.connectionErrorOccurred "+event.getSource(), null);
        dropResources((Connection) event.getSource());
    }

    // Stops and forgets the async pools of one connection; its cached synchronous statements stay
    // in syncPrepStatements.
    private void dropResources(Connection con) {
        if (con instanceof PooledConnection)
            ((PooledConnection) con).removeConnectionEventListener(this);                    
        ConcurrentHashMap<String, AsyncStatementPool> statements = batches.remove(con);
        if (statements != null) {
            // With a parallelism threshold of 2, forEachValue may stop several pools in parallel,
            // so their blocking waits can overlap.
            statements.forEachValue(2, e -> e.stopRunning());
            statements.clear();
        }
    }
        
    // Sweeps batches for connections that report closed and stops their pools; an isClosed failure
    // is logged and that connection is kept.
    private void removeObsolete() {
        for (Connection con : batches.keySet()) {
            try {
                if (con.isClosed()) {
                    // connection remotely closed
                ConcurrentHashMap<String, AsyncStatementPool> statements = batches.remove(con);
                if (statements == null)
                    continue;
                statements.forEachValue(2, e -> e.stopRunning());
                statements.clear();
                }
            } catch (SQLException x) {
                error("AsyncRealBatchDB.removeObsolete ", x);
            }
        }        
    }

    // Runs AsyncBatchDB.test against a connection built from the first argument, then calls stop,
    // which executes queued rows before the pools end.
    public static void main(String[] args) throws Exception {
        AsyncBatchDB task = new AsyncRealBatchDB(args[0]);
        task.setName("testAsync");
        task.setDebug(true);
        task.setExecutePeriod(2000);
        task.setBatchSize(5);
        if (args.length > 0) 
            task.createConnection(args[0]);        
        AsyncBatchDB.test(task);
        task.stop();        
    }

}
