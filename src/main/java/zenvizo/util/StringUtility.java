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
	 * Equality where two nulls are equal.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Splits src at each sep into an array; trim trims each element. A null src gives an empty array.
	 */
	public static String[] toArray(String src, String sep, boolean trim) {
		if (src == null)
			return new String[0];
		java.util.ArrayList<String> list = new java.util.ArrayList<>();
		for (java.util.StringTokenizer st = new java.util.StringTokenizer(src, sep); st.hasMoreTokens();)
			list.add(trim ? st.nextToken().trim() : st.nextToken());
		return list.toArray(new String[list.size()]);
	}

	/** Replaces every occurrence of from by to. */
	public static String replace(String src, String from, String to) {
		if (src == null || from == null || from.length() == 0)
			return src;
		return src.replace(from, to);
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
