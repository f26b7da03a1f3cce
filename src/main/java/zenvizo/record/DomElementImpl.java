/*
 * Base wrapper around one DOM element and its owner document; the record subclasses build on it.
 * The static helpers decide how a child is wrapped (leaf or record) and extract text. Wrappers are
 * created afresh on every access, so equality and hashing follow the wrapped element rather than
 * the wrapper object.
 */
package zenvizo.record;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zenvizo.record.cci.DomElement;
import zenvizo.util.ClassVersion;

/**
 * Un &#233;l&#233;ment DOM vu comme DomElement ; les sous-&#233;l&#233;ments sont enrob&#233;s &#224; la demande.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DomElementImpl implements DomElement {
	private static final long serialVersionUID = 1L;

	Element element;
	/**
	 * Cached at construction; subclasses use it to create new nodes and to import nodes from other
	 * documents.
	 */
	Document document;

	DomElementImpl(Element e) {
		element = e;
		document = (e == null) ? null : e.getOwnerDocument();
	}

	@Override
	public String getElementName() {
		return element.getTagName();
	}

	@Override
	public String getAttribute(String name) {
		// The hasAttribute check returns null for an absent attribute, which keeps it apart from
		// an attribute present with an empty value.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	@Override
	public void setAttribute(String name, String value) {
		// A null value removes the attribute, so a later getAttribute gives null again.
		if (value == null)
			element.removeAttribute(name);
		else
			element.setAttribute(name, value);
	}

	/** @return true si l'&#233;l&#233;ment a des sous-&#233;l&#233;ments */
	static boolean hasElements(Node n) {
		// Only element children count, so text, comments and CDATA are ignored: <a>text</a> has no
		// sub-elements and counts as a leaf.
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE)
				return true;
		}
		return false;
	}

	/**
	 * Enrobe un &#233;l&#233;ment : une feuille en DomDataImpl, un &#233;l&#233;ment avec sous-&#233;l&#233;ments en
	 * DomMappedRecordImpl ou DomIndexedRecordImpl selon la vue du parent.
	 */
	static DomElementImpl wrap(Element e, boolean mapped) {
		// For example, <amount>12</amount> becomes a DomDataImpl, while <line><qty>1</qty></line>
		// becomes a record view of the kind the parent asked for.
		if (!hasElements(e))
			return new DomDataImpl(e);
		return mapped ? new DomMappedRecordImpl(e) : new DomIndexedRecordImpl(e);
	}

	/** @return le texte des enfants texte, null s'il n'y en a pas */
	static String getText(Node n) {
		// Joins the direct text and CDATA children and skips sub-elements: <a>x<b/>y</a> gives
		// "xy". The builder is created lazily, and a result with no characters is returned as
		// null.
		StringBuilder sb = null;
		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node c = nl.item(i);
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (sb == null)
					sb = new StringBuilder();
				sb.append(c.getNodeValue());
			}
		}
		return (sb == null || sb.length() == 0) ? null : sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Two wrappers created separately over the same node are equal, and hashCode uses the
		// element's hash so it agrees with this.
		return (o instanceof DomElementImpl) && ((DomElementImpl) o).element == element;
	}

	@Override
	public int hashCode() {
		return element == null ? 0 : element.hashCode();
	}

	@Override
	public String toString() {
		return XmlUtility.toXml(element);
	}
}
