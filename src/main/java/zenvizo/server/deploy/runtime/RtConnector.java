/*
 * Holds a connector deployed under a jndi name together with its runtime properties;
 * ZenvizoRa.getRtConnector looks it up by that name.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;
import zenvizo.server.deploy.ConfigProperty;

/**
 * Connecteur d&#233;ploy&#233; sous un nom JNDI, avec ses propri&#233;t&#233;s d'ex&#233;cution.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class RtConnector {
	String jndiName;
	ConfigProperty[] configProperty;

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public ConfigProperty[] getConfigProperty() {
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty) {
		this.configProperty = configProperty;
	}
}
