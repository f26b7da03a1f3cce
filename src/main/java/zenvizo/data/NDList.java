/*
 * Named list built from one element: its name, its attributes as Properties, and its child entries
 * in the order they were added. getEntries returns the live list itself, so changes made through
 * it show in the NDList. ParseProperties turns a single "name=value" text into a one-entry
 * Properties.
 */
package zenvizo.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zenvizo.util.ClassVersion;

/**
 * Liste de donn&#233;es nomm&#233;es : ce que donne XMLJava pour un &#233;l&#233;ment sans classe Java. Le nom est
 * celui de l'&#233;l&#233;ment, les propri&#233;t&#233;s ses attributs, les entr&#233;es ses sous-&#233;l&#233;ments dans l'ordre.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class NDList implements Serializable {
	private static final long serialVersionUID = 1L;

	String name;
	Properties properties;
	List<NDEntry> entries = new ArrayList<NDEntry>();

	/**
	 * @param f "nom=valeur"
	 * @return la paire dans des Properties (valeur vide sans '=')
	 */
	public static Properties ParseProperties(String f) {
		Properties p = new Properties();
		// The split is on the first '=', so later ones stay in the value: "a = b=c" gives the key
		// "a" and the value " b=c", with the key trimmed but the value not. Without '=', the
		// trimmed text becomes a key with an empty value.
		int eq = f.indexOf('=');
		if (eq < 0)
			p.setProperty(f.trim(), "");
		else
			p.setProperty(f.substring(0, eq).trim(), f.substring(eq + 1));
		return p;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public void add(NDEntry entry) {
		entries.add(entry);
	}

	public List<NDEntry> getEntries() {
		return entries;
	}

	@Override
	public String toString() {
		// Prints the name, the attributes if set, then the entry list through each
		// NDEntry.toString.
		return name + (properties == null ? "" : properties.toString()) + entries;
	}
}
