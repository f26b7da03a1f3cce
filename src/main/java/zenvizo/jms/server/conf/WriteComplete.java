/*
 * Bean holding the configuration properties of a queue's write-complete action; the setter stores
 * the caller's array as is, and it stays null until set.
 */
package zenvizo.jms.server.conf;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

/**
 * Action de fin d'&#233;criture d'une file (write-complete).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class WriteComplete {
	ConfigProperty[] configProperty;

	public ConfigProperty[] getConfigProperty() {
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty) {
		this.configProperty = configProperty;
	}
}
