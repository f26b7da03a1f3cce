/*
 * Runs one daemon thread per prepared statement that collects queued AsyncPreparedStatement rows
 * and executes them with JDBC batching. Callers create a pending statement with
 * createAsyncPreparedStatement, fill it and queue it through addBatch; the run loop moves queued
 * rows into the batch array and flushes it when it is full or when the execute period has elapsed,
 * committing when auto-commit is off. Batch size is read from the owning AsyncBatchDB on each loop
 * turn, the period at the start of each period. stopRunning ends the loop once the queue is
 * drained, and the statement is then closed.
 */
package zenvizo.util;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@ClassVersion( date={ "31/03/2022", "29/04/2022", "10/05/2022", "16/05/2022" },
               reason= { "First release",
                         "stopRunning() waits for the thread to be terminated, no executeBatch() is called as there's no synchronization with the run loop.",
                         "commented out getParameterCount, anyway it was not used, as for sqlserver it failed, so the log was filled with stack traces",
                         "if DCP batch-size is increased -> ArrayIndexOutOfBounds, so checked before adding the new element."
               } )
public class AsyncStatementPool extends Thread {
    AsyncBatchDB asyncBatchDB;
    String request;
    long execPeriod = 3000;
    PreparedStatement statement;
    // Statement handed out by the last createAsyncPreparedStatement and not yet queued; shared by
    // every caller of this pool.
    AsyncPreparedStatement lastPrepStmt;
    // Rows taken off the queue and awaiting execution; only the first batchSize slots are used.
    AsyncPreparedStatement[] batch;
    // Count of rows held in batch, not the configured size.
    int batchSize = 0; 
    LinkedBlockingQueue<AsyncPreparedStatement> queue;
    // True after an empty flush, so later empty flushes return before tracing.
    boolean lastNop = false;
    // Cleared by stopRunning; addBatch then ignores new rows and run exits once the queue is
    // empty.
    boolean running = true;
    String toString;

    public AsyncStatementPool(AsyncBatchDB abdb, String sql, PreparedStatement ps ) { 
        asyncBatchDB = abdb;
        request = sql;
        statement = ps;
        String name = "AsyncDB."+abdb.getName()+":"+sql;
        // Names over 63 characters are cut to their first 62.
        if (name.length() > 63)
            name = name.substring(0,62);
        setName(name);
        // As a daemon thread it does not keep the JVM alive, so rows still queued at JVM exit are
        // not executed.
        setDaemon(true);            
        queue = new LinkedBlockingQueue(Integer.MAX_VALUE); // Infinite..;
        // Sized to the batch size at creation; run regrows it if the configured size rises later.
        batch = new AsyncPreparedStatement[asyncBatchDB.getBatchSize()];
        // The thread starts in the constructor, so the pool takes rows as soon as it is returned.
        start();                
    }

    public boolean getDebug() {
        return asyncBatchDB.getDebug();
    }
    
    public void run() {
        if (getDebug()) 
            asyncBatchDB.trace("AsyncStatementPool.run on "+Integer.toHexString(statement.hashCode())+"@"+request);
        // delta is the time left in the current period; each poll waits at most that long and the
        // time spent is subtracted.
        int delta = asyncBatchDB.getExecutePeriod();
        // Once stopped, the rows still queued are executed before the thread ends.
        while (running || !queue.isEmpty()) {
            long start = System.currentTimeMillis();
            AsyncPreparedStatement gotit = null;
            try {
                gotit = queue.poll(delta, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e) { }
            delta -= (int)( System.currentTimeMillis() - start );
            // Within 10 ms of the period's end the batch is flushed, even when empty. E.g. with a
            // 1000 ms period and batch size 5, rows arriving at 100 and 400 ms are executed
            // together near 1000 ms, while a fifth row arriving at 600 ms flushes all five at
            // once.
            boolean execOnPeriod = delta <= 10; // add missing execution of this period
            // With nothing received and time still left, polling resumes with the shorter delta.
            if (!execOnPeriod && gotit == null && running) 
                continue;            
            if (gotit != null) {
                // The configured size can grow while running, so the array is regrown, keeping the
                // rows already held, before the new row is stored.
                if (batch.length < asyncBatchDB.getBatchSize()) {
                    AsyncPreparedStatement[] nb = new AsyncPreparedStatement[asyncBatchDB.getBatchSize()];
                    if (batchSize > 0) 
                        System.arraycopy(batch, 0, nb, 0, batchSize);
                    batch = nb;
                }
                batch[batchSize++] = gotit;
            }
            // While running, a batch that is neither full nor due keeps waiting; once stopped,
            // every received row is flushed at once, so three rows still queued become three
            // batches of one.
            if (running && batchSize < asyncBatchDB.getBatchSize() && !execOnPeriod) {
                if (getDebug()) {
                    String lp = lastPrepStmt == null ? "null" : Integer.toHexString(lastPrepStmt.hashCode());
                    asyncBatchDB.trace("AsyncStatementPool.skipExecute on "+Integer.toHexString(statement.hashCode())+" lastPrepStmt "+lp+" size="+batchSize+"/"+asyncBatchDB.getBatchSize()+" timeLeft="+delta);
                }
                continue; // on attends pour completer la liste a executer.
            }
            // A failed batch is logged and dropped; either way a new full period starts.
            executeBatch(delta);
            delta = asyncBatchDB.getExecutePeriod();
        }
        // Flushes anything left in batch after the loop; the last turn normally flushed already,
        // so this is usually an empty call.
        executeBatch(0);
        try {
            statement.close();
        } catch (Exception e) {
        }
        // Nulled so that stopRunning skips its own close.
        statement = null;
    }

    // Moves the held rows into the JDBC batch, executes it and commits it, returning false only
    // when execution or commit fails; run ignores the result and timeLeft only feeds the trace. In
    // every outcome batchSize ends at 0, so rows of a failed batch are dropped, not retried.
    private boolean executeBatch(int timeLeft) {
        // A second empty flush in a row returns silently, so an idle pool traces once rather than
        // every period.
        if (batchSize == 0 && lastNop)
            return true;
        if (getDebug()) {
            boolean execOnPeriod = timeLeft <= 0;
            asyncBatchDB.trace("AsyncStatementPool.executeBatch on "+Integer.toHexString(statement.hashCode())+"@"+request+" running="+running+" size="+batchSize+"/"+asyncBatchDB.getBatchSize()+" timeLeft="+timeLeft+" execOnPeriod="+execOnPeriod);
        }
        if (batchSize == 0) {
            lastNop = true;
            return true;
        }
        else
            lastNop = false;
        long start = System.currentTimeMillis();
        for (int i=0 ; i < batchSize ; i++) {
            try {
                // A failure in one row's addToBatch is printed and the loop goes on with the next
                // row; each slot is cleared either way.
                batch[i].addToBatch();                
            } catch (SQLException x) {
                x.printStackTrace();
            }
            batch[i] = null;
        }
        if (batch.length < asyncBatchDB.getBatchSize())
            batch = new AsyncPreparedStatement[asyncBatchDB.getBatchSize()];
        int[] ret = null;
        try {
            ret = statement.executeBatch();
            // Commits only when the connection is in manual-commit mode; with auto-commit on, no
            // commit call is made.
            if (!statement.getConnection().getAutoCommit()) {
                statement.getConnection().commit();
            }
        }
        catch (SQLException x) {
            // For a BatchUpdateException the per-row update counts are listed one line each as
            // tab, 1-based index, tab, count; e.g. counts 1, 1, -3 give lines for rows 1, 2 and 3.
            int[] upds = null;
            if (x instanceof BatchUpdateException)
                upds = ((BatchUpdateException)x).getUpdateCounts();
            StringBuilder usb = new StringBuilder();
            if (upds != null) {
                for (int i=0 ; i < upds.length ; i++) {
                    usb.append(AsyncBatchDB.NL);
                    usb.append('\t').append(i+1);
                    usb.append('\t').append(upds[i]);
                }
            }
            asyncBatchDB.error("ExecBatch ERROR "+request+" size "+batchSize+" updates :"+usb.toString(), x);
            x.printStackTrace();
            try {
                // Parameters and batch are cleared and manual-commit work rolled back, so the next
                // flush starts from an empty batch.
                statement.clearParameters();
                statement.clearBatch();
                if (!statement.getConnection().getAutoCommit()) {
                    statement.getConnection().rollback();
                }
            } catch (SQLException cx) {
                cx.printStackTrace();
            }
            batchSize = 0;
            return false;
        }
        // getLagging is given the flush start time; a positive result is reported in whole
        // seconds, e.g. 4500 gives 4s.
        int delta = asyncBatchDB.getLagging(start);        
        if (delta > 0) {
            asyncBatchDB.warning("Storage lagging in "+request+" batch size "+batchSize+" for "+(delta/1000)+"s exceeds "+(asyncBatchDB.getLaggingMaxDuration()/1000)+"s!");
        }
        batchSize = 0;
        return true;
    }
    
    // Each call creates a new statement and makes it the pending one; a pending statement not yet
    // queued is replaced and never queued.
    AsyncPreparedStatement createAsyncPreparedStatement() {
        lastPrepStmt = new AsyncPreparedStatement(this);
        return lastPrepStmt;
    }
    
    private void resetAsyncPreparedStatement() {
        lastPrepStmt = null;
    }
    
    void addBatch(AsyncPreparedStatement aps) {
        if (getDebug()) 
            asyncBatchDB.trace("AsyncStatementPool.addBatch "+aps);
        // After stopRunning, rows are dropped without notice.
        if (!running)
            return;
        // offer on a queue bounded at Integer.MAX_VALUE does not block the caller.
        queue.offer(aps);
    }

    void addBatch() {
        // Queues the pending statement and clears it, so each addBatch needs its own preceding
        // createAsyncPreparedStatement; with no pending statement, offer throws
        // NullPointerException because LinkedBlockingQueue rejects null.
        addBatch(lastPrepStmt);
        resetAsyncPreparedStatement();
    }

    PreparedStatement getPreparedStatement() {
        return statement;
    }
    
    AsyncBatchDB getAsyncBatchDB() {
        return asyncBatchDB;
    }

    // Blocks the caller, checking every 250 ms, until run has drained the queue and ended;
    // interrupts during the sleep are ignored.
    public void stopRunning() {
        running = false; 
        if (getDebug()) 
            asyncBatchDB.debug("AsyncStatementPool.stopRunning "+toString());
        while( getState() != State.TERMINATED ) {
            try { sleep(250); } catch (InterruptedException e) { }             
        }
        asyncBatchDB.debug("AsyncStatementPool.TERMINATED "+toString());
        // Closes the statement when run did not.
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception e) { }
        }        
        statement = null;
    }
    
    @Override
    public String toString() {        
        // Built once and cached, so later changes to statement or lastPrepStmt do not show in the
        // text.
        if (toString == null) {
            StringBuilder sb = new StringBuilder("AsyncStatementPool={");        
            sb.append("batch-tid:").append(Long.toHexString(getId()));
            sb.append(",hc:").append(Integer.toHexString(hashCode()));
            String pshc = "null";
            if (statement != null) {
                pshc = Integer.toHexString(statement.hashCode());
                sb.append(",ps-hc:").append(pshc);
            }
            if (lastPrepStmt != null) {
                sb.append(",lastPrepStmt:");
                String lp = Integer.toHexString(lastPrepStmt.hashCode());
                sb.append(lp);
            }
            sb.append('}');
            toString = sb.toString();
        }  
        return toString;
    }
    
}
