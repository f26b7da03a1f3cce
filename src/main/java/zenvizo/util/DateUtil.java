/*
 * Converts duration texts with an optional unit suffix into milliseconds.
 */
package zenvizo.util;

/**
 * Fonctions utilitaires sur les dates et les dur&#233;es.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DateUtil {

	/**
	 * Dur&#233;e en millisecondes d'un texte "500ms", "60s", "30m", "1h" ou "2d" ; un nombre seul est en
	 * millisecondes.
	 */
	public static long getDuration(String duration) {
		String s = duration.trim().toLowerCase();
		// "ms" must be tested before "s". Otherwise "500ms" would match "s" and "500m" would fail
		// to parse. Example: "30m" gives 30 × 60000 = 1800000, and the trim below also accepts "60
		// s".
		String[] units = { "ms", "s", "m", "h", "d" };
		long[] factors = { 1l, 1000l, 60000l, 3600000l, 86400000l };
		for (int i = 0; i < units.length; i++) {
			if (s.endsWith(units[i])) {
				return Long.parseLong(s.substring(0, s.length() - units[i].length()).trim()) * factors[i];
			}
		}
		// With no unit the number is taken as milliseconds. Decimals or unknown suffixes throw
		// NumberFormatException.
		return Long.parseLong(s);
	}
}
