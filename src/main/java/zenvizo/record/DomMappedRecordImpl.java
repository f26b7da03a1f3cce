/*
 * Presents an element's children as a Map keyed by tag name. A plain name returns the first
 * matching child, wrapped with mapped=true so nested records stay map views; a key containing '/'
 * is evaluated as XPath from this element and returns every matching element as a DomElement[].
 * Writes go straight into the DOM: add inserts after the last child of that name, put rewrites or
 * replaces the first one, and remove drops the first. keySet, values and entrySet come from a
 * snapshot copied at call time, so changes made through them never reach the DOM.
 */
package zenvizo.record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.ClassVersion;

/**
 * Vue par nom d'un enregistrement DOM : la cl&#233; est le nom d'un sous-&#233;l&#233;ment ; une feuille est
 * rendue en DomDataImpl, un sous-enregistrement en DomMappedRecordImpl. Un chemin XPath (avec un /,
 * relatif &#224; la racine) rend un DomElement[].
 */
@ClassVersion(date="15/12/2026", reason="new")
@SuppressWarnings({"rawtypes", "unchecked"})
public class DomMappedRecordImpl extends DomRecordImpl implements DomMappedRecord {
	private static final long serialVersionUID = 1L;

	public DomMappedRecordImpl() {
		super();
	}

	public DomMappedRecordImpl(Node n) {
		super(n);
	}

	@Override
	DomRecordImpl create(Element e) {
		return new DomMappedRecordImpl(e);
	}

	/** @return la vue en liste du m&#234;me &#233;l&#233;ment, avec les m&#234;mes m&#233;ta-donn&#233;es */
	@Override
	public DomIndexedRecord getIndexedRecord() {
		// Shares the element and the metadata object, so changes made through either view show in
		// the other.
		DomIndexedRecordImpl r = new DomIndexedRecordImpl(element);
		r.metaData = metaData;
		return r;
	}

	// Direct element children with that tag, in document order; a null name matches every element
	// child.
	static List<Element> children(Element e, String name) {
		List<Element> l = new ArrayList<Element>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(((Element) c).getTagName())))
				l.add((Element) c);
		}
		return l;
	}

	@Override
	public Object get(String path) {
		// With no '/', the key is a child name: "amount" gives the first <amount> or null. With
		// one, such as "lines/line", every <line> under <lines> is returned as an array, even for
		// a single match or none.
		if (path.indexOf('/') < 0) {
			return getFirst(path);
		}
		NodeList nl;
		try {
			nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, element, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			// A malformed expression surfaces as IllegalArgumentException carrying the path.
			throw new IllegalArgumentException(path + ": " + e);
		}
		List<DomElement> l = new ArrayList<DomElement>();
		for (int i = 0; i < nl.getLength(); i++) {
			// Non-element results, such as attributes or text selected by the expression, are
			// dropped.
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				l.add(wrap((Element) nl.item(i), true));
		}
		return l.toArray(new DomElement[l.size()]);
	}

	@Override
	public Object get(Object key) {
		// The key is cast to String, so a key of any other type throws ClassCastException.
		return get((String) key);
	}

	@Override
	public DomElement getFirst(String name) {
		List<Element> l = children(element, name);
		return l.isEmpty() ? null : wrap(l.get(0), true);
	}

	@Override
	public Object getFirstValue(String name) {
		DomElement e = getFirst(name);
		// Null both when the child is missing and when it is a sub-record, and also for a leaf
		// with no text.
		return (e instanceof DomData) ? ((DomData) e).getValue() : null;
	}

	@Override
	public void add(String name, Object value) {
		Node n;
		// A wrapper value is inserted as its own node (moved if it belongs to this document, a
		// deep-imported copy otherwise) and keeps its own tag, so name only decides where it goes;
		// any other value becomes a new <name> element holding its toString text, or an empty one
		// for null.
		if (value instanceof DomElementImpl) {
			n = ((DomElementImpl) value).element;
			if (n.getOwnerDocument() != document)
				n = document.importNode(n, true);
		} else {
			n = document.createElement(name);
			if (value != null)
				n.appendChild(document.createTextNode(value.toString()));
		}
		List<Element> l = children(element, name);
		// Placing it right after the last <name> keeps same-named children together: with children
		// a, b, a, c, add("a", v) puts the new one before c. With no <name> yet, it is appended at
		// the end.
		element.insertBefore(n, l.isEmpty() ? null : l.get(l.size() - 1).getNextSibling());
	}

	/** Donne value au premier sous-&#233;l&#233;ment key, cr&#233;&#233; s'il manque ; un DomElementImpl le remplace. */
	@Override
	public Object put(Object key, Object value) {
		String name = (String) key;
		DomElement old = getFirst(name);
		if (old == null) {
			add(name, value);
			return null;
		}
		// The previous value is the text of a leaf or the wrapper of a sub-record, and null when
		// the key was new.
		Object ret = (old instanceof DomData) ? ((DomData) old).getValue() : old;
		if (value instanceof DomElementImpl) {
			Node n = ((DomElementImpl) value).element;
			element.replaceChild((n.getOwnerDocument() == document) ? n : document.importNode(n, true),
					((DomElementImpl) old).element);
		} else {
			// Any other value replaces the old element's children with text through a temporary
			// DomDataImpl, which also flattens a sub-record into plain text.
			new DomDataImpl(((DomElementImpl) old).element).setValue(value);
		}
		return ret;
	}

	@Override
	public Object remove(Object key) {
		// Only the first child with that name is removed, so containsKey can still be true
		// afterwards.
		DomElement old = getFirst((String) key);
		if (old != null)
			element.removeChild(((DomElementImpl) old).element);
		return old;
	}

	@Override
	public boolean containsKey(Object key) {
		return !children(element, (String) key).isEmpty();
	}

	@Override
	public boolean containsValue(Object value) {
		// The snapshot's values are wrappers compared by node, so a plain string never matches a
		// leaf's text.
		return values().contains(value);
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public void putAll(Map m) {
		// Each entry goes through put, so only the first child of each name is changed.
		for (Object o : m.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public void clear() {
		// Removes element children only; text nodes between them stay.
		for (Element e : children(element, null))
			element.removeChild(e);
	}

	/** @return une copie : le premier sous-&#233;l&#233;ment de chaque nom, dans l'ordre */
	Map snapshot() {
		// Duplicate names keep only their first element: children a, b, a give the keys a and b,
		// in that order.
		Map m = new LinkedHashMap();
		for (Element e : children(element, null)) {
			if (!m.containsKey(e.getTagName()))
				m.put(e.getTagName(), wrap(e, true));
		}
		return m;
	}

	@Override
	public Set keySet() {
		return snapshot().keySet();
	}

	@Override
	public Collection values() {
		return snapshot().values();
	}

	@Override
	public Set entrySet() {
		return snapshot().entrySet();
	}

	@Override
	public String toString() {
		return XmlUtility.toXml(element);
	}
}
