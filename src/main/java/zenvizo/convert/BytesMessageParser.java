/*
 * Runs MessageParser over byte data by decoding the bytes, the escape and the quote as ISO-8859-1,
 * then encoding each parsed value back the same way. Because that charset maps every byte to one
 * character and back, the values keep their original bytes.
 */
package zenvizo.convert;

import java.nio.charset.StandardCharsets;

import zenvizo.util.ClassVersion;

/**
 * Le {@link MessageParser} des donn&#233;es binaires : chaque octet est lu comme un caract&#232;re
 * ISO-8859-1, les valeurs sont rendues en byte[]. Pas de r&#233;p&#233;titeur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class BytesMessageParser {
	MessageParser parser;

	public BytesMessageParser(byte[] data, String separator) {
		parser = new MessageParser(new String(data, StandardCharsets.ISO_8859_1), separator);
	}

	public void setEscape(byte[] escape) {
		parser.setEscape(new String(escape, StandardCharsets.ISO_8859_1));
	}

	public void setQuote(byte[] quote) {
		parser.setQuote(new String(quote, StandardCharsets.ISO_8859_1));
	}

	public boolean hasNext() {
		return parser.hasNext();
	}

	/** @return la valeur suivante en byte[] */
	public Object next() {
		// Relies on the wrapped parser returning String values.
		return ((String) parser.next()).getBytes(StandardCharsets.ISO_8859_1);
	}

	public int getLastParsedLength() {
		return parser.getLastParsedLength();
	}
}
