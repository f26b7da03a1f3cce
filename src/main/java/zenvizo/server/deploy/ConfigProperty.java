package zenvizo.server.deploy;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * A named configuration value (config-property-name, config-property-value).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ConfigProperty implements Serializable {
	String configPropertyName;
	Object configPropertyValue;

	public String getConfigPropertyName() {
		return configPropertyName;
	}

	public void setConfigPropertyName(String configPropertyName) {
		this.configPropertyName = configPropertyName;
	}

	public Object getConfigPropertyValue() {
		return configPropertyValue;
	}

	public void setConfigPropertyValue(Object configPropertyValue) {
		this.configPropertyValue = configPropertyValue;
	}

	/**
	 * The value of the property named name, or null when cp is null or holds no such property.
	 */
	public static Object getValue(String name, ConfigProperty[] cp) {
		if (cp != null)
			for (ConfigProperty p : cp)
				if (p != null && name.equals(p.getConfigPropertyName()))
					return p.getConfigPropertyValue();
		return null;
	}
}
