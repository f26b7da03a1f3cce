package zenvizo.server;

import zenvizo.util.ClassVersion;

/**
 * Stand-in for the Zenvizo Server manager (the server itself is not part of this source): only the
 * members the tools call. External systems count as started when their name is listed, comma-separated,
 * in the system property zenvizo.server.started-external-systems (e.g. ZenvizoMonitor).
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
	 * @param jndiName jndi-name (or name) of a JDBC source of ${zenvizo.base}/conf/resources.xml
	 * @return a new connection to that source
	 */
	public java.sql.Connection getConnection(String jndiName) throws java.sql.SQLException {
		try {
			return zenvizo.sql.StandaloneContext.getConnection(jndiName);
		} catch (java.sql.SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new java.sql.SQLException(e);
		}
	}
}
