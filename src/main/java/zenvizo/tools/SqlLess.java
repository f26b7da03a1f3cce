package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Connexion JDBC sans serveur d'application : une source JDBC nomm&#233;e est lue dans
 * ${zenvizo.base}/conf/jdbc-sources.properties (&lt;nom&gt;.url, &lt;nom&gt;.user, &lt;nom&gt;.password).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SqlLess {

	private String jdbcSource;
	private String url;
	private String user;
	private String password;

	public void setJdbcSource(String jdbcSource) {
		this.jdbcSource = jdbcSource;
	}

	/**
	 * reads the url, user and password of the jdbc source
	 */
	public void loadDataSource() throws Exception {
		Properties p = new Properties();
		File f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}jdbc-sources.properties"));
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		url = StringUtility.parseSystemProperty(p.getProperty(jdbcSource + ".url"));
		if (url == null) {
			throw new SQLException("jdbc source " + jdbcSource + " not found in " + f);
		}
		user = p.getProperty(jdbcSource + ".user");
		password = p.getProperty(jdbcSource + ".password");
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}
}
