/*
 * CCI IndexedRecord extended with access to the message's MsgMetaData and a public clone.
 * MessageIndexedRecord.clone relies on this clone to copy nested records without knowing their
 * class.
 */
package zenvizo.connector.cci;

import javax.resource.cci.IndexedRecord;

import zenvizo.util.ClassVersion;

/**
 * Un message vu en liste : la valeur i est celle du champ i de ses m&#233;ta-donn&#233;es (une valeur, un
 * sous-enregistrement ou un tableau de r&#233;p&#233;titions).
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface MsgIndexedRecord extends IndexedRecord {
	MsgMetaData getMetaData();

	/** @return une copie, avec ses propres m&#233;ta-donn&#233;es et sous-enregistrements */
	Object clone();
}
