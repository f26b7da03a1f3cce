/*
 * Thin wrappers over java.util.Base64 with the basic alphabet, UTF-8 for text, and optional line
 * wrapping.
 */
package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Codage et d&#233;codage Base64 (RFC 4648).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Base64Coder {

	public static String encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in);
	}

	/**
	 * D&#233;code une cha&#238;ne Base64 en texte UTF-8; un texte qui n'est pas du Base64 l&#232;ve IllegalArgumentException.
	 */
	public static String decode(String s) {
		// Outer whitespace is trimmed, but the basic decoder rejects line breaks inside the text,
		// so output from the wrapped encode must be joined first.
		return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
	}

	/**
	 * Code en lignes de lineLen caract&#232;res s&#233;par&#233;es par sep ; 0 pour une seule ligne.
	 */
	public static String encode(byte[] in, int lineLen, String sep) {
		String s = encode(in);
		if (lineLen <= 0) return s;
		StringBuilder sb = new StringBuilder();
		// Cuts the encoded string into chunks, e.g. 10 bytes encode to 16 characters, and lineLen
		// 8 gives two lines joined by sep, with no trailing sep.
		for (int i = 0; i < s.length(); i += lineLen) {
			if (i > 0) sb.append(sep);
			sb.append(s, i, Math.min(s.length(), i + lineLen));
		}
		return sb.toString();
	}

	/** Code le texte pris en UTF-8. */
	public static String encode(String s) {
		return encode(s.getBytes(StandardCharsets.UTF_8));
	}

	/** D&#233;code un texte Base64 donn&#233; en caract&#232;res. */
	public static byte[] decode(char[] c) {
		return Base64.getDecoder().decode(new String(c).trim());
	}
}
