/*
 * Computes the position and length of fixed-length message records from their field metadata,
 * recursing into nested records.
 */
package zenvizo.convert;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.util.ClassVersion;

/**
 * Calculs sur les messages &#224; longueur fixe.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MessageUtility {

	/** @return la position du premier champ du message, -1 s'il n'en a pas ou si elle n'est pas fix&#233;e */
	public static int getFirstPosition(MsgIndexedRecord rec) {
		// The first metadata entry is cast to MsgField for its position; empty metadata gives -1.
		return (rec.getMetaData().size() == 0) ? -1 : ((MsgField) rec.getMetaData().get(0)).getPosition();
	}

	/**
	 * @return la longueur du message : celle de ses m&#233;ta-donn&#233;es si elle est donn&#233;e, sinon la somme
	 *         des longueurs de ses champs (celle d'un sous-enregistrement calcul&#233;e de m&#234;me)
	 */
	public static int recordLength(MsgIndexedRecord rec) {
		// A positive declared length wins outright; with zero or less, the fields are summed.
		if (rec.getMetaData().getLength() > 0)
			return rec.getMetaData().getLength();
		int len = 0;
		for (int i = 0; i < rec.getMetaData().size(); i++) {
			// Metadata entries past rec.size() have no value and count by their field length; a
			// mapped record is unwrapped and measured recursively. Negative lengths count as 0, so
			// fields 5, -1 and 3 give 8.
			Object v = (i < rec.size()) ? rec.get(i) : null;
			if (v instanceof MsgMappedRecord)
				v = ((MsgMappedRecord) v).getIndexedRecord();
			if (v instanceof MsgIndexedRecord)
				len += recordLength((MsgIndexedRecord) v);
			else
				len += Math.max(0, ((MsgField) rec.getMetaData().get(i)).getLength());
		}
		return len;
	}
}
