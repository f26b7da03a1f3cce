/*
 * Turns a hex text into bytes, two digits per byte.
 */
package zenvizo.util;

/**
 * Conversion hexad&#233;cimal - octets.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class HexaBytes {

	/**
	 * Deux chiffres hexad&#233;cimaux par octet, majuscules ou minuscules ("0aff" donne {0x0A, 0xFF}).
	 */
	public static byte[] fromHexa(String hex) {
		// An odd length is rejected before parsing rather than losing its last digit.
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("odd length hexa string: " + hex);
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// A non-hex pair makes parseInt throw NumberFormatException. The cast keeps the low 8
			// bits, so "ff" becomes -1.
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
