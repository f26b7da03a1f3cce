package zenvizo.util;

import java.util.Base64;

/**
 * Codage et d&#233;codage Base64 (RFC 4648).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Base64Coder {

	public static String encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in);
	}
}
