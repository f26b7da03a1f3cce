/*
 * Holds the config properties of an external system; it is serializable so it can be passed whole.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

/**
 * Configuration of an external system: its config properties.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ExternalConfig implements Serializable {
	ConfigProperty[] configProperty;

	public ConfigProperty[] getConfigProperty() {
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty) {
		this.configProperty = configProperty;
	}
}
