/*
 * Splits a delimited message into values, one per next() call, moving the cursor pos through data.
 * next() scans for the separator or the end of record while honouring escape and quote, cuts the
 * value and steps over the terminator. It then splits the value on the repetitor and strips the
 * enclosing quotes. Options are set through the setters or setProperties before iterating, and
 * hasNext() stays true while any data is unread.
 */
package zenvizo.convert;

import java.util.Properties;

import zenvizo.util.ClassVersion;

/**
 * D&#233;coupe un message sur un s&#233;parateur ; ${nl} vaut une fin de ligne (\r\n, \n ou \r). Un
 * s&#233;parateur pr&#233;c&#233;d&#233; de l'&#233;chappement ou entre guillemets ne coupe pas ; les guillemets qui
 * entourent une valeur sont retir&#233;s. Une valeur qui contient le r&#233;p&#233;titeur est rendue en String[]
 * (ses r&#233;p&#233;titions), sinon en String. La fin d'enregistrement, si elle est donn&#233;e, termine aussi
 * une valeur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MessageParser {
	/**
	 * Marker that a separator or end of record may hold to mean any line break: CRLF counts as two
	 * characters, a lone LF or CR as one.
	 */
	public static final String NL = "${nl}";

	String data;
	String separator;
	String repetitor;
	String escape;
	String quote;
	String endOfRecord;
	/**
	 * Offset where the next value starts; only next() advances it.
	 */
	int pos;
	/**
	 * Characters consumed by the last next(), terminator included, so a caller can track its own
	 * offset in data.
	 */
	int lastParsedLength;

	public MessageParser(String data, String separator) {
		this.data = data;
		this.separator = separator;
	}

	public void setRepetitor(String repetitor) {
		this.repetitor = repetitor;
	}

	public void setEscape(String escape) {
		this.escape = escape;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public void setEndOfRecord(String endOfRecord) {
		this.endOfRecord = endOfRecord;
	}

	/** Prend l'&#233;chappement, le r&#233;p&#233;titeur et le guillemet des m&#233;ta-donn&#233;es d'un enregistrement. */
	public void setProperties(Properties p) {
		// All three are replaced, so a key missing from p sets that option back to null and
		// disables it.
		escape = p.getProperty("escape");
		repetitor = p.getProperty("repetitor");
		quote = p.getProperty("quote");
	}

	public boolean hasNext() {
		return pos < data.length();
	}

	/** @return la longueur lue par le dernier next(), s&#233;parateur compris */
	public int getLastParsedLength() {
		return lastParsedLength;
	}

	static boolean isSet(String s) {
		return s != null && s.length() > 0;
	}

	/** @return la longueur du terminateur term trouv&#233; en i, 0 s'il n'y est pas */
	int match(String term, int i) {
		if (!isSet(term))
			return 0;
		if (NL.equals(term)) {
			if (data.startsWith("\r\n", i))
				return 2;
			return (data.charAt(i) == '\n' || data.charAt(i) == '\r') ? 1 : 0;
		}
		return data.startsWith(term, i) ? term.length() : 0;
	}

	/** @return la valeur suivante : une String, ou un String[] de ses r&#233;p&#233;titions */
	public Object next() {
		int i = pos;
		int end = data.length();
		int t = 0;
		boolean quoted = false;
		while (i < data.length()) {
			if (isSet(escape) && data.startsWith(escape, i)) {
				// The escape and the one character after it are skipped together, so a separator
				// or quote right after the escape stays in the value; the escape itself is also
				// left in the value.
				i += escape.length() + 1;
				continue;
			}
			if (isSet(quote) && data.startsWith(quote, i)) {
				// Each quote flips the quoted state, and separators inside a quoted span don't
				// cut; the quotes stay in the token until unquote.
				quoted = !quoted;
				i += quote.length();
				continue;
			}
			// t keeps the length of whichever terminator matched, with the separator tried first;
			// if data runs out, t stays 0 and the last value ends at the end of data.
			if (!quoted && ((t = match(separator, i)) > 0 || (t = match(endOfRecord, i)) > 0)) {
				end = i;
				break;
			}
			i++;
		}
		String token = data.substring(pos, Math.min(end, data.length()));
		// Example: data "a,b" with separator ",": the first call stops at 1 with t=1, returns "a"
		// and moves pos to 2; the second reaches the end with t=0, returns "b" and sets pos to 3,
		// so hasNext() turns false.
		lastParsedLength = Math.min(end, data.length()) + t - pos;
		pos += lastParsedLength;
		if (isSet(repetitor) && token.contains(repetitor)) {
			// A limit of -1 keeps trailing empty repetitions: "x~~" with repetitor "~" gives {"x",
			// "", ""}, each part unquoted on its own.
			String[] reps = token.split(java.util.regex.Pattern.quote(repetitor), -1);
			for (int k = 0; k < reps.length; k++)
				reps[k] = unquote(reps[k]);
			return reps;
		}
		return unquote(token);
	}

	String unquote(String s) {
		// The length check needs room for both quotes, so a value made of one lone quote is
		// returned unchanged.
		if (isSet(quote) && s.length() >= 2 * quote.length() && s.startsWith(quote) && s.endsWith(quote))
			return s.substring(quote.length(), s.length() - quote.length());
		return s;
	}
}
