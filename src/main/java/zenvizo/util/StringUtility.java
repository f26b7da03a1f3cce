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
		return "*".repeat(password.length());
	}

	/**
	 * Splits s at each occurrence of sep, each part trimmed; with keepEmpty, empty parts are kept
	 * in their place, else dropped. A null s gives no part.
	 */
	public static String[] toArray(String s, String sep, boolean keepEmpty) {
		java.util.ArrayList<String> list = new java.util.ArrayList<>();
		for (String part : s == null ? new String[0] : s.split(java.util.regex.Pattern.quote(sep), -1)) {
			if (keepEmpty || part.trim().length() > 0)
				list.add(part.trim());
		}
		return list.toArray(new String[0]);
	}

	/**
	 * @return a random string of letters and digits, drawn by a SecureRandom
	 */
	public static String randomString(int length) {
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
		String n = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		StringBuilder sb = new StringBuilder();
		for (char c : n.toCharArray())
			sb.append(c < 128 ? c : '?');
		return sb.toString();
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
