package zenvizo.server;

import java.sql.Connection;
import java.sql.SQLException;

import zenvizo.sql.StandaloneContext;
import zenvizo.util.ClassVersion;

/**
 * The server's manager: one instance per JVM.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Manager {
	static Manager instance;

	public static synchronized Manager getInstance() {
		if (instance == null)
			instance = new Manager();
		return instance;
	}

	/**
	 * A new connection to the JDBC source whose jndi-name (or name) is jndiName in the server's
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
