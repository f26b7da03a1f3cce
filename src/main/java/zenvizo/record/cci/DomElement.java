/*
 * Common view of any record node, leaf or record: the element name plus attribute access, where
 * null means an absent attribute in both directions.
 */
package zenvizo.record.cci;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * Un &#233;l&#233;ment d'un enregistrement DOM : son nom et ses attributs.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DomElement extends Serializable {
	String getElementName();

	/** @return la valeur de l'attribut, null s'il est absent */
	String getAttribute(String name);

	/** Une valeur null retire l'attribut. */
	void setAttribute(String name, String value);
}
