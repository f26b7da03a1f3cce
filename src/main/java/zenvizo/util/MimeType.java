/*
 * Parses a MIME type text into a lowercased base type and a table of its parameters.
 */
package zenvizo.util;

import java.util.Properties;

/**
 * Un type MIME "type/sous-type; nom=valeur; ..." et ses param&#232;tres.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MimeType {
	String baseType;
	Properties parameters = new Properties();

	public MimeType(String mime) {
		// Example: text/html; Charset="UTF-8" gives base text/html and charset mapped to UTF-8.
		// Names are lowercased, while values keep their case.
		String[] parts = mime.split(";");
		baseType = parts[0].trim().toLowerCase();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			// A part without '=' is skipped, and a repeated name keeps its last value.
			if (eq < 0)
				continue;
			String v = parts[i].substring(eq + 1).trim();
			if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
				v = v.substring(1, v.length() - 1);
			parameters.setProperty(parts[i].substring(0, eq).trim().toLowerCase(), v);
		}
	}

	/** @return la valeur du param&#232;tre, null s'il est absent */
	public String getParameter(String name) {
		// Lowercasing here matches the lowercased keys, so lookups ignore case.
		return parameters.getProperty(name.toLowerCase());
	}
}
