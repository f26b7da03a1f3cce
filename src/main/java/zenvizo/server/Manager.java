package zenvizo.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import zenvizo.util.ClassVersion;

/**
 * Acc&#232;s aux ressources du serveur : JDBC connections by JNDI name. Outside a container (no
 * DataSource bound under the name or java:comp/env/name), the system properties name.url,
 * name.user and name.password give the JDBC connection, e.g. -Djdbc/work.url=jdbc:h2:./db/work.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Manager {
	private static final Manager instance = new Manager();

	public static Manager getInstance() {
		return instance;
	}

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
		if (url == null)
			throw new SQLException("no DataSource '" + jndiName + "' and no system property " + jndiName + ".url");
		return DriverManager.getConnection(url, System.getProperty(jndiName + ".user", ""), System.getProperty(jndiName + ".password", ""));
	}
}
