/*
 * Holds the DTD catalog setting shared by descriptor reads.
 */
package zenvizo.server.deploy;

import zenvizo.util.ClassVersion;

/**
 * Descripteur de d&#233;ploiement : catalogue des DTD partag&#233; par les lectures de descripteurs.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DeployDescriptor {
	/**
	 * Static, so one value serves the whole JVM and the last call to setXCatalog wins.
	 */
	static String xCatalog;

	/**
	 * Fixe le catalogue des DTD (null : aucun).
	 */
	public static void setXCatalog(String catalog) {
		xCatalog = catalog;
	}
}
