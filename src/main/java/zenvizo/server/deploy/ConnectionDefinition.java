/*
 * Holds one connection definition of a resource adapter: the class name of its managed connection
 * factory and the properties that go with it.
 */
package zenvizo.server.deploy;

import zenvizo.util.ClassVersion;

/**
 * D&#233;finition de connexion d'un ra.xml : classe de la ManagedConnectionFactory et ses propri&#233;t&#233;s.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ConnectionDefinition {
	String managedconnectionfactoryClass;
	/**
	 * May be null when none are given; ConfigProperty.getValue accepts a null array.
	 */
	ConfigProperty[] configProperty;

	public String getManagedconnectionfactoryClass() {
		return managedconnectionfactoryClass;
	}

	public void setManagedconnectionfactoryClass(String managedconnectionfactoryClass) {
		this.managedconnectionfactoryClass = managedconnectionfactoryClass;
	}

	public ConfigProperty[] getConfigProperty() {
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty) {
		this.configProperty = configProperty;
	}
}
