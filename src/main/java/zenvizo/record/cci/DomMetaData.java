/*
 * Property-style metadata contract, shaped so a Properties subclass can implement it: get, put and
 * getProperty match inherited methods, and the named getters read fixed keys. clone is redeclared
 * public so holders can copy metadata, as record cloning does.
 */
package zenvizo.record.cci;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * Les m&#233;ta-donn&#233;es d'un enregistrement DOM : des propri&#233;t&#233;s (parser, key, recordKey, type,
 * validator, options de l'assembleur...).
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DomMetaData extends Serializable, Cloneable {
	Object get(Object key);

	Object put(Object key, Object value);

	String getProperty(String key);

	Object putProperty(String key, String value);

	/** @return la propri&#233;t&#233; parser : le nom de la classe RecordParser */
	String getParser();

	/** @return la propri&#233;t&#233; type, 0 si absente */
	int getType();

	/** @return la propri&#233;t&#233; recordKey */
	String getRecordKey();

	/** @return la propri&#233;t&#233; key */
	String getKey();

	/** @return la propri&#233;t&#233; validator */
	String getValidator();

	Object clone();
}
