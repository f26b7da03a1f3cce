/*
 * Static factory that keeps the record implementation classes out of callers' code. It returns
 * list-style (indexed) or name-style (mapped) record views over a new or a given DOM node, creates
 * metadata objects, and hands back the DOM node carried by a record.
 */
package zenvizo.record;

import org.w3c.dom.Node;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

/**
 * Fabrique des enregistrements DOM et de leurs m&#233;ta-donn&#233;es.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DelegateRec {

	/** @return un enregistrement vide (racine record) */
	public static DomIndexedRecord createIndexedRecord() {
		return new DomIndexedRecordImpl();
	}

	/** @param n l'&#233;l&#233;ment (ou le document) port&#233;, sans copie */
	public static DomIndexedRecord createIndexedRecord(Node n) {
		return new DomIndexedRecordImpl(n);
	}

	public static DomMappedRecord createMappedRecord() {
		return new DomMappedRecordImpl();
	}

	public static DomMappedRecord createMappedRecord(Node n) {
		return new DomMappedRecordImpl(n);
	}

	public static DomMetaData createMetaData() {
		return new DomMetaDataImpl();
	}

	/** @return des m&#233;ta-donn&#233;es neuves pour rec */
	public static DomMetaData createMetaData(DomRecordImpl rec) {
		// Delegates to the record's own createMetaData, so metadata creation follows that record's
		// implementation.
		return rec.createMetaData();
	}

	/** @return l'&#233;l&#233;ment DOM port&#233; par rec */
	public static Node getRaw(DomRecord rec) {
		// Casts to DomRecordImpl, so a record from any other implementation throws
		// ClassCastException.
		return (Node) ((DomRecordImpl) rec).getRaw();
	}
}
