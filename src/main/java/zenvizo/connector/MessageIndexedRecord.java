/*
 * Message record whose values sit in the ArrayList itself, where position i matches field i of its
 * MsgMetaData. It also keeps a name, a short description and the raw data it came from. clone
 * copies nested records, and toString labels each value with its field name.
 */
package zenvizo.connector;

import java.util.ArrayList;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.util.ClassVersion;

/**
 * Un message en liste de valeurs, d&#233;crit par ses {@link MsgMetaData}, avec les donn&#233;es brutes dont
 * il a &#233;t&#233; extrait.
 */
@ClassVersion(date="15/12/2026", reason="new")
@SuppressWarnings({"rawtypes", "unchecked"})
public class MessageIndexedRecord extends ArrayList implements MsgIndexedRecord, MessageRecordBuilder {
	private static final long serialVersionUID = 1L;

	String recordName;
	String shortDescription;
	MsgMetaData metaData;
	Object raw;

	public MessageIndexedRecord() {
		// The no-argument form attaches an empty MsgMetaData, so metaData starts out non-null.
		this(new MsgMetaData());
	}

	public MessageIndexedRecord(MsgMetaData md) {
		metaData = md;
	}

	@Override
	public MsgMetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MsgMetaData md) {
		metaData = md;
	}

	@Override
	public String getRecordName() {
		return recordName;
	}

	@Override
	public void setRecordName(String name) {
		recordName = name;
	}

	@Override
	public String getRecordShortDescription() {
		return shortDescription;
	}

	@Override
	public void setRecordShortDescription(String description) {
		shortDescription = description;
	}

	public Object getRaw() {
		return raw;
	}

	@Override
	public void setRaw(Object raw) {
		this.raw = raw;
	}

	/** Copie les m&#233;ta-donn&#233;es et les sous-enregistrements ; les valeurs simples sont partag&#233;es. */
	@Override
	public Object clone() {
		MessageIndexedRecord r = (MessageIndexedRecord) super.clone();
		if (metaData != null)
			r.metaData = (MsgMetaData) metaData.clone();
		// ArrayList.clone copied only the list slots, so each nested indexed record is replaced by
		// its own copy. A mapped record is rebuilt with newInstance around a clone of its indexed
		// record. Any other value, arrays included, stays the same reference in both records.
		for (int i = 0; i < r.size(); i++) {
			Object o = r.get(i);
			if (o instanceof MsgIndexedRecord)
				r.set(i, ((MsgIndexedRecord) o).clone());
			else if (o instanceof MessageMappedRecord)
				r.set(i, ((MessageMappedRecord) o).newInstance((MsgIndexedRecord) ((MsgMappedRecord) o).getIndexedRecord().clone()));
		}
		return r;
	}

	/** @return nom[champ=valeur, ...] */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(recordName)).append('[');
		for (int i = 0; i < size(); i++) {
			if (i > 0)
				sb.append(", ");
			Object v = get(i);
			// Values beyond the last field are printed without a name. With name ORD, fields id
			// and qty, and values 7 and 3, the result is ORD[id=7, qty=3].
			if (metaData != null && i < metaData.size())
				sb.append(((MsgField) metaData.get(i)).getName()).append('=');
			sb.append(v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v);
		}
		return sb.append(']').toString();
	}
}
