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
	 * Masque un mot de passe pour les traces.
	 */
	public static String hidePassword(String password) {
		return password == null ? null : "******";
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
		return text == null ? null : text.split("\n", -1);
	}

	/**
	 * D&#233;coupe un texte selon les s&#233;parateurs donn&#233;s (les &#233;l&#233;ments vides sont omis).
	 */
	public static String[] toArray(String text, String separators) {
		java.util.StringTokenizer st = new java.util.StringTokenizer(text, separators);
		String[] t = new String[st.countTokens()];
		for (int i = 0; i < t.length; i++)
			t[i] = st.nextToken();
		return t;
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
