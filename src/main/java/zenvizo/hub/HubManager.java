/*
 * Hub manager, loaded by class name: the hub gives it its parent, starts its thread at startup and
 * calls survey() on each round of its loop.
 */
package zenvizo.hub;

import zenvizo.util.ClassVersion;

/**
 * Gestionnaire du hub, charg&#233; par son nom (propri&#233;t&#233; manager) : son thread est lanc&#233; au
 * d&#233;marrage, puis le hub appelle survey() &#224; chaque tour de sa boucle (manager.surveyDelay).
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface HubManager extends Runnable {

	void setParent(JeeboxHub parent);

	/**
	 * Called on every hub round; its exceptions reach the hub.
	 */
	void survey() throws Exception;
}
