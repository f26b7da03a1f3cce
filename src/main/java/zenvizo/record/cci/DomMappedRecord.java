/*
 * Name-based access to a record's child elements, next to the MappedRecord contract. A plain name
 * yields one child, while a string containing a slash is evaluated as XPath and always yields an
 * array, even for a single match.
 */
package zenvizo.record.cci;

import javax.resource.cci.MappedRecord;

import zenvizo.util.ClassVersion;

/**
 * Vue par nom d'un enregistrement DOM.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DomMappedRecord extends DomRecord, MappedRecord {
	/**
	 * @param path un nom, ou un chemin XPath qui contient un / (a/b, /racine/a, //a...)
	 * @return pour un nom, le premier sous-&#233;l&#233;ment de ce nom (null si absent) ; pour un chemin, un
	 *         DomElement[] de tous les &#233;l&#233;ments atteints depuis la racine
	 */
	Object get(String path);

	DomElement getFirst(String name);

	/** @return la valeur du premier sous-&#233;l&#233;ment name, null s'il est absent ou n'est pas une feuille */
	Object getFirstValue(String name);

	/**
	 * Gives the ordered list view of the same record, for position-based access to its children.
	 */
	DomIndexedRecord getIndexedRecord();

	/** Ajoute en fin un &#233;l&#233;ment vide nomm&#233; name. */
	DomData addData(String name);

	/** Ajoute value (un DomElement ou une valeur) comme nouvel &#233;l&#233;ment name, apr&#232;s le dernier de ce nom. */
	void add(String name, Object value);
}
