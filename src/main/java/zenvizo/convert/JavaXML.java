/*
 * Serializes an object graph to an XML String by recursive descent. convert picks the root element
 * name and starts write, which dispatches on the kind of value, and writeBean feeds bean
 * properties back into write. All output goes into one StringBuilder, with indentation driven by
 * the nesting level passed down. The inProgress map is shared across the recursion, so convert is
 * synchronized and clears the map first. Options set through setFormat persist between
 * conversions.
 */
package zenvizo.convert;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.record.DelegateRec;
import zenvizo.record.XmlUtility;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

/**
 * Writes a Java bean as an XML document that XMLJava reads back. Each read/write property is an
 * element; arrays repeat the element, collections hold &lt;name-e&gt; items (N-u-l-l for a null),
 * maps one element per key, byte[] is base64 with a content-type attribute, dates are ISO 8601,
 * records are copied as they are, an NDList gives its entries. Options (setFormat): allow-java-encodings
 * (firstName is written first-name, true), class-comments (&lt;!--JavaClass x.Y--&gt; in each bean,
 * true), xml-header (true), indent (2), initial-indent (0), exclude=property (repeatable).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class JavaXML extends AbstractConverter implements Converter {
	static final String[] inType = {"java.lang.Object", "zenvizo.data.NDList"};
	static final String[] outType = {"java.lang.String"};
	static final String[] outMime = {"application/xml", "text/xml"};

	String rootName;
	boolean javaEncodings = true;
	boolean classComments = true;
	boolean xmlHeader = true;
	int indent = 2;
	int initialIndent = 0;
	Set<String> excludes = new HashSet<String>();
	CharEntity entities = new CharEntity("UTF-8");
	/**
	 * Identity-keyed set of the objects on the current write path. A value already in it is
	 * skipped, which stops a cycle such as a parent bean reachable from its child.
	 */
	IdentityHashMap<Object, Object> inProgress = new IdentityHashMap<Object, Object>();

	public JavaXML() {
		setAccepted("in", "type", inType);
		setAccepted("out", "type", outType);
		setAccepted("out", "mime", outMime);
	}

	/** @param root the name of the root element */
	public JavaXML(String root) {
		this();
		rootName = root;
	}

	@Override
	public void setFormat(String f) {
		Properties p = NDList.ParseProperties(f);
		Enumeration<?> e = p.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val = p.getProperty(key).trim();
			if (key.equals("allow-java-encodings")) {
				// Boolean options are switched off only by the exact text false; any other value,
				// including an empty one, turns them on. A non-numeric indent throws
				// NumberFormatException. Exclusions only accumulate across calls.
				javaEncodings = !"false".equals(val);
			} else if (key.equals("class-comments")) {
				classComments = !"false".equals(val);
			} else if (key.equals("xml-header")) {
				xmlHeader = !"false".equals(val);
			} else if (key.equals("indent")) {
				indent = Integer.parseInt(val);
			} else if (key.equals("initial-indent")) {
				initialIndent = Integer.parseInt(val);
			} else if (key.equals("exclude")) {
				excludes.add(val);
			}
		}
	}

	/**
	 * @param in the bean
	 * @param out not used
	 * @return the XML String
	 */
	@Override
	public synchronized Object convert(Object in, Object out) {
		StringBuilder sb = new StringBuilder();
		if (xmlHeader) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
		String name = rootName;
		// Without a root name, an NDList supplies its own name. Otherwise the class name is
		// decapitalized and then hyphenated, so OrderLine becomes orderLine and then order-line.
		if (name == null) {
			name = (in instanceof NDList) ? ((NDList) in).getName()
					: xmlName(Introspector.decapitalize(in.getClass().getSimpleName()));
		}
		inProgress.clear();
		write(sb, name, in, null, 0);
		return sb.toString();
	}

	/** firstName gives first-name when allow-java-encodings is on (XMLJava reads both). */
	String xmlName(String prop) {
		// Every uppercase letter after the first character becomes a hyphen plus its lowercase
		// form, so firstName gives first-name. The first character is kept as it is.
		if (!javaEncodings) {
			return prop;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < prop.length(); i++) {
			char c = prop.charAt(i);
			if (i > 0 && Character.isUpperCase(c)) {
				sb.append('-').append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	void newLine(StringBuilder sb, int level) {
		// With both indents at 0 or below, no newline is ever added and the whole document stays
		// on one line.
		if (indent <= 0 && initialIndent <= 0) {
			return;
		}
		if (sb.length() > 0) {
			sb.append('\n');
		}
		// Indentation is initialIndent plus level times indent spaces; with indent 2 and
		// initial-indent 4, level 3 gets 10 spaces.
		for (int i = initialIndent + level * indent; i > 0; i--) {
			sb.append(' ');
		}
	}

	void open(StringBuilder sb, String name, Properties attrs, int level) {
		newLine(sb, level);
		sb.append('<').append(name);
		if (attrs != null) {
			for (String k : attrs.stringPropertyNames()) {
				sb.append(' ').append(k).append("=\"").append(text(attrs.getProperty(k))).append('"');
			}
		}
		sb.append('>');
	}

	void close(StringBuilder sb, String name, int level) {
		newLine(sb, level);
		sb.append("</").append(name).append('>');
	}

	String text(String s) {
		return (String) entities.convert(s, null);
	}

	static boolean isSimple(Object v) {
		return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character
				|| v instanceof Class || v instanceof Date || v instanceof File || v instanceof Enum;
	}

	String simpleText(Object v) {
		if (v instanceof Class) {
			return ((Class<?>) v).getName();
		}
		if (v instanceof Date) {
			// Dates are written as ISO offset date-times in the system zone, such as
			// 2018-07-06T10:15:30.123+02:00, a form ISOTime can parse back.
			return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(((Date) v).toInstant().atZone(ZoneId.systemDefault()));
		}
		if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		}
		return v.toString();
	}

	void write(StringBuilder sb, String name, Object v, Properties attrs, int level) {
		// A null value produces no element at all, not even an empty one.
		if (v == null) {
			return;
		}
		if (isSimple(v)) {
			open(sb, name, attrs, level);
			sb.append(text(simpleText(v))).append("</").append(name).append('>');
			return;
		}
		if (v instanceof byte[]) {
			newLine(sb, level);
			sb.append('<').append(name).append(" content-type=\"application/octet-stream\">");
			sb.append(Base64.getEncoder().encodeToString((byte[]) v)).append("</").append(name).append('>');
			return;
		}
		if (v.getClass().isArray()) {
			// Each element becomes a sibling with the same name at the same level, and a null
			// element is written as the N-u-l-l marker string. Primitive arrays are boxed by
			// Array.get, and an empty array writes nothing.
			for (int i = 0; i < Array.getLength(v); i++) {
				Object o = Array.get(v, i);
				write(sb, name, (o == null) ? "N-u-l-l" : o, null, level);
			}
			return;
		}
		// an empty collection would be read back with one blank item: it is left out
		if (inProgress.containsKey(v) || (v instanceof Collection && ((Collection<?>) v).isEmpty())) {
			return;
		}
		// Added before the children are written and removed at the end. The same object may
		// therefore appear again in another branch, just not inside itself.
		inProgress.put(v, v);
		open(sb, name, attrs, level);
		int start = sb.length();
		if (v instanceof DomRecord) {
			sb.append(XmlUtility.toXml(DelegateRec.getRaw((DomRecord) v)));
		} else if (v instanceof Collection) {
			for (Iterator<?> it = ((Collection<?>) v).iterator(); it.hasNext();) {
				Object o = it.next();
				// Items sit one level deeper under the name with -e appended, so lines gives
				// lines-e items.
				write(sb, name + "-e", (o == null) ? "N-u-l-l" : o, null, level + 1);
			}
		} else if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				write(sb, e.getKey().toString(), e.getValue(), null, level + 1);
			}
		} else if (v instanceof NDList) {
			for (NDEntry e : ((NDList) v).getEntries()) {
				// Entry properties become attributes, and a null entry value is written as an
				// empty string so the element still appears.
				write(sb, e.getName(), (e.getValue() == null) ? "" : e.getValue(), e.getProperties(), level + 1);
			}
		} else {
			writeBean(sb, v, level + 1);
		}
		// An element with no content gets its end tag right after the start tag on the same line;
		// otherwise the end tag goes on its own indented line.
		if (sb.length() > start) {
			close(sb, name, level);
		} else {
			sb.append("</").append(name).append('>');
		}
		inProgress.remove(v);
	}

	void writeBean(StringBuilder sb, Object v, int level) {
		if (classComments) {
			newLine(sb, level);
			sb.append("<!--").append(XMLJava.javaClassMark).append(v.getClass().getName()).append("-->");
		}
		PropertyDescriptor[] pd;
		try {
			pd = Introspector.getBeanInfo(v.getClass()).getPropertyDescriptors();
		} catch (Exception e) {
			throw new IllegalArgumentException(e.toString());
		}
		for (int i = 0; i < pd.length; i++) {
			Method read = pd[i].getReadMethod();
			String name = pd[i].getName();
			String xname = xmlName(name);
			// Only properties with both a getter and a setter are written, so getClass, which has
			// no setter, never produces an element. An exclusion may name either form, such as
			// firstName or first-name.
			if (read == null || pd[i].getWriteMethod() == null || excludes.contains(name) || excludes.contains(xname)) {
				continue;
			}
			Object o;
			try {
				o = read.invoke(v);
			} catch (Exception e) {
				// A getter that throws is skipped silently, and the remaining properties are still
				// written.
				continue;
			}
			write(sb, xname, o, null, level);
		}
	}
}
