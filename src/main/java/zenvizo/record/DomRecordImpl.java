/*
 * Base for records that wrap one DOM element. It creates or adopts the root element, counts its
 * child elements, clears leaf values, deep-copies records and merges documents. Metadata and the
 * touched flag live in fields and also as user data on the element, so any other wrapper of the
 * same element sees them; getMetaData and isTouched fall back to that user data. Parsing and
 * assembling go to XmlParser and XmlAssembler. Subclasses supply create so that clone returns a
 * record of the same kind.
 */
package zenvizo.record;

import java.text.ParseException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

/**
 * Base des enregistrements DOM : l'&#233;l&#233;ment racine, ses m&#233;ta-donn&#233;es et son &#233;tat (touch&#233;).
 */
@ClassVersion(date="15/12/2026", reason="new")
public abstract class DomRecordImpl extends DomElementImpl implements DomRecord {
	private static final long serialVersionUID = 1L;

	/** Les m&#233;ta-donn&#233;es et l'&#233;tat touch&#233; sont aussi gard&#233;s sur l'&#233;l&#233;ment (donn&#233;es utilisateur),
	 * pour toutes les vues qui l'enrobent. */
	static final String META = "zenvizo.record.metaData";
	static final String TOUCHED = "zenvizo.record.touched";
	/**
	 * Cache of the metadata; it may be null while the element's user data still holds the value,
	 * which getMetaData then picks up.
	 */
	DomMetaData metaData;
	boolean touched;
	/**
	 * Unlike metadata and the touched flag, the short description is held only by this wrapper and
	 * is not stored on the element.
	 */
	String shortDescription;

	/** Un enregistrement vide : un document neuf de racine record. */
	DomRecordImpl() {
		super(newDocument().createElement("record"));
		// Appending the new element to its document makes it the document element, which
		// setRecordName and addData rely on.
		document.appendChild(element);
	}

	/** @param n un &#233;l&#233;ment, ou un document (sa racine est prise) */
	DomRecordImpl(Node n) {
		super(root(n));
	}

	static Element root(Node n) {
		// A Document gives its document element. Any other node must be an Element or the cast
		// throws ClassCastException. A null node passes through as null.
		return (n instanceof Document) ? ((Document) n).getDocumentElement() : (Element) n;
	}

	static Document newDocument() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// The checked configuration error is rethrown unchecked, so the constructor and clone
			// need not declare it.
			throw new IllegalStateException(e.toString());
		}
	}

	/** @return un enregistrement de la m&#234;me sorte sur e */
	abstract DomRecordImpl create(Element e);

	@Override
	public DomMetaData getMetaData() {
		// Reads metadata left on the element by another wrapper and caches it once found; a null
		// result is looked up again on the next call.
		if (metaData == null && element != null)
			metaData = (DomMetaData) element.getUserData(META);
		return metaData;
	}

	@Override
	public void setMetaData(DomMetaData md) {
		metaData = md;
		// Stored with no handler, so every wrapper of this element sees it, but the DOM does not
		// carry it to imported copies, which is why clone copies it itself.
		element.setUserData(META, md, null);
	}

	@Override
	public DomMetaData createMetaData() {
		return new DomMetaDataImpl();
	}

	@Override
	public String getRecordName() {
		return getElementName();
	}

	/** Renomme l'&#233;l&#233;ment racine. */
	@Override
	public void setRecordName(String name) {
		// renameNode may return a different node instead of renaming in place, so the field takes
		// its result. The null namespace gives an element with no namespace.
		element = (Element) document.renameNode(element, null, name);
	}

	@Override
	public String getRecordShortDescription() {
		return shortDescription;
	}

	@Override
	public void setRecordShortDescription(String description) {
		shortDescription = description;
	}

	@Override
	public int size() {
		int n = 0;
		// Only element children count, so <r> <a/>x<b/></r> has size 2: text, comments and
		// whitespace are skipped.
		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE)
				n++;
		}
		return n;
	}

	/** @return le document de l'&#233;l&#233;ment port&#233; */
	public Document getDocument() {
		return document;
	}

	/** @return l'&#233;l&#233;ment DOM port&#233; */
	public Object getRaw() {
		return element;
	}

	/** @param raw l'&#233;l&#233;ment (ou le document) &#224; porter */
	public void setRaw(Object raw) {
		element = root((Node) raw);
		document = element.getOwnerDocument();
	}

	public boolean isTouched() {
		// True if this wrapper touched the record or if any wrapper put the TOUCHED user data on
		// the same element.
		return touched || element.getUserData(TOUCHED) != null;
	}

	public void touch() {
		touched = true;
		element.setUserData(TOUCHED, Boolean.TRUE, null);
	}

	/** Vide la valeur de toutes les feuilles. */
	public void clearValues() {
		clear(element);
		// Both copies of the flag are reset, so isTouched reports the record as unfilled again.
		touched = false;
		element.setUserData(TOUCHED, null, null);
	}

	static void clear(Element e) {
		// Recurses down to leaves (elements without child elements) and empties only their values;
		// composites keep their structure.
		if (!hasElements(e)) {
			new DomDataImpl(e).setValue(null);
			return;
		}
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE)
				clear((Element) c);
		}
	}

	/** Ajoute en fin un &#233;l&#233;ment vide nomm&#233; name. */
	public DomData addData(String name) {
		// The element is created by the record's document, appended after all existing children
		// and returned wrapped as a leaf.
		return new DomDataImpl((Element) element.appendChild(document.createElement(name)));
	}

	@Override
	public boolean parse(Object data) throws ParseException {
		return new XmlParser().parse(data, this, null);
	}

	@Override
	public Object assemble() {
		return new XmlAssembler().assemble(this, null, null);
	}

	/** @return une copie profonde dans un document neuf, avec une copie des m&#233;ta-donn&#233;es */
	@Override
	public Object clone() {
		Document d = newDocument();
		// A deep import into a fresh document detaches the copy, so later edits to the clone never
		// reach the original tree.
		Element e = (Element) d.importNode(element, true);
		copyUserData(element, e);
		d.appendChild(e);
		DomRecordImpl r = create(e);
		// The root metadata is cloned as well, so changing the copy's properties leaves the
		// original's alone; the touched state carries over.
		if (getMetaData() != null)
			r.setMetaData((DomMetaData) metaData.clone());
		if (isTouched())
			r.touch();
		return r;
	}

	/** Recopie sur la copie les m&#233;ta-donn&#233;es des &#233;l&#233;ments imbriqu&#233;s. */
	static void copyUserData(Node from, Node to) {
		// Walks both trees in step, relying on importNode having kept the same child order. Each
		// element's metadata is cloned onto its twin and the walk recurses, so metadata at every
		// depth is copied.
		for (Node a = from.getFirstChild(), b = to.getFirstChild(); a != null && b != null;
				a = a.getNextSibling(), b = b.getNextSibling()) {
			if (a.getNodeType() != Node.ELEMENT_NODE)
				continue;
			DomMetaData md = (DomMetaData) a.getUserData(META);
			if (md != null)
				b.setUserData(META, md.clone(), null);
			copyUserData(a, b);
		}
	}

	/**
	 * Fusionne le document src dans target (n&#339;uds cr&#233;&#233;s par doc) : sous la racine, une feuille de
	 * src donne sa valeur &#224; la premi&#232;re feuille de m&#234;me nom de target, un &#233;l&#233;ment compos&#233; est
	 * fusionn&#233; de m&#234;me dans son homonyme, ce qui manque &#224; target y est ajout&#233;. Le type des
	 * m&#233;ta-donn&#233;es du destinataire n'est pas utilis&#233; par cette fusion.
	 */
	static void merge(Document doc, Document target, Document src, int type) {
		// Only the children of the two roots are merged; the target root keeps its own name and
		// attributes.
		merge(doc, target.getDocumentElement(), src.getDocumentElement());
	}

	static void merge(Document doc, Element target, Element src) {
		for (Node c = src.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) c;
			// Only the first target child with the tag is used. So src <a>1</a><a>2</a> into
			// target <a>0</a> sets it to 1 and then to 2, leaving a single <a>2</a>.
			java.util.List<Element> same = DomMappedRecordImpl.children(target, e.getTagName());
			// A missing counterpart, or a leaf meeting a composite, appends a deep copy of the src
			// element. The import goes through doc because the src nodes belong to another
			// document.
			if (same.isEmpty() || hasElements(e) != hasElements(same.get(0)))
				target.appendChild(doc.importNode(e, true));
			else if (hasElements(e))
				merge(doc, same.get(0), e);
			else
				new DomDataImpl(same.get(0)).setValue(getText(e));
		}
	}
}
