// Stand-in: the Zenvizo Server manager is not part of this source (see README, "Stand-ins").
package zenvizo.server;

import java.sql.Connection;
import java.sql.SQLException;

import zenvizo.sql.StandaloneContext;
import zenvizo.util.ClassVersion;

/**
 * Stand-in for the Zenvizo Server manager (the server itself is not part of this source): only the
 * members the tools call. External systems count as started when their name is listed, comma-separated,
 * in the system property zenvizo.server.started-external-systems (e.g. ZenvizoMonitor). Connections come
 * from the JDBC sources of ${zenvizo.base}/conf/resources.xml.
 */
@ClassVersion(date="15/12/2026", reason="stand-in")
public class Manager {
	static Manager instance = new Manager();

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
	 * A new connection to the JDBC source whose jndi-name (or name) is jndiName in
	 * ${zenvizo.base}/conf/resources.xml.
	 */
	public Connection getConnection(String jndiName) throws SQLException {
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
}
