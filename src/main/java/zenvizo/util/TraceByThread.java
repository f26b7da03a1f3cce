package zenvizo.util;

/**
 * Traces par thread : un thread est trac&#233; si son nom est dans la propri&#233;t&#233; syst&#232;me
 * zenvizo.traced-threads (noms s&#233;par&#233;s par des virgules, ou all).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class TraceByThread {

	public static boolean isTraced() {
		String names = System.getProperty("zenvizo.traced-threads");
		if (names == null) {
			return false;
		}
		for (String n : names.split(",")) {
			if ("all".equals(n.trim()) || Thread.currentThread().getName().equals(n.trim())) {
				return true;
			}
		}
		return false;
	}
}
