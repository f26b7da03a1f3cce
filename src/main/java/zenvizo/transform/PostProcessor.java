/*
 * Hook run after a transformer with both its source and its output; any exception propagates to
 * the caller.
 */
package zenvizo.transform;

import zenvizo.util.ClassVersion;

/**
 * Traitement appliqu&#233; apr&#232;s un transformer (classe nomm&#233;e dans sa d&#233;finition), sur la source et la
 * sortie.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface PostProcessor {
	void postProcess(Object src, Object dst) throws Exception;
}
