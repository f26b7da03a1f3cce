/*
 * Text helper for mappings.
 */
package zenvizo.transform.mapplets;

import java.text.Normalizer;

import zenvizo.util.ClassVersion;

/**
 * Mapplet de conversion de textes.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ConvertMapplet {

	/** @return s sans ses accents (&#233; donne e) ; null pour null */
	public static String toAscii(String s) {
		if (s == null)
			return null;
		// NFD splits accented letters into a base letter plus combining marks, and removing every
		// mark leaves the base; letters with no decomposition are kept.
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
