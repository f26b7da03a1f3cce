package zenvizo.server;

import java.lang.management.ManagementFactory;

import zenvizo.util.ClassVersion;

/**
 * Stand-in for the Zenvizo Server manager (the server itself is not part of this source): only the
 * members the tools call. The start time is the JVM's; the external system threads are the live
 * threads of the process (externals of a properties file, server threads of a launcher).
 */
@ClassVersion(date="15/12/2026", reason="stand-in")
public class Manager {
	static Manager instance = new Manager();
	private long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();

	public static Manager getInstance() {
		return instance;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Returns the first live thread of the given class, or null when none runs.
	 */
	public Object getExternalSystemThread(Class clazz) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (clazz.isInstance(t) && t.isAlive())
				return t;
		}
		return null;
	}
}
