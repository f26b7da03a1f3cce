package zenvizo.util;

/**
 * Fonctions utilitaires sur les dates et dur&#233;es.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DateUtil {

	/**
	 * Duration in ms of "500ms", "30s", "5m", "1h" or "2d"; a bare number is in ms.
	 */
	public static long getDuration(String s) {
		s = s.trim().toLowerCase();
		long unit = 1;
		if (s.endsWith("ms"))
			s = s.substring(0, s.length() - 2);
		else if (s.endsWith("s")) {
			unit = 1000;
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("m")) {
			unit = 60000;
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("h")) {
			unit = 3600000;
			s = s.substring(0, s.length() - 1);
		} else if (s.endsWith("d")) {
			unit = 86400000;
			s = s.substring(0, s.length() - 1);
		}
		return Long.parseLong(s.trim()) * unit;
	}
}
