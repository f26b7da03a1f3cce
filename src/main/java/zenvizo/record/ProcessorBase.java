/*
 * Shared base of the record parsers and assemblers. Its only helper prints a record to standard
 * error after a prefix, using the record's string form.
 */
package zenvizo.record;

import zenvizo.util.ClassVersion;

/**
 * Base des parsers et assembleurs d'enregistrements DOM.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ProcessorBase {

	/** Trace l'enregistrement en XML sur la sortie d'erreur, apr&#232;s le pr&#233;fixe. */
	static void trace(DomIndexedRecordImpl rec, String prefix) {
		System.err.println(prefix + rec);
	}
}
