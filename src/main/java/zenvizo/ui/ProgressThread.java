/*
 * Thread that records whether runJob returned true and always marks itself finished, even when the
 * job throws.
 */
package zenvizo.ui;

import zenvizo.util.ClassVersion;

/**
 * Travail long ex&#233;cut&#233; hors de l'EDT pendant qu'une barre de progression s'affiche.
 * runJob() fait le travail ; ProgressContext appelle finalizeJob() sur l'EDT une fois fini.
 */
@ClassVersion(date="15/12/2026", reason="new")
public abstract class ProgressThread extends Thread {
	/**
	 * Volatile so the polling event thread sees these writes; succeeded is written before
	 * finished, so it is settled once finished reads true.
	 */
	private volatile boolean finished;
	private volatile boolean succeeded;

	public abstract boolean runJob();

	public abstract void finalizeJob();

	public void run() {
		try {
			succeeded = runJob();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			finished = true;
		}
	}

	public boolean hasFinished() {
		return finished;
	}

	public boolean hasSucceeded() {
		return succeeded;
	}
}
