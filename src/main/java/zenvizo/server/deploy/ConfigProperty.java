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

	/**
	 * Gives each property to the bean's setter of that name (first letter lower-cased), the text
	 * value converted to the setter's type.
	 * @param verbose prints each value set
	 */
	public static void configure(Object bean, ConfigProperty[] props, boolean verbose) {
		java.util.Properties p = new java.util.Properties();
		for (int i = 0; props != null && i < props.length; i++) {
			if (props[i].getConfigPropertyName() != null && props[i].getConfigPropertyValue() != null) {
				p.setProperty(java.beans.Introspector.decapitalize(props[i].getConfigPropertyName()), props[i].getConfigPropertyValue().toString());
			}
		}
		zenvizo.util.BeanProperties.setProperties(p, bean, verbose);
	}
}
