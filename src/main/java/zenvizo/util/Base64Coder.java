package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Codage et d&#233;codage Base64 (RFC 2045, sans retour &#224; la ligne).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Base64Coder {

	/** Encodes the UTF-8 bytes of s. */
	public static String encode(String s) {
		return new String(encode(s.getBytes(StandardCharsets.UTF_8)));
	}

	/** Decodes to UTF-8 text; throws IllegalArgumentException when s is no base64. */
	public static String decode(String s) {
		return new String(decode(s.toCharArray()), StandardCharsets.UTF_8);
	}

	public static char[] encode(byte[] b) {
		return Base64.getEncoder().encodeToString(b).toCharArray();
	}

	public static byte[] decode(char[] c) {
		return Base64.getDecoder().decode(new String(c).trim());
	}
}
