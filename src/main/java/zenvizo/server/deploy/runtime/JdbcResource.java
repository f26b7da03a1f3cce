/*
 * Holds one JDBC database: how to connect to it (driver class, url, user, password) and the named
 * sources that point to it. It is serializable. Each source's link back to this resource is filled
 * in later by Resources.crossReference, never here.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * A JDBC database: driver class, url, user and password, with the named sources that use it.
 *
 * <pre>
 * &lt;jdbc-resource&gt;
 *   &lt;driver-class&gt;org.h2.Driver&lt;/driver-class&gt;
 *   &lt;url&gt;jdbc:h2:${zenvizo.base}/db/h2/work&lt;/url&gt;
 *   &lt;user&gt;sa&lt;/user&gt;
 *   &lt;password&gt;&lt;/password&gt;
 *   &lt;jdbc-source&gt;&lt;name&gt;work&lt;/name&gt;&lt;jndi-name&gt;jdbc/work&lt;/jndi-name&gt;&lt;/jdbc-source&gt;
 * &lt;/jdbc-resource&gt;
 * </pre>
 */
@ClassVersion(date="15/12/2026", reason="new")
public class JdbcResource implements Serializable {
	String driverClass;
	String url;
	String user;
	/**
	 * Kept as given, so an empty element gives an empty or null password depending on the reader.
	 */
	String password;
	/**
	 * Each source is found by Resources.getAnyJdbcSource through its name or its jndi name.
	 */
	JdbcSource[] jdbcSource;

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public JdbcSource[] getJdbcSource() {
		return jdbcSource;
	}

	public void setJdbcSource(JdbcSource[] jdbcSource) {
		this.jdbcSource = jdbcSource;
	}
}
