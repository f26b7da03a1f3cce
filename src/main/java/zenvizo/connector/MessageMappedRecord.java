/*
 * Map view of a MsgIndexedRecord: a key is looked up among the meta data field names, and its
 * position selects the value slot to read or write. Name and description calls pass through to the
 * wrapped record, and clone wraps a copy of that record.
 */
package zenvizo.connector;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.util.ClassVersion;

/**
 * Un message vu par nom de champ : la cl&#233; est le nom d'un champ de ses m&#233;ta-donn&#233;es, la valeur
 * celle du {@link MsgIndexedRecord} port&#233;.
 */
@ClassVersion(date="15/12/2026", reason="new")
@SuppressWarnings({"rawtypes", "unchecked"})
public class MessageMappedRecord extends AbstractMap implements MsgMappedRecord {
	private static final long serialVersionUID = 1L;

	MsgIndexedRecord indexed;

	public MessageMappedRecord(MsgIndexedRecord indexed) {
		this.indexed = indexed;
	}

	/** @return un enregistrement de la m&#234;me sorte sur ir */
	public MsgMappedRecord newInstance(MsgIndexedRecord ir) {
		return new MessageMappedRecord(ir);
	}

	@Override
	public MsgIndexedRecord getIndexedRecord() {
		return indexed;
	}

	// Linear scan of the field names in which the first match wins; returns -1 for an unknown
	// name.
	int indexOf(Object name) {
		for (int i = 0; i < indexed.getMetaData().size(); i++) {
			if (((MsgField) indexed.getMetaData().get(i)).getName().equals(name))
				return i;
		}
		return -1;
	}

	@Override
	public Object get(Object key) {
		int i = indexOf(key);
		// A known field whose value slot does not exist yet reads as null, the same as an unknown
		// name.
		return (i < 0 || i >= indexed.size()) ? null : indexed.get(i);
	}

	@Override
	public Object put(Object key, Object value) {
		int i = indexOf(key);
		if (i < 0)
			throw new IllegalArgumentException("No field " + key + " in " + getRecordName());
		// With fields a, b and c and one value, putting c appends two nulls, sets slot 2 and
		// returns the null it replaced.
		while (indexed.size() <= i)
			indexed.add(null);
		return indexed.set(i, value);
	}

	@Override
	public Set entrySet() {
		// Rebuilt on each call, in field order, up to the shorter of the value list and the field
		// list. AbstractMap bases size and containsKey on this set.
		Map m = new LinkedHashMap();
		for (int i = 0; i < indexed.size() && i < indexed.getMetaData().size(); i++)
			m.put(((MsgField) indexed.getMetaData().get(i)).getName(), indexed.get(i));
		return m.entrySet();
	}

	@Override
	public String getRecordName() {
		return indexed.getRecordName();
	}

	@Override
	public void setRecordName(String name) {
		indexed.setRecordName(name);
	}

	@Override
	public String getRecordShortDescription() {
		return indexed.getRecordShortDescription();
	}

	@Override
	public void setRecordShortDescription(String description) {
		indexed.setRecordShortDescription(description);
	}

	@Override
	public Object clone() {
		return new MessageMappedRecord((MsgIndexedRecord) indexed.clone());
	}
}
