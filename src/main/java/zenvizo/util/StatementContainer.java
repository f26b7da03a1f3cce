/*
 * Wraps one PreparedStatement for an AsyncBatchDB manager, counting rows added with addBatch and
 * sending them with executeBatch. A flush runs the batch, commits when auto-commit is off, and
 * warns when the manager reports lag. A failed flush is logged with per-statement update counts,
 * discards the batch and rolls back. The three synchronized methods share the container's lock, so
 * an add never interleaves with a flush.
 */
package zenvizo.util;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

class StatementContainer {
   AsyncBatchDB batchManager;
   PreparedStatement statement;
   /**
    * Start time of the last successful flush; a failed flush leaves it unchanged.
    */
   long lastExec;
   /**
    * Rows added since the last flush, reset to 0 after both success and failure.
    */
   int currentBatch=0;
   long execPeriod;
   
   boolean debug;
      
   StatementContainer ( AsyncBatchDB bm,PreparedStatement ps) {
      batchManager=bm;
      execPeriod=bm.getExecutePeriod();
      statement = ps;
      debug=bm.getDebug();
   }

   PreparedStatement getPreparedStatement () {
      return statement;
   }
   
   synchronized void addBatch ()
      throws SQLException
   {
      statement.addBatch();
      currentBatch ++;
   }
   
   synchronized void  executeBatch()
      throws SQLException
   {
      // An empty batch is not sent to the driver, and lastExec is left alone.
      if ( currentBatch > 0) {
         long start=System.currentTimeMillis();
         int [] ret=null;
         try {
            ret = statement.executeBatch();
            statement.clearParameters();
            if  ( !statement.getConnection().getAutoCommit()) {
               statement.getConnection().commit();
            }
         } catch ( SQLException x) {
            int[] upds =null;
            if ( x instanceof BatchUpdateException) {
               upds = ((BatchUpdateException)x).getUpdateCounts();
            }
            // Update counts are listed one per line as position and count, e.g. the second
            // statement reporting 1 adds a line of tab, 2, tab, 1.
            StringBuilder usb= new StringBuilder();
            if ( upds != null) {
               for ( int i=0;i<upds.length;i++) {
                  usb.append(AsyncBatchDB.NL);
                  usb.append ( '\t').append(i+1);
                  usb.append ( '\t').append(upds[i]);
               }
            }
            batchManager.error( "ExecBatch ERROR "+statement+" size "+currentBatch+" updates :"+usb.toString(),x);
            // The batch is cleared before rollback so the failed rows are not sent again on the
            // next flush.
            statement.clearBatch();
            statement.clearParameters();
            currentBatch=0;
            try {
               if  ( !statement.getConnection().getAutoCommit()) {
                  statement.getConnection().rollback();
               }
            } catch ( SQLException rx) {
               batchManager.error( "Rollback ERROR "+statement,rx);
            }
            x.printStackTrace();
            // Returns without rethrowing, so callers see no exception for a failed batch.
            return;
         }
         // getLagging is measured from the start of this flush; a positive value in milliseconds
         // triggers the warning, shown in whole seconds.
         int delta= batchManager.getLagging(start);
         if ( delta > 0 ) 
            batchManager.warning  ( "Storage lagging in "+statement+" batch size "+currentBatch+" for "+(delta/1000) +"s exceeds "+(batchManager.getLaggingMaxDuration()/1000)+"s!");
         currentBatch=0;
         lastExec=start;
      }
   }
   
   synchronized int getCurrentBatch () {
      return currentBatch;
   }
   
}
