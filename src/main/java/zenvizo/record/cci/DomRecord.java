/*
 * Contract of a record backed by a DOM element, joining the connector Record interface with
 * element access. Metadata is attached through get and set, and the XML round trip goes through
 * parse and assemble.
 */
package zenvizo.record.cci;

import java.text.ParseException;

import javax.resource.cci.Record;

import zenvizo.util.ClassVersion;

/**
 * Un enregistrement port&#233; par un &#233;l&#233;ment DOM.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DomRecord extends Record, DomElement {
	DomMetaData getMetaData();

	void setMetaData(DomMetaData md);

	/** @return de nouvelles m&#233;ta-donn&#233;es vides */
	DomMetaData createMetaData();

	/** @return le nombre de sous-&#233;l&#233;ments */
	int size();

	/** Remplit l'enregistrement avec un document XML (XmlParser). */
	boolean parse(Object data) throws ParseException;

	/** @return l'enregistrement en XML (XmlAssembler, options des m&#233;ta-donn&#233;es) */
	Object assemble();
}
