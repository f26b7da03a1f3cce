/*
 * A leaf of a record: getName gives its element name, and its value is the element's text, read
 * and written as an Object.
 */
package zenvizo.record.cci;

import zenvizo.util.ClassVersion;

/**
 * Une feuille d'un enregistrement DOM : un &#233;l&#233;ment sans sous-&#233;l&#233;ment, dont le texte est la valeur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DomData extends DomElement {
	String getName();

	/** @return le texte de l'&#233;l&#233;ment, null s'il est vide */
	Object getValue();

	/** Une valeur null vide l'&#233;l&#233;ment. */
	void setValue(Object value);
}
