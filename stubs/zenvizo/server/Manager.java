// Stand-in: the Zenvizo Server manager is not part of this source (see README, "Stand-ins").
package zenvizo.server;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.sql.StandaloneContext;
import zenvizo.util.ClassVersion;

/**
 * Stand-in for the Zenvizo Server manager (the server itself is not part of this source): only the
 * members the tools call. External systems count as started when their name is listed, comma-separated,
 * in the system property zenvizo.server.started-external-systems (e.g. ZenvizoMonitor). Connections come
 * from the JDBC sources of ${zenvizo.base}/conf/resources.xml. The start time is the JVM's; the external
 * system threads are the live threads of the process.
 */
@ClassVersion(date="15/12/2026", reason="stand-in")
public class Manager {
	static Manager instance = new Manager();
	private long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();

	public static Manager getInstance() {
		return instance;
	}

	public boolean isExternalSystemStarted(String name) {
		String started = System.getProperty("zenvizo.server.started-external-systems", "");
		for (String s : started.split(",")) {
			if (s.trim().equals(name))
				return true;
		}
		return false;
	}

	/**
	 * A new connection to the DataSource bound in JNDI under jndiName (or java:comp/env/jndiName),
	 * else to the JDBC source whose jndi-name (or name) is jndiName in
	 * ${zenvizo.base}/conf/resources.xml, else to the system properties jndiName.url, .user and
	 * .password (e.g. -Djdbc/work.url=jdbc:h2:./db/work).
	 */
	public Connection getConnection(String jndiName) throws SQLException {
		for (String name : new String[] { jndiName, "java:comp/env/" + jndiName }) {
			try {
				return ((DataSource) new InitialContext().lookup(name)).getConnection();
			} catch (SQLException e) {
				throw e;
			} catch (Exception e) {
			}
		}
		String url = System.getProperty(jndiName + ".url");
		if (url != null)
			return DriverManager.getConnection(url, System.getProperty(jndiName + ".user", ""), System.getProperty(jndiName + ".password", ""));
		try {
			return StandaloneContext.getConnection(jndiName);
		}
		catch (SQLException x) {
			throw x;
		}
		catch (Exception x) {
			throw new SQLException(x);
		}
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Returns the first live thread of the given class, or null when none runs.
	 */
	public Object getExternalSystemThread(Class clazz) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (clazz.isInstance(t) && t.isAlive())
				return t;
		}
		return null;
	}
}
