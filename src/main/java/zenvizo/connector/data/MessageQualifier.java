/*
 * Serializable pairing of a template MsgIndexedRecord, whose meta data describes one message of a
 * group, with an enable flag. display turns both into readable text.
 */
package zenvizo.connector.data;

import java.io.Serializable;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.util.ClassVersion;

/**
 * La d&#233;finition d'un message d'un groupe : son enregistrement mod&#232;le (champs et m&#233;ta-donn&#233;es)
 * et son activation.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MessageQualifier implements Serializable {
	private static final long serialVersionUID = 1L;

	MsgIndexedRecord record;
	boolean enable;

	public MsgIndexedRecord getRecord() {
		return record;
	}

	public void setRecord(MsgIndexedRecord record) {
		this.record = record;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/** @return la d&#233;finition en texte : le message, ses m&#233;ta-donn&#233;es puis un champ par ligne */
	public String display() {
		// Requires a record to be set. The output is a header line such as message ORD
		// enable=true, then the meta data's toString on the next line, then each field on its own
		// line indented by two spaces.
		StringBuilder sb = new StringBuilder("message ").append(record.getRecordName()).append(" enable=")
				.append(enable).append('\n').append(record.getMetaData());
		for (int i = 0; i < record.getMetaData().size(); i++) {
			MsgField f = (MsgField) record.getMetaData().get(i);
			sb.append("\n  ").append(f);
		}
		return sb.toString();
	}
}
