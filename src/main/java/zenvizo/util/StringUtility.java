package zenvizo.util;

import java.io.File;

/**
 * Fonctions utilitaires sur les cha&#238;nes.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class StringUtility {

	public static boolean isEmpty(String s) {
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
		while ((a = src.indexOf("${/}")) >= 0) {
			src = src.substring(0, a) + File.separator + src.substring(a + 4);
		}
		a = 0;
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
	 * Mot de passe al&#233;atoire de length caract&#232;res dont au moins digits chiffres, upper majuscules
	 * et special caract&#232;res sp&#233;ciaux ; le reste en minuscules.
	 */
	public static String generatePassword(int length, int digits, int upper, int special) {
		java.security.SecureRandom r = new java.security.SecureRandom();
		String[] sets = { "0123456789", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "!#$%&*+-=?@_", "abcdefghijklmnopqrstuvwxyz" };
		int[] counts = { digits, upper, special, Math.max(0, length - digits - upper - special) };
		java.util.List<Character> chars = new java.util.ArrayList<Character>();
		for (int i = 0; i < sets.length; i++)
			for (int j = 0; j < counts[i]; j++)
				chars.add(sets[i].charAt(r.nextInt(sets[i].length())));
		java.util.Collections.shuffle(chars, r);
		StringBuilder sb = new StringBuilder();
		for (Character c : chars)
			sb.append(c);
		return sb.toString();
	}

	/**
	 * Masque un mot de passe pour les traces : une &#233;toile par caract&#232;re.
	 */
	public static String hidePassword(String pass) {
		if (pass == null)
			return null;
		return "*".repeat(pass.length());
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
			if (b < 0)
				break;
			String v = p.getProperty(src.substring(a + 2, b));
			if (v != null) {
				src = src.substring(0, a) + v + src.substring(b + 1);
				a += v.length();
			} else
				a += 2;
		}
		return src;
	}

	public static String capitalize(String s) {
		if (isEmpty(s))
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** Replaces every occurrence of from by to. */
	public static String replace(String src, String from, String to) {
		if (src == null || from == null || from.length() == 0)
			return src;
		return src.replace(from, to);
	}

	/** Splits s on any of the delimiter characters; null gives null. */
	public static String[] toArray(String s, String delimiters) {
		if (s == null)
			return null;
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
			if (c < ' ' || c == 127)
				sb.append('<').append(String.format("%02x", (int) c)).append('>');
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/** Null-safe equality. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Size in bytes as text: "999 B", "1.0 kB" (si: steps of 1000) or "1.0 KiB" (steps of 1024).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Short name of a type for a signature: java.lang. dropped, arrays as "String[]".
	 */
	public static String ClassToString(Class cl) {
		if (cl.isArray())
			return ClassToString(cl.getComponentType()) + "[]";
		String s = cl.getName();
		return s.startsWith("java.lang.") ? s.substring(10) : s;
	}

	/**
	 * Splits src on the separator string; with keepEmpty, empty fields are kept in their place
	 * ("a||b" gives a, "", b), else they are dropped.
	 */
	public static String[] toArray(String src, String separator, boolean keepEmpty) {
		String[] t = src.split(java.util.regex.Pattern.quote(separator), -1);
		if (keepEmpty)
			return t;
		java.util.ArrayList<String> l = new java.util.ArrayList<String>();
		for (String f : t)
			if (f.length() > 0)
				l.add(f);
		return l.toArray(new String[0]);
	}

	/** Removes the trailing whitespace. */
	public static String trimRight(String s) {
		return s.replaceAll("\\s+$", "");
	}

	/** Removes the leading whitespace. */
	public static String trimLeft(String s) {
		return s.replaceAll("^\\s+", "");
	}
}
