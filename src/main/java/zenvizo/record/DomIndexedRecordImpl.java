/*
 * Presents an element's element children as a java.util.List. Every List method builds a throwaway
 * View, an AbstractList whose get, set, add, remove and size read and edit the DOM directly, so
 * nothing is cached and every change shows at once. Children are found by walking siblings and
 * counting elements only, so access by index is linear. Text and comment nodes are skipped by the
 * indexes but stay in the DOM.
 */
package zenvizo.record;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.util.ClassVersion;

/**
 * Vue en liste d'un enregistrement DOM : get(i) rend le i-&#232;me sous-&#233;l&#233;ment, une feuille en
 * DomDataImpl, un sous-enregistrement en DomIndexedRecordImpl. Les &#233;l&#233;ments ajout&#233;s sont des
 * DomElementImpl ; les modifications passent dans le DOM.
 */
@ClassVersion(date="15/12/2026", reason="new")
@SuppressWarnings({"rawtypes", "unchecked"})
public class DomIndexedRecordImpl extends DomRecordImpl implements DomIndexedRecord {
	private static final long serialVersionUID = 1L;

	public DomIndexedRecordImpl() {
		super();
	}

	public DomIndexedRecordImpl(Node n) {
		super(n);
	}

	@Override
	DomRecordImpl create(Element e) {
		return new DomIndexedRecordImpl(e);
	}

	Element child(int index) {
		// Counts element children only: with children text, <a/>, comment, <b/>, index 1 is <b/>.
		// A negative index, or one past the last element, reaches the throw.
		int i = 0;
		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && i++ == index)
				return (Element) c;
		}
		throw new IndexOutOfBoundsException("" + index);
	}

	/** @return le n&#339;ud d'un DomElementImpl, import&#233; dans ce document au besoin */
	Node node(Object o) {
		// Only DomElementImpl values can be stored; anything else, null included, is rejected. A
		// node from this document is returned as is, so inserting it moves it from its current
		// parent; a node from another document is deep-imported with its user data, and the
		// original stays where it was.
		if (!(o instanceof DomElementImpl))
			throw new IllegalArgumentException(o == null ? "null" : o.getClass().getName());
		Element e = ((DomElementImpl) o).element;
		if (e.getOwnerDocument() == document)
			return e;
		Node n = document.importNode(e, true);
		copyUserData(e, n);
		return n;
	}

	/** La liste des sous-&#233;l&#233;ments, sur laquelle s'appuient les it&#233;rateurs et la recherche. */
	final class View extends AbstractList {
		@Override
		public Object get(int index) {
			// Wrapping with mapped=false keeps nested records as list views.
			return wrap(child(index), false);
		}

		@Override
		public int size() {
			return DomIndexedRecordImpl.this.size();
		}

		@Override
		public Object set(int index, Object o) {
			Element old = child(index);
			// The new node takes the old one's place, and the returned wrapper holds the detached
			// old element.
			element.replaceChild(node(o), old);
			return wrap(old, false);
		}

		@Override
		public void add(int index, Object o) {
			// An index equal to size() appends (insertBefore with null); a smaller index inserts
			// before the element now at that index; a larger one throws from child().
			// AbstractList's add(o) calls this with size(), so it appends.
			element.insertBefore(node(o), (index == size()) ? null : child(index));
		}

		@Override
		public Object remove(int index) {
			// The returned wrapper holds the element, now detached from this record.
			return wrap((Element) element.removeChild(child(index)), false);
		}
	}

	@Override
	public Object get(int index) {
		// A View has no state of its own beyond the outer record, so creating one per call costs
		// little.
		return new View().get(index);
	}

	@Override
	public Object set(int index, Object o) {
		return new View().set(index, o);
	}

	@Override
	public void add(int index, Object o) {
		new View().add(index, o);
	}

	@Override
	public boolean add(Object o) {
		return new View().add(o);
	}

	@Override
	public Object remove(int index) {
		return new View().remove(index);
	}

	@Override
	public boolean remove(Object o) {
		// AbstractList searches with equals, which compares wrapped elements, so this removes the
		// child wrapping the same DOM node as o.
		return new View().remove(o);
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean contains(Object o) {
		// Matches by wrapped node identity, so a wrapper over a copy of a child is not found.
		return new View().contains(o);
	}

	@Override
	public int indexOf(Object o) {
		return new View().indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return new View().lastIndexOf(o);
	}

	@Override
	public Iterator iterator() {
		return new View().iterator();
	}

	@Override
	public ListIterator listIterator() {
		return new View().listIterator();
	}

	@Override
	public ListIterator listIterator(int index) {
		return new View().listIterator(index);
	}

	@Override
	public List subList(int from, int to) {
		// The sublist is backed by a fresh View, so edits made through it change the DOM.
		return new View().subList(from, to);
	}

	@Override
	public Object[] toArray() {
		return new View().toArray();
	}

	@Override
	public Object[] toArray(Object[] a) {
		return new View().toArray(a);
	}

	@Override
	public boolean containsAll(Collection c) {
		return new View().containsAll(c);
	}

	@Override
	public boolean addAll(Collection c) {
		// Every element of c must be a DomElementImpl, or node() throws partway, leaving the
		// earlier additions in place.
		return new View().addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection c) {
		return new View().addAll(index, c);
	}

	@Override
	public boolean removeAll(Collection c) {
		return new View().removeAll(c);
	}

	@Override
	public boolean retainAll(Collection c) {
		return new View().retainAll(c);
	}

	@Override
	public void clear() {
		// AbstractList.clear removes by index through the View, so only element children go and
		// text nodes stay.
		new View().clear();
	}

	@Override
	public String toString() {
		return XmlUtility.toXml(element);
	}
}
