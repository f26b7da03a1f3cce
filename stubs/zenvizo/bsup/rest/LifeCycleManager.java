/*
 * STAND-IN: the product's process runtime, which starts each process's REST server, is not in
 * this project. Here the REST server of a process is read from
 * ${zenvizo.base}/conf/rest-servers.properties: a line "process=url providerClass" per process.
 */
package zenvizo.bsup.rest;

import java.io.FileInputStream;
import java.util.Properties;

import zenvizo.rest.Server;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date="15/12/2026", reason="stand-in")
public class LifeCycleManager {

	/**
	 * @return the REST server of the process, null if none
	 */
	public static Server getAllServers(String process) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}rest-servers.properties"))) {
			p.load(in);
		} catch (Exception e) {
			return null;
		}
		String[] s = StringUtility.toArray(p.getProperty(process), " ", true);
		if (s.length == 0 || s[0].length() == 0) {
			return null;
		}
		return new Server(s[0], s.length > 1 ? s[1] : null);
	}
}
