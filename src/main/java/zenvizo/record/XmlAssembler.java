/*
 * Serializes a record's DOM element to an XML string by a recursive walk. assemble first reads
 * every option into fields, with metadata winning over the passed properties, and the writing
 * methods then read those fields. An instance therefore holds the settings of its latest call and
 * serves one call at a time.
 */
package zenvizo.record;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;
import zenvizo.util.ClassVersion;
import zenvizo.util.FormatString;

/**
 * &#201;crit un enregistrement DOM en XML. Options, lues dans les m&#233;ta-donn&#233;es puis dans les
 * propri&#233;t&#233;s : header (d&#233;claration XML, false), indent (false), tab (2), initial-indent (""),
 * condensed (&lt;a/&gt; pour un &#233;l&#233;ment vide, true), generate-all (false : les feuilles vides sans
 * attribut sont omises ; true), stringFormatter (classe FormatString des textes ; sinon &amp; &lt; &gt; "
 * et les caract&#232;res au-del&#224; de '~' sont &#233;crits en entit&#233;s).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class XmlAssembler implements RecordAssembler {
	/**
	 * When true, every element, comment and processing instruction starts on a new line, indented
	 * by initialIndent plus one tab per level.
	 */
	boolean indent;
	boolean condensed;
	boolean generateAll;
	String tab;
	String initialIndent;
	FormatString formatter;

	@Override
	public Object assemble(DomRecord record, Properties props, Object container) throws IllegalArgumentException {
		DomMetaData md = record.getMetaData();
		indent = "true".equals(option(md, props, "indent", "false"));
		condensed = "true".equals(option(md, props, "condensed", "true"));
		generateAll = "true".equals(option(md, props, "generate-all", "true"));
		// tab is a number of spaces, so 4 gives four spaces per level; a non-numeric value throws
		// NumberFormatException.
		tab = " ".repeat(Integer.parseInt(option(md, props, "tab", "2").trim()));
		initialIndent = option(md, props, "initial-indent", "");
		String f = option(md, props, "stringFormatter", null);
		try {
			// The formatter class is loaded by name and built with its no-argument constructor.
			// Any failure, including a class that is not a FormatString, becomes
			// IllegalArgumentException.
			formatter = (f == null) ? null : (FormatString) Class.forName(f).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("stringFormatter " + f + ": " + e);
		}
		StringBuilder sb = new StringBuilder();
		if ("true".equals(option(md, props, "header", "false")))
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// The record must be a DomRecordImpl; the walk starts at its element at level 0.
		write((Node) ((DomRecordImpl) record).getRaw(), sb, 0);
		return sb.toString();
	}

	static String option(DomMetaData md, Properties props, String key, String def) {
		// Metadata first, then props, then the default, so indent=false in metadata wins over
		// indent=true in props.
		String v = (md == null) ? null : md.getProperty(key);
		if (v == null && props != null)
			v = props.getProperty(key);
		return (v == null) ? def : v;
	}

	void newLine(StringBuilder sb, int level) {
		if (!indent)
			return;
		// No newline before the first output, so an indented document does not start with a blank
		// line. After the header, though, the root goes on a new line.
		if (sb.length() > 0)
			sb.append('\n');
		sb.append(initialIndent);
		for (int i = 0; i < level; i++)
			sb.append(tab);
	}

	String text(String s, boolean attribute) {
		// With a formatter, only the double quote is escaped here, and only for attributes; all
		// other escaping is left to the formatter.
		if (formatter != null)
			return attribute ? formatter.format(s).replace("\"", "&quot;") : formatter.format(s);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"' && attribute)
				sb.append("&quot;");
			else if (c > '~' || (attribute && c < ' ')) {
				int cp = s.codePointAt(i);
				sb.append("&#").append(cp).append(';');
				// A surrogate pair is written as one reference to its code point, and the low
				// surrogate is then skipped.
				i += Character.charCount(cp) - 1;
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	void write(Node n, StringBuilder sb, int level) {
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE: {
			Element e = (Element) n;
			boolean structured = DomElementImpl.hasElements(e);
			NamedNodeMap attrs = e.getAttributes();
			// Without generate-all, a leaf with no attributes and no text is dropped entirely,
			// whether it was <a/> or <a></a>.
			if (!generateAll && !structured && attrs.getLength() == 0 && DomElementImpl.getText(e) == null)
				return;
			newLine(sb, level);
			sb.append('<').append(e.getTagName());
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				sb.append(' ').append(a.getNodeName()).append("=\"").append(text(a.getNodeValue(), true)).append('"');
			}
			// An element with no child at all closes at once, as <a/> when condensed or as <a></a>
			// otherwise.
			if (e.getFirstChild() == null) {
				sb.append(condensed ? "/>" : "></" + e.getTagName() + ">");
				return;
			}
			sb.append('>');
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
				write(c, sb, level + 1);
			// Only elements with child elements get their closing tag on its own line; a leaf
			// stays on one line as <a>text</a>.
			if (structured)
				newLine(sb, level);
			sb.append("</").append(e.getTagName()).append('>');
			return;
		}
		case Node.TEXT_NODE: {
			String v = n.getNodeValue();
			// entre des sous-elements, les blancs font place a l'indentation
			if (indent && v.trim().length() == 0 && DomElementImpl.hasElements(n.getParentNode()))
				return;
			sb.append(text(v, false));
			return;
		}
		case Node.CDATA_SECTION_NODE:
			// CDATA content is copied as is, without escaping.
			sb.append("<![CDATA[").append(n.getNodeValue()).append("]]>");
			return;
		case Node.COMMENT_NODE:
			newLine(sb, level);
			sb.append("<!--").append(n.getNodeValue()).append("-->");
			return;
		case Node.PROCESSING_INSTRUCTION_NODE:
			newLine(sb, level);
			sb.append("<?").append(n.getNodeName()).append(' ').append(n.getNodeValue()).append("?>");
			return;
		case Node.ENTITY_REFERENCE_NODE:
			// Entity references are written back by name, not expanded.
			sb.append('&').append(n.getNodeName()).append(';');
			return;
		default:
			return;
		}
	}
}
