/*
 * Holds one named deployment property and applies arrays of them to beans. configure turns each
 * non-null value into text and hands it, one property at a time, to Propertization.load. It falls
 * back to a String setter declared by the bean's own class when that fails. The static getters
 * search an array by exact name, first match first.
 */
package zenvizo.server.deploy;

import java.beans.Introspector;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Properties;

import zenvizo.util.ClassVersion;
import zenvizo.util.Propertization;

/**
 * Propri&#233;t&#233; de configuration d'un descripteur de d&#233;ploiement (config-property : nom et valeur).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ConfigProperty implements Serializable {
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
	 * Positionne chaque propri&#233;t&#233; sur le bean par son setter ("Format" ou "format" appelle setFormat),
	 * valeur (sous sa forme texte) convertie selon le type du setter (voir {@link Propertization#load}). Une propri&#233;t&#233; sans
	 * setter public passe par le setter String d&#233;clar&#233; par la classe du bean, quel que soit son acc&#232;s ; sans
	 * setter, elle est ignor&#233;e si ignoreUnknown, sinon NoSuchMethodException.
	 */
	public static void configure(Object bean, ConfigProperty[] props, boolean ignoreUnknown) throws Exception {
		for (ConfigProperty cp : props) {
			// Properties with a null value are skipped and never reach the bean.
			if (cp.getConfigPropertyValue() == null)
				continue;
			// A fresh Properties object per entry ties a failure to the single property being set.
			Properties p = new Properties();
			// Introspector.decapitalize turns "Format" into "format" but leaves "URL" unchanged,
			// because its first two letters are uppercase.
			String name = Introspector.decapitalize(cp.getConfigPropertyName());
			p.setProperty(name, cp.getConfigPropertyValue().toString());
			try {
				Propertization.load(bean, p);
			} catch (NoSuchMethodException nsme) {
				// setter non public du bean lui-m&#234;me (ex. XsltTransformer.setStylesheet)
				try {
					// Rebuilds the setter name, for example "format" into "setFormat".
					// getDeclaredMethod sees only the bean's own class and only a String
					// parameter, so an inherited setter is not found here.
					Method m = bean.getClass().getDeclaredMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class);
					// Needed to call a non-public setter; exceptions thrown by the setter itself
					// propagate out of configure.
					m.setAccessible(true);
					m.invoke(bean, p.getProperty(name));
				} catch (NoSuchMethodException e) {
					// Rethrows the exception from Propertization.load, not the one from the
					// fallback lookup.
					if (!ignoreUnknown)
						throw nsme;
				}
			}
		}
	}
	/**
	 * The value of the property named name, or null when cp is null or holds no such property.
	 */
	public static Object getValue(String name, ConfigProperty[] cp) {
		// Null entries in the array are skipped; the first entry with that name wins.
		if (cp != null)
			for (ConfigProperty p : cp)
				if (p != null && name.equals(p.getConfigPropertyName()))
					return p.getConfigPropertyValue();
		return null;
	}
	/**
	 * Valeur texte de la propri&#233;t&#233; nomm&#233;e, ou null si elle est absente.
	 */
	public static String getStringValue(String name, ConfigProperty[] props) {
		Object v = getValue(name, props);
		// The value's text form: for example an Integer 5 gives "5", and an absent name gives
		// null.
		return v == null ? null : v.toString();
	}
}
