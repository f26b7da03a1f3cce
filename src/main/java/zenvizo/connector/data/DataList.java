/*
 * Serializable holder of four raw ArrayLists, one for each phase: create, execute, cleanup and
 * destroy. Each list is null until its setter is called. Setters store the given list itself, so
 * later changes by the caller show through the getters.
 */
package zenvizo.connector.data;

import java.io.Serializable;
import java.util.ArrayList;

import zenvizo.util.ClassVersion;

/**
 * Le contenu d'un jeu de donn&#233;es (content.xml) : les fichiers de chaque phase (create, execute,
 * cleanup, destroy).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DataList implements Serializable {
	private static final long serialVersionUID = 1L;

	ArrayList createList;
	ArrayList executeList;
	ArrayList cleanupList;
	ArrayList destroyList;

	public ArrayList getCreateList() {
		return createList;
	}

	public void setCreateList(ArrayList l) {
		createList = l;
	}

	public ArrayList getExecuteList() {
		return executeList;
	}

	public void setExecuteList(ArrayList l) {
		executeList = l;
	}

	public ArrayList getCleanupList() {
		return cleanupList;
	}

	public void setCleanupList(ArrayList l) {
		cleanupList = l;
	}

	public ArrayList getDestroyList() {
		return destroyList;
	}

	public void setDestroyList(ArrayList l) {
		destroyList = l;
	}
}
