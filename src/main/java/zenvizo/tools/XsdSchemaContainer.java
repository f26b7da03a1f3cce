/*
 * Compiles XSD files with XMLBeans and walks the compiled content models in two ways: generate
 * builds a sample document for the rootTag global element, and order rearranges an existing
 * document into schema order. loadSchema must run first, since both need sts; the setters called
 * before it choose the files, the root and the limits. Namespace prefixes are shared state:
 * loadSchema seeds them from the first schema's xmlns declarations, createElement adds ns1, ns2...
 * for other namespaces as it meets them, and generate declares them all on the root at the end.
 */
package zenvizo.tools;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaLocalAttribute;
import org.apache.xmlbeans.SchemaParticle;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlAnySimpleType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zenvizo.util.ClassVersion;

/**
 * Mod&#232;le d'un sch&#233;ma XSD (compil&#233; par XMLBeans) pour XSDOrderTool : g&#233;n&#232;re le squelette XML
 * de l'&#233;l&#233;ment racine (le texte d'une feuille est le nom de son type, ou la premi&#232;re valeur
 * de son &#233;num&#233;ration) et remet les &#233;l&#233;ments d'un document dans l'ordre du sch&#233;ma.
 * <p>
 * generateAll : tous les &#233;l&#233;ments optionnels et toutes les branches des choix ; sinon les
 * seuls obligatoires et la premi&#232;re branche. maxDepth borne la profondeur, maxRecursive le nombre
 * d'occurrences d'un m&#234;me type sur un chemin, skipXpath les chemins (/racine/a/b) omis.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class XsdSchemaContainer {
	/**
	 * Preferred over schemaAll in loadSchema; when only this is set, loadSchema rebuilds schemaAll
	 * from it and the target namespace.
	 */
	String schemaLocationURI;
	String schemaAll;
	String xsdDirectory;
	String rootTag;
	boolean generateAll;
	boolean debug;
	boolean skipEmptyElements = true;
	boolean skipEmptyAttributs = true;
	String[] skipXpath;
	/**
	 * The root is at depth 1, and fill stops expanding content models once depth reaches this
	 * value. For example, 1 gives only the root with its attributes and 2 adds its direct
	 * children, left unexpanded. The default leaves depth effectively unbounded.
	 */
	int maxDepth = Integer.MAX_VALUE - 1;
	/**
	 * Counts expansions of one type on the current path only. With 1, a type that contains itself
	 * is expanded once; the nested element is still created, but only with its attributes.
	 */
	int maxRecursive = 1;

	/**
	 * Null until loadSchema succeeds; findRoot then returns null, so generate throws and order
	 * throws.
	 */
	SchemaTypeSystem sts;
	/**
	 * Document element of the first schema file only, parsed again with a namespace-aware DOM
	 * parser.
	 */
	Node schemaNode;
	/** namespace -> prefix, in the order found */
	Map<String, String> prefixes = new LinkedHashMap<String, String>();

	public void setSchemaLocationURI(String val) {
		schemaLocationURI = val;
	}

	public void setSchemasDeclaration(String val) {
		schemaAll = val;
	}

	public void setXsdDirectory(String val) {
		xsdDirectory = val;
	}

	public void setRootTag(String val) {
		rootTag = val;
	}

	public void setGenerateAll(boolean val) {
		generateAll = val;
	}

	public void setDebug(boolean val) {
		debug = val;
	}

	public void setSkipEmptyElements(boolean val) {
		skipEmptyElements = val;
	}

	public void setSkipEmptyAttributs(boolean val) {
		skipEmptyAttributs = val;
	}

	public void setSkipXpath(String[] val) {
		skipXpath = val;
	}

	public void setMaxDepth(int val) {
		maxDepth = val;
	}

	public void setMaxRecursive(int val) {
		maxRecursive = val;
	}

	public Node getSchemaNode() {
		return schemaNode;
	}

	/**
	 * Compiles the schema: schemaLocationURI, else the "namespace location" pairs (or single
	 * location) of schemaAll, relative locations being read in xsdDirectory.
	 */
	public void loadSchema() throws Exception {
		List<File> files = new ArrayList<File>();
		if (schemaLocationURI != null) {
			files.add(locate(schemaLocationURI));
		} else if (schemaAll != null) {
			StringTokenizer st = new StringTokenizer(schemaAll);
			List<String> tokens = new ArrayList<String>();
			while (st.hasMoreTokens())
				tokens.add(st.nextToken());
			// One token is a lone location; otherwise tokens are namespace/location pairs and only
			// odd indexes are read. For example, "urn:a a.xsd urn:b b.xsd" gives a.xsd and b.xsd,
			// and a trailing unpaired token is ignored.
			for (int i = tokens.size() == 1 ? 0 : 1; i < tokens.size(); i += 2)
				files.add(locate(tokens.get(i)));
		} else {
			throw new IllegalArgumentException("no schema: schemaLocationURI and schemas declaration are not set");
		}
		XmlObject[] schemas = new XmlObject[files.size()];
		for (int i = 0; i < schemas.length; i++)
			schemas[i] = XmlObject.Factory.parse(files.get(i), new XmlOptions().setLoadLineNumbers());
		// All files are compiled together against the built-in types, so references between them
		// resolve; a compile error throws here and sts keeps its previous value.
		sts = XmlBeans.compileXsd(schemas, XmlBeans.getBuiltinTypeSystem(), new XmlOptions());
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		// Only the first file is read as DOM, so its root attributes supply the prefixes and
		// targetNamespace below.
		Document doc = f.newDocumentBuilder().parse(files.get(0));
		schemaNode = doc.getDocumentElement();
		// Clears prefixes invented during an earlier load, so the ns numbering restarts.
		prefixes.clear();
		// Only for the single-URI form: schemaAll becomes "namespace location", or the location
		// alone when getAttribute finds no target namespace.
		if (schemaAll == null) {
			String ns = ((Element) schemaNode).getAttribute("targetNamespace");
			schemaAll = ns.length() == 0 ? schemaLocationURI : ns + " " + schemaLocationURI;
		}
		// the prefixes the schema itself declares come first
		for (int i = 0; i < schemaNode.getAttributes().getLength(); i++) {
			Node a = schemaNode.getAttributes().item(i);
			// putIfAbsent keeps the first prefix bound to a namespace. The XML Schema namespace
			// itself is excluded, so generated documents never declare it.
			if ("xmlns".equals(a.getPrefix()) && !"http://www.w3.org/2001/XMLSchema".equals(a.getNodeValue()))
				prefixes.putIfAbsent(a.getNodeValue(), a.getLocalName());
		}
		if (debug)
			System.err.println("XsdSchemaContainer: loaded " + files + " global elements " + sts.globalElements().length);
	}

	/**
	 * A relative path not found from the working directory is looked up under xsdDirectory; that
	 * file is returned even if it is also missing, and the parser then reports the failure.
	 */
	private File locate(String location) {
		File f = new File(location);
		if (!f.isAbsolute() && xsdDirectory != null && !f.exists())
			f = new File(xsdDirectory, location);
		return f;
	}

	public String getXmdSchema() {
		return schemaAll;
	}

	/** The prefix of the root element's namespace. */
	public String getNamespacePrefix() {
		// Matches the root by local name in any namespace; a call can register a new nsN prefix as
		// a side effect.
		SchemaGlobalElement root = findRoot(null, rootTag);
		return root == null ? null : getNamespacePrefix(root.getName().getNamespaceURI());
	}

	/** The prefix given to a namespace: the schema's own, else ns1, ns2... ; null for no namespace. */
	public String getNamespacePrefix(String namespace) {
		// Null and empty both mean unqualified, so createElement then makes a plain element.
		if (namespace == null || namespace.length() == 0)
			return null;
		String p = prefixes.get(namespace);
		if (p == null) {
			// The number follows the map size; for example, with one schema prefix already mapped,
			// the next new namespace gets ns2.
			p = "ns" + (prefixes.size() + 1);
			prefixes.put(namespace, p);
		}
		return p;
	}

	public static Node getRootNode(Document doc) {
		return doc.getDocumentElement();
	}

	public void printConfiguration() {
		System.err.println("XsdSchemaContainer: schemaLocationURI=" + schemaLocationURI + " schemas=" + schemaAll
				+ " xsdDirectory=" + xsdDirectory + " rootTag=" + rootTag + " generateAll=" + generateAll
				+ " skipEmptyElements=" + skipEmptyElements + " skipEmptyAttributs=" + skipEmptyAttributs
				+ " maxDepth=" + maxDepth + " maxRecursive=" + maxRecursive
				+ " skipXpath=" + (skipXpath == null ? null : String.join(",", skipXpath)));
	}

	/**
	 * Returns the first global element with a matching local name; a null namespace matches any
	 * namespace, so with same-named roots in several namespaces the order of globalElements
	 * decides.
	 */
	private SchemaGlobalElement findRoot(String namespace, String name) {
		if (sts == null || name == null)
			return null;
		for (SchemaGlobalElement e : sts.globalElements()) {
			if (e.getName().getLocalPart().equals(name)
					&& (namespace == null || namespace.equals(e.getName().getNamespaceURI())))
				return e;
		}
		return null;
	}

	// ----------------------------------------------------------------- generate

	public Document generate() throws Exception {
		SchemaGlobalElement root = findRoot(null, rootTag);
		if (root == null)
			throw new IllegalArgumentException("Could not find a global element with name \"" + rootTag + "\"");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element e = createElement(doc, root.getName());
		doc.appendChild(e);
		// Paths use local names without prefixes, so skipXpath entries look like /root/a/b. seen
		// starts empty for each call and only ever reflects the path being expanded.
		fill(doc, e, root.getType(), "/" + rootTag, 1, new HashMap<SchemaType, Integer>());
		// Declarations are added after filling because createElement registers new prefixes during
		// the walk; the root's own namespace is among them.
		for (Map.Entry<String, String> p : prefixes.entrySet())
			e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + p.getValue(), p.getKey());
		return doc;
	}

	private Element createElement(Document doc, QName name) {
		String prefix = getNamespacePrefix(name.getNamespaceURI());
		if (prefix == null)
			return doc.createElement(name.getLocalPart());
		return doc.createElementNS(name.getNamespaceURI(), prefix + ":" + name.getLocalPart());
	}

	private void fill(Document doc, Element e, SchemaType type, String path, int depth, Map<SchemaType, Integer> seen) {
		for (SchemaLocalAttribute a : attributes(type)) {
			// Attributes are written by local name without a namespace; optional ones are written
			// only with generateAll.
			if (generateAll || a.getUse() == SchemaLocalAttribute.REQUIRED)
				e.setAttribute(a.getName().getLocalPart(), sampleText(a.getType()));
		}
		// Simple types, and complex types with simple content, get sample text and no children.
		// This runs before the depth check, so leaves are filled even at maxDepth.
		if (type.isSimpleType() || type.getContentType() == SchemaType.SIMPLE_CONTENT) {
			e.setTextContent(sampleText(type));
			return;
		}
		// A null content model means an empty or attribute-only type.
		if (type.getContentModel() == null || depth >= maxDepth)
			return;
		Integer n = seen.get(type);
		if (n != null && n >= maxRecursive)
			return;
		seen.put(type, n == null ? 1 : n + 1);
		generateParticle(doc, e, type.getContentModel(), path, depth, seen);
		// Restores the previous count rather than clearing it, so siblings after this subtree see
		// the count from before. For example, T inside T with maxRecursive 2 goes from 1 to 2,
		// back to 1, then is removed.
		if (n == null)
			seen.remove(type);
		else
			seen.put(type, n);
	}

	private void generateParticle(Document doc, Element parent, SchemaParticle p, String path, int depth,
			Map<SchemaType, Integer> seen) {
		// Groups pass path and depth through unchanged; only ELEMENT adds a path step and
		// increases depth.
		switch (p.getParticleType()) {
		case SchemaParticle.ELEMENT:
			// Optional elements (minOccurs 0) are skipped unless generateAll, and each generated
			// element appears once whatever its maxOccurs.
			if (!generateAll && p.getIntMinOccurs() == 0)
				return;
			String childPath = path + "/" + p.getName().getLocalPart();
			if (skipped(childPath))
				return;
			Element c = createElement(doc, p.getName());
			parent.appendChild(c);
			fill(doc, c, p.getType(), childPath, depth + 1, seen);
			return;
		case SchemaParticle.CHOICE:
			SchemaParticle[] options = p.getParticleChildren();
			// Without generateAll only the first branch is emitted; with it, every alternative is
			// emitted one after another.
			for (int i = 0; i < options.length && (generateAll || i == 0); i++)
				generateParticle(doc, parent, options[i], path, depth, seen);
			return;
		case SchemaParticle.SEQUENCE:
		case SchemaParticle.ALL:
			// An optional sequence or all group is dropped entirely unless generateAll.
			if (!generateAll && p.getIntMinOccurs() == 0)
				return;
			for (SchemaParticle child : p.getParticleChildren())
				generateParticle(doc, parent, child, path, depth, seen);
			return;
		default:
			// wildcard: nothing to generate
		}
	}

	/**
	 * Exact string comparison with no patterns; a skipped element is never created, so its whole
	 * subtree disappears with it.
	 */
	private boolean skipped(String path) {
		if (skipXpath != null) {
			for (String s : skipXpath) {
				if (path.equals(s))
					return true;
			}
		}
		return false;
	}

	private static SchemaLocalAttribute[] attributes(SchemaType type) {
		return type.getAttributeModel() == null ? new SchemaLocalAttribute[0] : type.getAttributeModel().getAttributes();
	}

	/** The first enumeration value, else the name of the built-in type the type derives from. */
	static String sampleText(SchemaType type) {
		// For simple content, the text type is the content base type, else the base type. Then the
		// first enumeration value wins; otherwise base types are climbed to the first built-in,
		// e.g. a restriction of xs:string with no enumeration gives "string".
		if (type == null)
			return "";
		if (type.getContentType() == SchemaType.SIMPLE_CONTENT && !type.isSimpleType())
			type = type.getContentBasedOnType() != null ? type.getContentBasedOnType() : type.getBaseType();
		XmlAnySimpleType[] values = type.getEnumerationValues();
		if (values != null && values.length > 0)
			return values[0].getStringValue();
		SchemaType t = type;
		while (t != null && !t.isBuiltinType())
			t = t.getBaseType();
		return t == null || t.getName() == null ? "" : t.getName().getLocalPart();
	}

	// ----------------------------------------------------------------- order

	/**
	 * Puts the elements of doc in the order of the schema, at every level. Elements the schema
	 * does not know are kept after the known ones. Missing mandatory elements (attributes) are
	 * added empty unless skipEmptyElements (skipEmptyAttributs).
	 */
	public Document order(Document doc) throws Exception {
		Element root = doc.getDocumentElement();
		// Tries namespace plus local name, then local name alone, so a root without the schema
		// namespace still matches. getLocalName is null for elements made without namespace
		// support, hence the node-name fallback.
		SchemaGlobalElement ge = findRoot(root.getNamespaceURI(), root.getLocalName() != null ? root.getLocalName() : root.getNodeName());
		if (ge == null)
			ge = findRoot(null, root.getLocalName() != null ? root.getLocalName() : root.getNodeName());
		if (ge == null)
			throw new IllegalArgumentException("Could not find a global element for \"" + root.getNodeName() + "\"");
		// The document is changed in place and the same object is returned.
		orderElement(doc, root, ge.getType());
		return doc;
	}

	private void orderElement(Document doc, Element e, SchemaType type) {
		// Missing required attributes get an empty value only when skipEmptyAttributs is false;
		// existing values are left untouched.
		if (!skipEmptyAttributs) {
			for (SchemaLocalAttribute a : attributes(type)) {
				if (a.getUse() == SchemaLocalAttribute.REQUIRED && !e.hasAttribute(a.getName().getLocalPart()))
					e.setAttribute(a.getName().getLocalPart(), "");
			}
		}
		// Simple or model-less types keep their children as they are.
		if (type.isSimpleType() || type.getContentModel() == null)
			return;
		List<Element> children = new ArrayList<Element>();
		NodeList nl = e.getChildNodes();
		// Iterates backwards so removals don't shift the indexes still to visit, and inserts at 0
		// to keep document order. Whitespace-only text is dropped; other text, comments and
		// processing instructions stay and end up before the re-added elements.
		for (int i = nl.getLength() - 1; i >= 0; i--) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				children.add(0, (Element) n);
				e.removeChild(n);
			} else if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0) {
				e.removeChild(n);
			}
		}
		// orderParticle re-appends matched children in schema order and removes them from the
		// list; what remains is unknown to the schema and goes last, in original order.
		orderParticle(doc, e, type.getContentModel(), children);
		for (Element rest : children)
			e.appendChild(rest);
	}

	private void orderParticle(Document doc, Element parent, SchemaParticle p, List<Element> children) {
		switch (p.getParticleType()) {
		case SchemaParticle.ELEMENT:
			boolean found = false;
			// Takes every child with this name, so repeats stay together in their original order;
			// i-- offsets the removal. If one name occurs twice in a model, the first occurrence
			// gets all matches.
			for (int i = 0; i < children.size(); i++) {
				Element c = children.get(i);
				String local = c.getLocalName() != null ? c.getLocalName() : c.getNodeName();
				String ns = c.getNamespaceURI() == null ? "" : c.getNamespaceURI();
				// QName gives "" for no namespace, which is why a missing child namespace is
				// compared as "".
				if (local.equals(p.getName().getLocalPart()) && ns.equals(p.getName().getNamespaceURI())) {
					children.remove(i--);
					parent.appendChild(c);
					orderElement(doc, c, p.getType());
					found = true;
				}
			}
			// Adds an empty element for a missing required one only when skipEmptyElements is
			// false; it sits at its schema position but is not filled.
			if (!found && !skipEmptyElements && p.getMinOccurs().compareTo(BigInteger.ZERO) > 0)
				parent.appendChild(createElement(doc, p.getName()));
			return;
		case SchemaParticle.SEQUENCE:
		// Every branch of a choice is scanned, so whichever alternative is present keeps its
		// schema position.
		case SchemaParticle.CHOICE:
		case SchemaParticle.ALL:
			for (SchemaParticle child : p.getParticleChildren())
				orderParticle(doc, parent, child, children);
			return;
		default:
		}
	}
}
