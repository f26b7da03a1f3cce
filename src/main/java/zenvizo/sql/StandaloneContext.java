/*
 * Opens JDBC connections with no running server. getConnection reads resources.xml under the
 * zenvizo.base system property and turns it into Resources through XMLJava, then finds the source
 * by name. It passes that source's resource to prepareEnv, which loads the driver and fills a
 * Properties, and getConnection hands that Properties to Driver.connect.
 */
package zenvizo.sql;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/**
 * JDBC resources outside the server: a JdbcResource, or a JDBC source named in
 * ${zenvizo.base}/conf/resources.xml.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class StandaloneContext {

	/**
	 * Returns the driver (java.sql.Driver) of res, and puts in props its url ("driver-url", ${...}
	 * system properties expanded), user and password. dsName is the source name, or null.
	 */
	public static Object prepareEnv(JdbcResource res, String dsName, Properties props) throws Exception {
		if (res == null)
			throw new IllegalArgumentException("no jdbc resource for " + dsName);
		// The driver class is loaded and initialized through the thread's context class loader and
		// built with its no-argument constructor; a missing class or constructor surfaces as the
		// thrown Exception.
		Object drv = Class.forName(res.getDriverClass(), true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
		props.setProperty("driver-url", StringUtility.parseSystemProperty(res.getUrl()));
		if (res.getUser() != null)
			props.setProperty("user", res.getUser());
		if (res.getPassword() != null)
			props.setProperty("password", res.getPassword());
		return drv;
	}

	/**
	 * A new connection to the JDBC source of ${zenvizo.base}/conf/resources.xml whose name or
	 * jndi-name is name.
	 */
	public static Connection getConnection(String name) throws Exception {
		String path = System.getProperty("zenvizo.base") + File.separator + "conf" + File.separator + "resources.xml";
		Resources res = (Resources)new XMLJava().convert(FileContent.getContentAsString(path), new Resources());
		res.crossReference();
		JdbcSource js = res.getAnyJdbcSource(name);
		if (js == null)
			throw new SQLException("jdbc source " + name + " not found in " + path);
		Properties props = new Properties();
		Driver drv = (Driver)prepareEnv(js.getResource(), name, props);
		// remove both yields the url and takes it out of props, so only user and password reach
		// the driver as connection properties; Driver.connect returns null when the driver does
		// not accept that url.
		return drv.connect((String)props.remove("driver-url"), props);
	}
}
