package zenvizo.record.cci;

import zenvizo.util.ClassVersion;

/**
 * Reconna&#238;t le type d'un message ; fourni par l'appelant (propri&#233;t&#233; data-engine).
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DataEngine {
	/** @return "key/name" du candidat reconnu, ou null */
	String identify(Object data, String[] candidates);

	/** @return "key/name" du message reconnu pour la cl&#233;, ou null */
	String identify(Object data, String key);
}
