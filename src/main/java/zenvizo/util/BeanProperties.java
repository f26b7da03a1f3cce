/*
 * Sets bean properties by reflection from a Properties object, a properties file, or a spec string
 * naming a class and its values. Every path ends in setProperties(Properties, ...): it maps each
 * key through javaName, finds the matching write method among the Introspector's descriptors,
 * converts text with toType and invokes the setter. A failure on one key is printed and the others
 * still run. GetInitializedObject first instantiates the class, then parses the rest of its spec
 * into Properties for the same path.
 */
package zenvizo.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Donne &#224; un bean les valeurs de propri&#233;t&#233;s (cl&#233; = nom de la propri&#233;t&#233;, ou sa forme
 * first-name) ; les cl&#233;s sans setter sont ignor&#233;es. Les textes sont convertis vers le type du
 * setter : String, types primitifs et leurs classes, File, String[] (liste s&#233;par&#233;e par des virgules).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class BeanProperties {

	public static void setProperties(Properties p, Object bean, boolean verbose) {
		PropertyDescriptor[] pd;
		try {
			// Introspection includes inherited setters, so properties declared in superclasses are
			// set too.
			pd = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
		} catch (Exception e) {
			throw new IllegalArgumentException(e.toString());
		}
		// stringPropertyNames covers only keys and values that are Strings, defaults included.
		for (String key : p.stringPropertyNames()) {
			String name = javaName(key);
			for (int i = 0; i < pd.length; i++) {
				Method w = pd[i].getWriteMethod();
				if (w == null || !pd[i].getName().equals(name))
					continue;
				Object v = p.get(key);
				try {
					Class<?> type = w.getParameterTypes()[0];
					// Non-String values go to the setter unconverted. A conversion or invocation
					// failure, e.g. "abc" for an int setter, is caught below and printed, and
					// loading continues.
					w.invoke(bean, (v instanceof String) ? toType((String) v, type) : v);
					if (verbose)
						System.err.println(bean.getClass().getName() + "." + name + "=" + v);
				} catch (Exception e) {
					System.err.println(bean.getClass().getName() + "." + name + "=" + v + ": " + e);
				}
			}
		}
	}

	/** Lit le fichier de propri&#233;t&#233;s ; une erreur de lecture est seulement affich&#233;e. */
	public static void setProperties(String fileName, Object bean, boolean verbose) {
		// Read errors are printed here, while the File overload throws them.
		try {
			setProperties(new File(fileName), bean, verbose);
		} catch (IOException e) {
			System.err.println(fileName + ": " + e);
		}
	}

	public static void setProperties(String fileName, Object bean) {
		setProperties(fileName, bean, false);
	}

	public static void setProperties(File file, Object bean, boolean verbose) throws IOException {
		Properties p = new Properties();
		// Properties.load reads ISO 8859-1 with backslash escapes; the stream is closed before any
		// setter runs.
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		setProperties(p, bean, verbose);
	}

	/**
	 * @param spec "classe" ou "classe,nom=valeur,nom=\"valeur, avec virgule\",..."
	 * @return une instance de la classe (constructeur sans argument) avec ces propri&#233;t&#233;s
	 */
	public static Object GetInitializedObject(String spec) {
		spec = spec.trim();
		int comma = spec.indexOf(',');
		String className = (comma < 0) ? spec : spec.substring(0, comma).trim();
		Object o;
		try {
			// Uses the context class loader; the class needs an accessible no-arg constructor, or
			// the reflective failure becomes IllegalArgumentException.
			o = Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(className + ": " + e);
		}
		if (comma < 0)
			return o;
		Properties p = new Properties();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		// The added comma flushes the last pair through the same branch as the others.
		String rest = spec.substring(comma + 1) + ",";
		for (int i = 0; i < rest.length(); i++) {
			char c = rest.charAt(i);
			// Quotes toggle quoting and are dropped, so commas inside them stay in the value, e.g.
			// a=1,b="x, y" gives a=1 and b=x, y.
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				int eq = sb.indexOf("=");
				// Pairs with no '=' or an empty name are dropped. Names are trimmed but values are
				// not; toType trims them for non-String setters.
				if (eq > 0)
					p.setProperty(sb.substring(0, eq).trim(), sb.substring(eq + 1));
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		setProperties(p, o, false);
		return o;
	}

	/** first-name donne firstName. */
	static String javaName(String key) {
		// Each '-' followed by a character is removed and that character upper-cased, e.g.
		// first-name gives firstName and a-b-c gives aBC; a trailing '-' stays.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			if (c == '-' && i < key.length() - 1)
				sb.append(Character.toUpperCase(key.charAt(++i)));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	static Object toType(String v, Class<?> type) {
		String t = v.trim();
		// String setters get the untrimmed text, while numbers and booleans use the trimmed text.
		if (type == String.class || type == Object.class)
			return v;
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(t);
		if (type == long.class || type == Long.class)
			return Long.valueOf(t);
		// Anything other than "true" in any case gives false rather than an error.
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(t);
		if (type == double.class || type == Double.class)
			return Double.valueOf(t);
		if (type == float.class || type == Float.class)
			return Float.valueOf(t);
		if (type == short.class || type == Short.class)
			return Short.valueOf(t);
		if (type == byte.class || type == Byte.class)
			return Byte.valueOf(t);
		// Only the first character is kept; an empty value throws StringIndexOutOfBoundsException,
		// which the caller prints.
		if (type == char.class || type == Character.class)
			return v.charAt(0);
		if (type == File.class)
			return new File(v);
		// Splits on commas and drops the blanks around them, e.g. "a , b,c" gives a, b and c.
		if (type == String[].class)
			return t.split("\\s*,\\s*");
		throw new IllegalArgumentException("no conversion to " + type.getName());
	}
}
