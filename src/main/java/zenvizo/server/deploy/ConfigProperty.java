package zenvizo.server.deploy;

import zenvizo.util.ClassVersion;

/**
 * Propri&#233;t&#233; de configuration nomm&#233;e et typ&#233;e d'un descripteur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ConfigProperty {
	String configPropertyName;
	String configPropertyType;
	Object configPropertyValue;

	public String getConfigPropertyName() {
		return configPropertyName;
	}

	public void setConfigPropertyName(String configPropertyName) {
		this.configPropertyName = configPropertyName;
	}

	public String getConfigPropertyType() {
		return configPropertyType;
	}

	public void setConfigPropertyType(String configPropertyType) {
		this.configPropertyType = configPropertyType;
	}

	public Object getConfigPropertyValue() {
		return configPropertyValue;
	}

	public void setConfigPropertyValue(Object configPropertyValue) {
		this.configPropertyValue = configPropertyValue;
	}

	/**
	 * Valeur texte de la propri&#233;t&#233; nomm&#233;e, ou null si elle est absente.
	 */
	public static String getStringValue(String name, ConfigProperty[] props) {
		for (int i = 0; props != null && i < props.length; i++) {
			if (name.equals(props[i].getConfigPropertyName())) {
				Object v = props[i].getConfigPropertyValue();
				return v == null ? null : v.toString();
			}
		}
		return null;
	}
}
