/*
 * Holds a deployed message-driven bean: its jndi name and its activation properties.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.server.deploy.ActivationConfigProperty;
import zenvizo.util.ClassVersion;

/**
 * Message-driven d&#233;ploy&#233; (entr&#233;e tcp et sa sauvegarde).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class RtMessageDriven {
	String jndiName;
	/**
	 * Read one by one with ActivationConfigProperty.getValue, which accepts a null array.
	 */
	ActivationConfigProperty[] activationConfigProperty;

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public ActivationConfigProperty[] getActivationConfigProperty() {
		return activationConfigProperty;
	}

	public void setActivationConfigProperty(ActivationConfigProperty[] activationConfigProperty) {
		this.activationConfigProperty = activationConfigProperty;
	}
}
