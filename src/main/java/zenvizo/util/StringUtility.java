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

	/** Replaces every occurrence of from by to. */
	public static String replace(String src, String from, String to) {
		if (src == null || from == null || from.length() == 0)
			return src;
		return src.replace(from, to);
	}

	/**
	 * Splits src on sep; null gives null.
	 */
	public static String[] toArray(String src, String sep) {
		return toArray(src, sep, false);
	}

	/**
	 * Splits src on the characters of sep (empty parts dropped), trimming each part if trim is set;
	 * null gives null.
	 */
	public static String[] toArray(String src, String sep, boolean trim) {
		if (src == null)
			return null;
		java.util.StringTokenizer st = new java.util.StringTokenizer(src, sep);
		String[] t = new String[st.countTokens()];
		for (int i = 0; i < t.length; i++)
			t[i] = trim ? st.nextToken().trim() : st.nextToken();
		return t;
	}

	public static String ToString(String[] t, String sep) {
		if (t == null)
			return null;
		return String.join(sep, t);
	}

	public static String randomHexaUpperString(int len) {
		java.security.SecureRandom r = new java.security.SecureRandom();
		StringBuilder sb = new StringBuilder();
		while (sb.length() < len)
			sb.append(Integer.toHexString(r.nextInt(16)).toUpperCase());
		return sb.toString();
	}

	public static String truncate(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		return s.substring(0, max);
	}

	public static String hidePassword(String pass) {
		if (pass == null)
			return null;
		return "********";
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
