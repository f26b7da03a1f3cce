/*
 * Keeps a DOM record's metadata as string properties. Each typed getter is a lookup of one fixed
 * key (parser, type, recordKey, key, validator), and putProperty is setProperty under the
 * interface's name.
 */
package zenvizo.record;

import java.util.Properties;

import zenvizo.record.cci.DomMetaData;
import zenvizo.util.ClassVersion;

/**
 * M&#233;ta-donn&#233;es d'un enregistrement DOM, rang&#233;es dans des Properties.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DomMetaDataImpl extends Properties implements DomMetaData {
	private static final long serialVersionUID = 1L;

	@Override
	public Object putProperty(String key, String value) {
		return setProperty(key, value);
	}

	@Override
	public String getParser() {
		return getProperty("parser");
	}

	@Override
	public int getType() {
		String t = getProperty("type");
		// A missing type reads as 0. Blanks around the value are trimmed, so " 3 " gives 3, while
		// a non-numeric value makes parseInt throw NumberFormatException.
		return (t == null) ? 0 : Integer.parseInt(t.trim());
	}

	@Override
	public String getRecordKey() {
		return getProperty("recordKey");
	}

	@Override
	public String getKey() {
		return getProperty("key");
	}

	@Override
	public String getValidator() {
		return getProperty("validator");
	}

	@Override
	public synchronized Object clone() {
		return super.clone();
	}
}
