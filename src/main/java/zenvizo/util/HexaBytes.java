package zenvizo.util;

/**
 * Conversions octets / hexad&#233;cimal.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class HexaBytes {

	/**
	 * "0aff" gives {0x0a, (byte)0xff}.
	 */
	public static byte[] fromHexa(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
