/*
 * Holds one name/value activation property of a message-driven bean, with a lookup helper that
 * searches an array of them by name.
 */
package zenvizo.server.deploy;

import zenvizo.util.ClassVersion;

/**
 * Propri&#233;t&#233; d'activation d'un message-driven.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ActivationConfigProperty {
	String activationConfigPropertyName;
	Object activationConfigPropertyValue;

	public String getActivationConfigPropertyName() {
		return activationConfigPropertyName;
	}

	public void setActivationConfigPropertyName(String activationConfigPropertyName) {
		this.activationConfigPropertyName = activationConfigPropertyName;
	}

	public Object getActivationConfigPropertyValue() {
		return activationConfigPropertyValue;
	}

	public void setActivationConfigPropertyValue(Object activationConfigPropertyValue) {
		this.activationConfigPropertyValue = activationConfigPropertyValue;
	}

	/**
	 * Valeur de la propri&#233;t&#233; nomm&#233;e, ou null si elle est absente.
	 */
	public static Object getValue(String name, ActivationConfigProperty[] props) {
		// A null array gives null. The first element with that exact, case-sensitive name wins,
		// and a match whose value is null also gives null, so the caller cannot tell it from an
		// absent name.
		for (int i = 0; props != null && i < props.length; i++) {
			if (name.equals(props[i].getActivationConfigPropertyName())) {
				return props[i].getActivationConfigPropertyValue();
			}
		}
		return null;
	}
}
