/*
 * Checked exception carrying only a message, thrown by Base64Decoder when decoding fails.
 */
package zenvizo.convert;

import zenvizo.util.ClassVersion;

/**
 * Texte base64 mal form&#233;.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Base64FormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64FormatException(String msg) {
		super(msg);
	}
}
