/*
 * Decodes a base64 String to text and turns the JDK's IllegalArgumentException on bad input into
 * the checked Base64FormatException.
 */
package zenvizo.convert;

import java.util.Base64;

import zenvizo.util.ClassVersion;

/**
 * D&#233;code un texte base64 (les fins de ligne sont admises).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Base64Decoder {
	String encoded;

	public Base64Decoder(String encoded) {
		this.encoded = encoded;
	}

	/** @return les octets d&#233;cod&#233;s, lus dans le jeu de caract&#232;res par d&#233;faut */
	public String processString() throws Base64FormatException {
		try {
			// The MIME decoder ignores line breaks and any other characters outside the base64
			// alphabet; trim runs first.
			return new String(Base64.getMimeDecoder().decode(encoded.trim()));
		} catch (IllegalArgumentException e) {
			throw new Base64FormatException(e.getMessage());
		}
	}
}
