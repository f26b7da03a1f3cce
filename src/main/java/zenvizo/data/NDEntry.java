/*
 * One named value read from an element, kept with that element's attributes; it has no setters.
 * toString renders the name, then the attributes when present, then "=value", e.g.
 * code{type=x}=42.
 */
package zenvizo.data;

import java.io.Serializable;
import java.util.Properties;

import zenvizo.util.ClassVersion;

/**
 * Une entr&#233;e nomm&#233;e d'un NDList : un nom, une valeur et les attributs de l'&#233;l&#233;ment lu.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class NDEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	String name;
	Object value;
	Properties properties;

	public NDEntry(String name, Object value, Properties attrs) {
		this.name = name;
		this.value = value;
		this.properties = attrs;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public Properties getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return name + (properties == null ? "" : properties.toString()) + "=" + value;
	}
}
