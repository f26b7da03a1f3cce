/*
 * Declares the contract of a database write batcher that caches prepared statements per connection
 * and SQL and runs them in batches, along with shared default behaviour. A static factory picks
 * the implementation from the process.asyncdb system property, and initialize reads tuning
 * properties before calling start. The debug flag and the lagging threshold are looked up by
 * getName().toLowerCase(), so setName must be called before initialize, getDebug or
 * getLaggingMaxDuration. Logging goes through log4j with thread and process context added,
 * createConnection opens a JDBC connection described by an XML resource, and test drives an
 * implementation with sixteen queued inserts.
 */
package zenvizo.util;

import java.io.File;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.convert.XMLJava;
import zenvizo.process.ProcessRuntime;
import zenvizo.process.Storage;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.sql.StandaloneContext;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This task is in charge of the maintenance of prepared statements to perform database accesses.
 */
@ClassVersion(date= "01/04/2022",reason= "Transformed in interface to use either AsyncSyncBatchDB, or AsyncRealBatchDB...")

public interface AsyncBatchDB {
	
	public final static String NL=System.getProperty("line.separator");
	
	
	public static AsyncBatchDB instatiateProcessAsyncBatch( String name ){
		// A null or "false" value prints the synchronous notice and returns null; "true" gives
		// AsyncSyncBatchDB, "real" gives AsyncRealBatchDB, and any other value returns null
		// without printing.
		String asy = System.getProperty("process.asyncdb");
		if (asy != null && !"false".equals(asy)){
			AsyncBatchDB asyncBatchDB = null;
			if ("true".equals(asy)){
				asyncBatchDB = new AsyncSyncBatchDB();
				asyncBatchDB.setName(name);
			}
			else if ("real".equals(asy)){
				asyncBatchDB = new AsyncRealBatchDB();
				asyncBatchDB.setName(name);
			}
			return asyncBatchDB; 
		}
		
		System.err.println("BPM storage is in synchronous (historical) mode. The system property process.asyncdb is "+asy);
		return null;
	}
	
	public default void initialize(){
		// Only the AsyncSyncBatchDB setup reads properties here; other implementations keep their
		// own settings and just report them.
		if (this instanceof  AsyncSyncBatchDB){
			// A default of 2000 ms is used when process.asyncdb.period is missing or not an
			// integer.
			int ep = 2000;
			try{
				ep =Integer.parseInt( System.getProperty("process.asyncdb.period") );
			}
			catch (Exception e){}
			
			this.setExecutePeriod(ep);
	
			// Synchronous batching is chosen here; the batch size is changed only when
			// process.asyncdb.batch-size parses as an integer, otherwise the implementation's own
			// value stays.
			if ("true".equals(System.getProperty("process.asyncdb.synchro"))){
				this.setAsynchronous(false);
				try{
					int sz=5;
					sz = Integer.parseInt( System.getProperty("process.asyncdb.batch-size") );
					this.setBatchSize(sz);
				}
				catch(Exception e){}
			}
			
			System.err.println("BPM storage is in batch, semi-asynchronous mode.\n\tParameters : period="+ep+", batch-size="+this.getBatchSize()+", debug="+this.getDebug());
		}
		else {
			System.err.println("BPM storage is in REAL asynchronous mode.\n\tParameters : period="+this.getExecutePeriod()+", batch-size="+this.getBatchSize()+", debug="+this.getDebug());
		}

		// Called in both branches, so the periodic execution begins once settings are applied.
		start();
	}
	
	/**
	 * returns a prepared statement
	 * @param connection
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public PreparedStatement getPreparedStatement(Connection connection,String sql) throws SQLException;
	
	/**
	 * returns a PreparedStatement with the default database
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public PreparedStatement getPreparedStatement(String sql) throws SQLException;

	/**
	 * returns a synchronous prepared statement
	 * @param connection
	 * @param sql
	 * @return
	 */
	public PreparedStatement getSyncPreparedStatement(Connection connection,String sql) throws SQLException;

	/**
	 * returns a synch PreparedStatement with the default database
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public PreparedStatement getSyncPreparedStatement(String sql) throws SQLException;
	
	/**
	 * This object is for synchronization edition
	 * @param con
	 * @param sql
	 * @return
	 */
	public Object getMutex(Connection con,String sql);
	
	public Object getMutex(String sql);
	
	public Connection getUniqueConnection();


	public void setDebug(boolean debug);

	
	public default boolean getDebug(){
		// A per-name dynamic property, e.g. asyncdb.debug.store for the name "Store", takes
		// priority; any value other than "true" or "false" falls through to the
		// process.asyncdb.debug system property.
		String pn = "asyncdb.debug."+this.getName().toLowerCase();
		
		String dbg = DynamicConfigProperties.getProperty(pn); 
		if (dbg != null){
			if ("false".equals(dbg))
				return false;
			if ("true".equals(dbg))
				return true;
		}
		dbg = System.getProperty("process.asyncdb.debug");
		if ("true".equals(dbg))
			return true;
		
		return false;
	}
	
	public void setName(String name);
	public String getName();
	public void setExecutePeriod(int period);
	public int getExecutePeriod();
	public void setBatchSize(int batchSize);
	public int getBatchSize();
	public void setAsynchronous(boolean asynchronous);
	public boolean getAsynchronous();
	
	/**
	 * check for lagging and returns the difference in ms between the system ts and the given ts
	 * @param start given time stamp
	 * @return the delta, or 0 if it does not exceed the max lagging duration
	 */
	default int getLagging(long start) {
		// Example: a start 5000 ms ago against a 3000 ms maximum returns 5000; a start 2000 ms ago
		// returns 0.
		int delta =(int)( System.currentTimeMillis() - start );
		int max = getLaggingMaxDuration();
		if (delta > max) return delta;
		return 0;
	}
	
	default int getLaggingMaxDuration() {
		int max = 0;
		try {
			String pn = "asyncdb.max-lagging-duration."+getName().toLowerCase();
			String smax = DynamicConfigProperties.getProperty(pn);
			// A missing property gives a null string, which parseInt rejects, so the Storage-wide
			// maximum is used.
			max = Integer.parseInt(smax);
		}
		catch (Exception x){
			max = (int)Storage.getLaggingMaxDuration();
		}
		return max;
	}
	
	
	
	public String getLoggerName();

	/**
	 * simple trace
	 * @param msg to trace
	 */
	public default void trace(String msg){
		log(Level.INFO, msg, null);
	}

	/**
	 * simple trace
	 * @param msg to trace
	 */
	public default void debug(String msg){
		log(Level.DEBUG,msg,null);
	}	
	
	/**
	 * simple trace
	 * @param msg to trace
	 */
	public default void warning(String msg){
		log(Level.WARN,msg,null);
	}
	
	/**
	 * Log4j logger
	 * @param msg
	 * @param err
	 */
	public default void error(String msg,Throwable err){
		log(Level.ERROR,msg,err);
	}

	/**
	 * Generic logger
	 * @param level to log
	 * @param msg to log
	 * @param err throwable
	 */
	public default void log(Level level,String msg,Throwable err){
		Logger logger = org.apache.log4j.Logger.getLogger(getLoggerName());
		 
		// Returning here before building the prefix avoids the JNDI lookup for disabled levels.
		if (!logger.isEnabledFor(level)) return;
		
		StringBuilder sb = new StringBuilder("tid=");
		// Example prefix for thread id 26 with no process runtime available: "tid=1a  " followed
		// by the message.
		sb.append(Long.toHexString(Thread.currentThread().getId()));
		sb.append(' ');
		String process = null; 
		String sessId = null; 
		try{
			InitialContext ctx = new InitialContext();
			// Any lookup failure just leaves process and session id out of the prefix.
			zenvizo.process.ProcessRuntime runtime = (ProcessRuntime)ctx.lookup("java:comp/env/services/processRuntime");
			process = runtime.getProcessName();
			sessId = runtime.getProcessId();
		}
		 catch(Exception e){}

		if (process != null){
			sb.append("process=").append(process);		
		}
		if (sessId != null){
			sb.append(" sessId=").append(sessId);
		}
		sb.append(' ');
		sb.append(msg);
		if (err == null){
			logger.log(level, sb.toString());
		}
		else {
			logger.log(level, sb.toString(),err);
		}
	 }
	 
	
	public void addBatch(Connection connection,String sql) throws SQLException;
	public void addBatch(String sql)  throws SQLException;
	
	public void start();
	public void stop();
	
	
	default Connection createConnection(String ds) throws Exception {
	
		JdbcResource jdbcRes = null;
		
		Connection connection  = null;
		new StandaloneContext();
		XMLJava conv = new XMLJava();
		Properties prop = new Properties();
		try{
			// First the argument is tried as a path to a file holding a JdbcResource XML
			// description.
			String xml = FileContent.getContentAsString(ds);
			jdbcRes = (JdbcResource)conv.convert(xml,new JdbcResource());
			// Cleared so prepareEnv receives a null source name when the resource came straight
			// from a file.
			ds = null;
		}
		catch(Exception x){
			if (getDebug() ){
				System.err.println("AsyncBatchDB.createConnection("+ds+") error : "+x);
			}
			// Otherwise the argument is a source name looked up in conf/resources.xml under
			// zenvizo.base.
			String resPath=System.getProperty("zenvizo.base")+File.separator+"conf"+File.separator+"resources.xml";
			// The original argument is reused here as the source name passed to getAnyJdbcSource.
			String xml = FileContent.getContentAsString(resPath);
			Resources res = (Resources)conv.convert(xml,new Resources());
			// Called before the lookup on the converted resources.
			res.crossReference();
			JdbcSource js = res.getAnyJdbcSource(ds);
			jdbcRes = js.getResource();
		}
		
		Object drv = StandaloneContext.prepareEnv(jdbcRes,ds,prop);
		// prepareEnv fills prop and yields either a DataSource or a Driver; for a Driver, the
		// driver-url entry is taken out of the properties and used as the connection URL, and the
		// remaining entries go to connect.
		if (drv instanceof DataSource)
			connection = ((DataSource)drv).getConnection();
		else {
			Driver driver = (Driver)drv;
			String driverUrl =  (String)prop.remove("driver-url");
			connection = driver.connect(driverUrl, prop);
		}
		
		
		return connection;		
	}

	
	/**
	 * Test insertion and unpacking
	 *
	 */
	public static void test(AsyncBatchDB task)throws Exception{

		DatabaseMetaData dbmd = task.getUniqueConnection().getMetaData();
		
		// The table is created only when metadata reports no table with this exact name.
		ResultSet rs = dbmd.getTables(null, null, "TEST_ASYNC_BATCH", null);
		if (!rs.next()){
			Statement stm = task.getUniqueConnection().createStatement();
			String ct = "create table TEST_ASYNC_BATCH (T_STRING VARCHAR(16), T_CHAR CHAR(32), T_INT INTEGER, T_LONG BIGINT(19), T_DATE TIMESTAMP, T_DATETIME TIMESTAMP, T_BIGD NUMERIC(20,2),T_FLOAT REAL, T_DOUBLE DOUBLE, T_TIME TIME, T_BYTE TINYINT, T_SHORT SMALLINT, T_BLOB BLOB, T_BOOL BOOLEAN, T_TS BIGINT)";
			stm.execute(ct);
			System.err.println(ct);
			stm.close();
		}
		else {
			System.err.println("table TEST_ASYNC_BATCH exists.");
		}
		rs.close();
		
		

		// Started before any insert so the batching thread is already running when rows are
		// queued.
		task.start();

		System.err.println("Task started");

		String CHAR_LOWER="abcdefghijklmnopqrstuvwxyz"; // a-z
		String CHAR_UPPER=CHAR_LOWER.toUpperCase(); // A-Z
		String NUMBER="0123456789"; // 0-9

		// Random strings are drawn from these 62 letters and digits.
		String DATA_FOR_RANDOM_STRING=CHAR_LOWER+CHAR_UPPER+NUMBER;

		SecureRandom random = new SecureRandom();

		String sql="insert into TEST_ASYNC_BATCH (T_STRING, T_CHAR, T_INT, T_LONG, T_DATE, T_DATETIME, T_BIGD, T_FLOAT, T_DOUBLE, T_TIME, T_BYTE, T_SHORT, T_BLOB, T_BOOL, T_TS)" +
		"" +
		"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		StringBuilder sb = new StringBuilder();

		// Sixteen rows are queued; row i binds null to column i for i from 1 to 14, so rows 0 and
		// 15 carry no nulls.
		for (int i = 0; i<16; i++){
			System.err.println("INSERT ==> "+(i+1));
			// Fetched again on each pass, so the parameters below are bound on the same cached
			// statement that the addBatch call at the end queues.
			PreparedStatement ps = task.getPreparedStatement(task.getUniqueConnection(), sql);

			int length=16;
			for (int j=0; j<length; j++) {
				int rndCharAt = random.nextInt(DATA_FOR_RANDOM_STRING.length());
				char rndChar = DATA_FOR_RANDOM_STRING.charAt(rndCharAt);
				sb.append(rndChar);
			}
			String tString = sb.toString();

			// The builder is reset and reused for each random string.
			sb.setLength(0);

			length=24;
			for (int j=0; j<length; j++) {
				int rndCharAt = random.nextInt(DATA_FOR_RANDOM_STRING.length());
				char rndChar = DATA_FOR_RANDOM_STRING.charAt(rndCharAt);
				sb.append(rndChar);
			}
			String tChar = sb.toString();
			sb.setLength(0);

			if (i == 1)
				ps.setNull(1,Types.VARCHAR);		
			else
				ps.setString(1, tString);

			if (i == 2)
				ps.setNull(2,Types.CHAR);		
			else
				ps.setString(2, tChar);

			if (i == 3)
				ps.setNull(3,Types.INTEGER);		       	       
			else		
				ps.setInt(3, random.nextInt());

			if (i == 4)
				ps.setNull(4,Types.BIGINT);		       
			else
				ps.setLong(4, random.nextLong());

			if (i == 5)
				ps.setNull(5,Types.TIMESTAMP);		       
			else
				ps.setDate(5, new Date(random.nextLong()));

			if (i == 6)
				ps.setNull(6,Types.TIMESTAMP);		       
			else		
				ps.setTimestamp(6, new Timestamp(random.nextLong()));

			if (i == 7)
				ps.setNull(7,Types.NUMERIC);		       
			else
				ps.setBigDecimal(7, new BigDecimal(Math.random()));

			if (i == 8)
				ps.setNull(8,Types.REAL);		
			else
				ps.setFloat(8, random.nextFloat());

			if (i == 9)
				ps.setNull(9,Types.DOUBLE);
			else
				ps.setDouble(9, random.nextDouble());

			if ( i == 10)
				ps.setNull(10, Types.TIME);		
			else
				ps.setTime(10, new Time(random.nextLong())); 

			byte [] blob = new byte[random.nextInt(256)];
			// A zero length gets one more draw.
			if (blob.length == 0) blob = new byte[random.nextInt(256)];

			random.nextBytes(blob);

			if ( i == 11)
				ps.setNull(11, Types.TINYINT);		
			else
				ps.setByte(11, blob[0]);

			if ( i == 12)
				ps.setNull(12, Types.SMALLINT);		
			else
				ps.setShort(12, (short)random.nextInt(0x7FFF));

			if ( i == 13)
				ps.setNull(13, Types.BLOB);		
			else
				ps.setBytes(13, blob);

			if ( i == 14)
				ps.setNull(14, Types.BOOLEAN);		
			else
				ps.setBoolean(14, random.nextBoolean());
			
			// Column 15 always takes the current time in milliseconds.
			ps.setLong(15,System.currentTimeMillis());
			
			// Queues the row just bound, looked up by the same connection and SQL text.
			task.addBatch(task.getUniqueConnection(), sql);


			long pause=250;
			// The fourth row waits 1300 ms instead of 250 ms before the next insert.
			if (i == 3) pause = 1300;
			try{Thread.currentThread().sleep(pause);}catch(Exception e){}

		}

	}
	

}
