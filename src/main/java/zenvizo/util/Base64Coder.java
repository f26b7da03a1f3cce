package zenvizo.util;

/**
 * Codage et d&#233;codage Base64.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return java.util.Base64.getEncoder().encodeToString(in).toCharArray();
	}
}
