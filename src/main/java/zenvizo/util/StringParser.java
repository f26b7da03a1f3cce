/*
 * Tokenizer that keeps a position in text. Each nextToken reads up to the next delimiter and then
 * moves past it.
 */
package zenvizo.util;

/**
 * D&#233;coupe un texte sur un s&#233;parateur de plusieurs caract&#232;res (par exemple "\r\n"), &#224; la mani&#232;re
 * de StringTokenizer ; deux s&#233;parateurs qui se suivent donnent un mot vide, un s&#233;parateur final
 * n'en donne pas.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class StringParser {
	String text;
	String delim;
	/**
	 * Starts at 0 and only grows.
	 */
	int pos;

	public StringParser(String text, String delim) {
		this.text = text;
		this.delim = delim;
	}

	public boolean hasMoreTokens() {
		return pos < text.length();
	}

	public String nextToken() {
		// Example with "\r\n": "a\r\n\r\nb" gives "a", "" and "b", while "a\r\n" gives only "a"
		// because pos reaches the end. An empty delim returns the rest of the text.
		int end = text.indexOf(delim, pos);
		if (end < 0 || delim.length() == 0)
			end = text.length();
		String token = text.substring(pos, end);
		pos = Math.min(text.length(), end + delim.length());
		return token;
	}
}
