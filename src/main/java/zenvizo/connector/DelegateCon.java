/*
 * Static factory that returns a new MessageIndexedRecord with no values and a fresh MsgMetaData
 * that has no fields.
 */
package zenvizo.connector;

import zenvizo.util.ClassVersion;

/**
 * Fabrique des enregistrements de message.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DelegateCon {

	/** @return un message vide, avec des m&#233;ta-donn&#233;es vides */
	public static MessageIndexedRecord createMessageIndexedRecord() {
		return new MessageIndexedRecord();
	}
}
