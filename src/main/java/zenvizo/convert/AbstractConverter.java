/*
 * Base for Converter implementations that stores accepted type and MIME names per direction and
 * routes the shorter convert calls to convert(in, out), which subclasses supply. The one-argument
 * form passes a null output, and the four-argument form drops both MIME types.
 */
package zenvizo.convert;

import java.util.HashMap;
import java.util.Map;

import zenvizo.util.ClassVersion;

/**
 * Base des convertisseurs : les types et types MIME accept&#233;s en entr&#233;e et en sortie.
 */
@ClassVersion(date="15/12/2026", reason="new")
public abstract class AbstractConverter implements Converter {
	Map<String, String[]> accepted = new HashMap<String, String[]>();

	/**
	 * @param dir in ou out
	 * @param kind type ou mime
	 * @param vals les noms accept&#233;s
	 */
	public void setAccepted(String dir, String kind, String[] vals) {
		// Keys look like out.mime; calling again with the same pair replaces the earlier array.
		accepted.put(dir + "." + kind, vals);
	}

	/** @return les noms accept&#233;s pour dir (in, out) et kind (type, mime), ou null */
	public String[] getAccepted(String dir, String kind) {
		return accepted.get(dir + "." + kind);
	}

	/** Sans option par d&#233;faut. */
	@Override
	public void setFormat(String format) {
	}

	public Object convert(Object in) {
		return convert(in, null);
	}

	@Override
	public Object convert(Object in, String mimeIn, Object out, String mimeOut) {
		return convert(in, out);
	}
}
