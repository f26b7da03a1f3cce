/*
 * Reports whether the running JVM was started by a JNLP client by checking two system properties;
 * the check is static and keeps no state, so any caller may use it at any time.
 */
package zenvizo.tools;

import zenvizo.util.ClassVersion;

/**
 * Environnement Java Web Start (JNLP).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class JnlpTools {

	/**
	 * Vrai quand l'application a &#233;t&#233; lanc&#233;e par un client JNLP (Java Web Start ou OpenWebStart),
	 * qui positionne la propri&#233;t&#233; javawebstart.version ou jnlpx.home.
	 */
	public static boolean isJnlpEnvironment() {
		return System.getProperty("javawebstart.version") != null || System.getProperty("jnlpx.home") != null;
	}
}
