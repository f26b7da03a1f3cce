/*
 * Keeps one domain string per thread in a ThreadLocal, so each thread reads only the value it set
 * itself, null until then.
 */
package zenvizo.server;

import zenvizo.util.ClassVersion;

/**
 * Le conteneur des process du serveur : le domaine du thread courant.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Container {
	static final ThreadLocal<String> threadDomain = new ThreadLocal<String>();

	/** @return le domaine du thread courant, null s'il n'en a pas */
	public static String getThreadDomain() {
		return threadDomain.get();
	}

	public static void setThreadDomain(String domain) {
		threadDomain.set(domain);
	}
}
