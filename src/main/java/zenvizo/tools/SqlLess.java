/*
 * Builds one JDBC Connection for the tools and keeps it for getConnection. connect picks its
 * source in a fixed order: a named JDBC source through StandaloneContext, then an embedded HSQLDB
 * file database for hsqlnosrv, then the url, loading the driver class first when one is given.
 */
package zenvizo.tools;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import zenvizo.sql.StandaloneContext;
import zenvizo.util.ClassVersion;

/**
 * JDBC connection helper shared by the tools. The connection is made from a driver (a class name,
 * or "hsqlnosrv" for an in-process HSQLDB file database under ${zenvizo.base}/db/hsql), a database
 * name, an url, a user and a password; or from a JDBC source named in ${zenvizo.base}/conf/resources.xml.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SqlLess {
	static final String HSQL_NOSRV = "hsqlnosrv";

	String driver;
	String dataBase;
	String url;
	String user = "sa";
	String password = "";
	String jdbcSource;
	Connection connection;

	/**
	 * Options: -driver class|hsqlnosrv, -db database, -url jdbc_url, -user user, -password pass,
	 * -source jdbc_source.
	 */
	public void getOpts(String[] args) {
		// Each flag takes the next argument as its value. A flag in last place has no value and is
		// ignored, and so are unknown arguments.
		for (int i = 0; i < args.length - 1; i++) {
			if ("-driver".equals(args[i]))
				setDriver(args[++i]);
			else if ("-db".equals(args[i]))
				setDataBase(args[++i]);
			else if ("-url".equals(args[i]))
				url = args[++i];
			else if ("-user".equals(args[i]))
				user = args[++i];
			else if ("-password".equals(args[i]))
				password = args[++i];
			else if ("-source".equals(args[i]))
				setJdbcSource(args[++i]);
		}
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setDataBase(String dataBase) {
		this.dataBase = dataBase;
	}

	public void setJdbcSource(String jdbcSource) {
		this.jdbcSource = jdbcSource;
	}

	/**
	 * Connects to the JDBC source set by setJdbcSource (its name or jndi-name).
	 */
	public void loadDataSource() throws Exception {
		connection = StandaloneContext.getConnection(jdbcSource);
	}

	public void connect() throws Exception {
		// A JDBC source wins, and driver, url, user and password are then ignored.
		if (jdbcSource != null) {
			loadDataSource();
			return;
		}
		String u = url;
		// For hsqlnosrv the url option is ignored. For example, zenvizo.base /opt/z with database
		// main gives jdbc:hsqldb:file:/opt/z/db/hsql/main;shutdown=true on Unix.
		if (HSQL_NOSRV.equals(driver)) {
			Class.forName("org.hsqldb.jdbcDriver");
			// the files are complete on disk once the last connection is closed
			u = "jdbc:hsqldb:file:" + System.getProperty("zenvizo.base") + File.separator + "db" + File.separator + "hsql"
					+ File.separator + dataBase + ";shutdown=true";
		}
		else if (driver != null)
			Class.forName(driver);
		connection = DriverManager.getConnection(u, user, password);
	}

	public Connection getConnection() {
		return connection;
	}
}
