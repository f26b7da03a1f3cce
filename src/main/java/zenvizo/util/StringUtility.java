/*
 * Static string helpers: blank tests and null-safe equality, splitting and joining, and ${name}
 * substitution from system or given properties. They also cover trimming, escapes, random strings
 * and passwords drawn from SecureRandom, and readable forms of sizes, types and control
 * characters.
 */
package zenvizo.util;

import java.io.File;

/**
 * Fonctions utilitaires sur les cha&#238;nes.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class StringUtility {

	public static boolean isEmpty(String s) {
		// Blank text counts as empty too, so "  " is empty.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Replaces ${/} by the file separator and each ${name} by the system property name; an unknown
	 * property is left as written.
	 */
	public static String parseSystemProperty(String src) {
		if (src == null)
			return null;
		int a;
		// ${/} is replaced first, so the general loop below never looks up a property named "/".
		while ((a = src.indexOf("${/}")) >= 0) {
			src = src.substring(0, a) + File.separator + src.substring(a + 4);
		}
		a = 0;
		// A found value replaces the placeholder and the scan resumes at the same position, so a
		// value that holds ${...} is expanded in turn. An unknown or unclosed name is stepped over
		// by 2.
		while ((a = src.indexOf("${", a)) >= 0) {
			int b;
			if ((b = src.indexOf("}", a + 2)) >= 0) {
				String p = System.getProperty(src.substring(a + 2, b));
				if (p != null)
					src = src.substring(0, a) + p + src.substring(b + 1);
				else
					a += 2;
			} else {
				a += 2;
			}
		}
		return src;
	}

	/**
	 * Equality where two nulls are equal.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Splits src at each occurrence of the separator string, empty fields kept in their place ("a||b"
	 * gives a, "", b); trim trims each field. A null src gives an empty array.
	 */
	public static String[] toArray(String src, String separator, boolean trim) {
		if (src == null)
			return new String[0];
		// Pattern.quote makes the separator literal, so "." or "|" are not read as regex. The -1
		// limit keeps trailing empty fields, so "a|" gives "a" and "".
		String[] t = src.split(java.util.regex.Pattern.quote(separator), -1);
		if (trim)
			for (int i = 0; i < t.length; i++)
				t[i] = t[i].trim();
		return t;
	}

	/**
	 * @return the string, or "" for null
	 */
	public static String notNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * @return the password hidden behind stars, keeping only its length
	 */
	public static String hidePassword(String password) {
		if (password == null)
			return null;
		// Example: "abc" gives "***".
		return "*".repeat(password.length());
	}

	/**
	 * @return a random string of letters and digits, drawn by a SecureRandom
	 */
	public static String randomString(int length) {
		// 62 characters, each drawn independently.
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		java.security.SecureRandom r = new java.security.SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(r.nextInt(chars.length())));
		return sb.toString();
	}

	/**
	 * @return the string with its accents removed and every other non ASCII character turned into '?'
	 */
	public static String toAscii(String s) {
		if (s == null)
			return null;
		// NFD splits "é" into "e" plus a combining mark, which \p{M} removes. Characters that do
		// not decompose, such as "ß", become '?' below.
		String n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		StringBuilder sb = new StringBuilder();
		for (char c : n.toCharArray())
			sb.append(c < 128 ? c : '?');
		return sb.toString();
	}

	/**
	 * Joint les lignes par '\n' (null donne null) ; inverse de ToArray.
	 */
	public static String ToString(String[] lines) {
		return lines == null ? null : String.join("\n", lines);
	}

	/**
	 * D&#233;coupe un texte en lignes sur '\n' (null donne null) ; inverse de ToString.
	 */
	public static String[] ToArray(String text) {
		// -1 keeps trailing empty lines, so "a\n" gives "a" and "", and ToString rebuilds the same
		// text.
		return text == null ? null : text.split("\n", -1);
	}

	/**
	 * Mot de passe al&#233;atoire de length caract&#232;res dont au moins digits chiffres, upper majuscules
	 * et special caract&#232;res sp&#233;ciaux ; le reste en minuscules.
	 */
	public static String generatePassword(int length, int digits, int upper, int special) {
		java.security.SecureRandom r = new java.security.SecureRandom();
		String[] sets = { "0123456789", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "!#$%&*+-=?@_", "abcdefghijklmnopqrstuvwxyz" };
		// Lowercase fills whatever remains, so when the three counts exceed length the result is
		// longer than length. Example: 8, 2, 2, 1 gives 2 digits, 2 capitals, 1 special and 3
		// lowercase letters.
		int[] counts = { digits, upper, special, Math.max(0, length - digits - upper - special) };
		java.util.List<Character> chars = new java.util.ArrayList<Character>();
		for (int i = 0; i < sets.length; i++)
			for (int j = 0; j < counts[i]; j++)
				chars.add(sets[i].charAt(r.nextInt(sets[i].length())));
		// The characters were added in blocks by class, and shuffling spreads them over random
		// positions.
		java.util.Collections.shuffle(chars, r);
		StringBuilder sb = new StringBuilder();
		for (Character c : chars)
			sb.append(c);
		return sb.toString();
	}

	/**
	 * Remplace chaque ${name} par la valeur name de p ; un nom inconnu est laiss&#233; tel quel.
	 */
	public static String parseProperty(String src, java.util.Properties p) {
		if (src == null)
			return null;
		int a = 0;
		while ((a = src.indexOf("${", a)) >= 0) {
			int b = src.indexOf("}", a + 2);
			// A "${" with no closing brace ends the scan.
			if (b < 0)
				break;
			String v = p.getProperty(src.substring(a + 2, b));
			if (v != null) {
				src = src.substring(0, a) + v + src.substring(b + 1);
				// Unlike parseSystemProperty, the scan skips past the inserted value, which is
				// therefore not expanded again. Example: with a=1, "${a}-${b}" becomes "1-${b}".
				a += v.length();
			} else
				a += 2;
		}
		return src;
	}

	public static String capitalize(String s) {
		// Blank text is returned unchanged as well.
		if (isEmpty(s))
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** Replaces every occurrence of from by to. */
	public static String replace(String src, String from, String to) {
		// String.replace with an empty from would insert to between every character, hence the
		// early return.
		if (src == null || from == null || from.length() == 0)
			return src;
		return src.replace(from, to);
	}

	/** Splits s on any of the delimiter characters; null gives null. */
	public static String[] toArray(String s, String delimiters) {
		if (s == null)
			return null;
		// StringTokenizer drops empty fields, unlike the three-argument toArray: "a,,b" with ","
		// gives "a" and "b".
		java.util.StringTokenizer st = new java.util.StringTokenizer(s, delimiters);
		String[] tab = new String[st.countTokens()];
		for (int i = 0; i < tab.length; i++)
			tab[i] = st.nextToken();
		return tab;
	}

	/** Control characters shown as <hex> (e.g. "\002lp\n" gives "<02>lp<0a>"). */
	public static String humanReadable(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// Characters below space, and DEL (127), are shown as two lowercase hex digits.
			if (c < ' ' || c == 127)
				sb.append('<').append(String.format("%02x", (int) c)).append('>');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Size in bytes as text: "999 B", "1.0 kB" (si: steps of 1000) or "1.0 KiB" (steps of 1024).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// exp counts whole units. 1536 with si false gives log(1536)/log(1024) ≈ 1.06, so exp is 1
		// and the prefix is "Ki", giving "1.5 KiB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// exp is at least 1 here because sizes below unit returned above, hence the index exp - 1.
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// String.format uses the default locale, so the decimal separator may be a comma.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Short name of a type for a signature: java.lang. dropped, arrays as "String[]".
	 */
	public static String ClassToString(Class cl) {
		// The recursion handles multi-dimensional arrays, so int[][] gives "int[][]".
		if (cl.isArray())
			return ClassToString(cl.getComponentType()) + "[]";
		String s = cl.getName();
		// Only the leading "java.lang." is dropped, so java.lang.reflect.Method gives
		// "reflect.Method".
		return s.startsWith("java.lang.") ? s.substring(10) : s;
	}

	public static String ToString(String[] t, String sep) {
		if (t == null)
			return null;
		return String.join(sep, t);
	}

	public static String randomHexaUpperString(int len) {
		java.security.SecureRandom r = new java.security.SecureRandom();
		StringBuilder sb = new StringBuilder();
		// One random hex digit per step, uppercased; a len of 0 or below gives "".
		while (sb.length() < len)
			sb.append(Integer.toHexString(r.nextInt(16)).toUpperCase());
		return sb.toString();
	}

	public static String truncate(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		return s.substring(0, max);
	}

	/** Removes the trailing whitespace. */
	public static String trimRight(String s) {
		// \s matches ASCII whitespace only, so non-breaking spaces stay.
		return s.replaceAll("\\s+$", "");
	}

	/** Removes the leading whitespace. */
	public static String trimLeft(String s) {
		return s.replaceAll("^\\s+", "");
	}

	/** Removes the trailing characters c ("ab  " with ' ' gives "ab"). */
	public static String trimRight(String s, char c) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == c)
			end--;
		return s.substring(0, end);
	}

	/** Removes the leading characters c ("0042" with '0' gives "42"). */
	public static String trimLeft(String s, char c) {
		int start = 0;
		while (start < s.length() && s.charAt(start) == c)
			start++;
		return s.substring(start);
	}

	/** Turns the escapes \\r \\n \\t and \\\\ written in s into their characters ("\\r\\n" gives CR LF). */
	public static String escape(String s) {
		if (s == null)
			return null;
		// The replacements run in this order, each one over the result of the one before.
		return s.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t").replace("\\\\", "\\");
	}

	/** One "key=value" line per property, sorted by key. */
	public static String printProperties(java.util.Properties p) {
		StringBuilder sb = new StringBuilder();
		// TreeSet sorts the names. stringPropertyNames also includes the keys of p's defaults.
		for (String k : new java.util.TreeSet<String>(p.stringPropertyNames()))
			sb.append(k).append('=').append(p.getProperty(k)).append('\n');
		return sb.toString();
	}
}
