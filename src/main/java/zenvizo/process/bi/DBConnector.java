/*
 * Opens JDBC connections through DriverManager using a resource's driver class, URL and
 * credentials, and closes them while ignoring errors.
 */
package zenvizo.process.bi;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.util.ClassVersion;

/**
 * Connexions JDBC aux ressources d&#233;clar&#233;es (JdbcResource : driverClass, url, user, password).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DBConnector {

	/**
	 * Ouvre une connexion sur la ressource de la source ; user et password, s'ils ne sont pas null,
	 * remplacent ceux de la ressource.
	 */
	public static Connection getConnection(JdbcResource rsrc, JdbcSource ds, String user, String password) throws SQLException, ClassNotFoundException {
		// Loading the class by name lets a self-registering driver register with DriverManager; a
		// null or empty name skips this and relies on drivers already registered.
		if (rsrc.getDriverClass() != null && rsrc.getDriverClass().length() > 0)
			Class.forName(rsrc.getDriverClass());
		// Each override is chosen on its own: user "app" with a null password connects as "app"
		// using the resource's password.
		return DriverManager.getConnection(rsrc.getUrl(), user != null ? user : rsrc.getUser(), password != null ? password : rsrc.getPassword());
	}

	public static void closeConnection(Connection con) {
		try {
			// Close errors are ignored, so callers get no signal that closing failed.
			con.close();
		} catch (SQLException ignore) {
		}
	}
}
