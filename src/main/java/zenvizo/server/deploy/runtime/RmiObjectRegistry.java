/*
 * Holds the config properties of the server's RMI registry, null when none are set.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

/**
 * Registre RMI du serveur (rmi-object-registry de server.xml).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class RmiObjectRegistry {
	ConfigProperty[] configProperty;

	public ConfigProperty[] getConfigProperty() {
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty) {
		this.configProperty = configProperty;
	}
}
