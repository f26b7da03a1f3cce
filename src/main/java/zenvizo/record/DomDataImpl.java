/*
 * A leaf element whose value is its text: getValue joins the text and CDATA children, and setValue
 * replaces every child with a single text node.
 */
package zenvizo.record;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zenvizo.record.cci.DomData;
import zenvizo.util.ClassVersion;

/**
 * Une feuille d'enregistrement DOM : la valeur est le texte de l'&#233;l&#233;ment.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DomDataImpl extends DomElementImpl implements DomData, Cloneable {
	private static final long serialVersionUID = 1L;

	public DomDataImpl(Element e) {
		super(e);
	}

	@Override
	public String getName() {
		return getElementName();
	}

	@Override
	public Object getValue() {
		return getText(element);
	}

	@Override
	public void setValue(Object value) {
		// Every child is removed first, sub-elements included, so setValue(null) leaves an empty
		// element, and getValue then returns null.
		Node c;
		while ((c = element.getFirstChild()) != null)
			element.removeChild(c);
		if (value != null)
			element.appendChild(document.createTextNode(value.toString()));
	}

	/** @return une copie de l'&#233;l&#233;ment, hors de l'arbre */
	@Override
	public Object clone() {
		// Deep clone: the copy keeps the same owner document but has no parent, so editing it
		// never touches the original element.
		return new DomDataImpl((Element) element.cloneNode(true));
	}

	@Override
	public String toString() {
		return getName() + "=" + getValue();
	}
}
