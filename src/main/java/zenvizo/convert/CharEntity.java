package zenvizo.convert;

import java.util.HashMap;
import java.util.Map;

import zenvizo.util.ClassVersion;

/**
 * Converts a <tt>String</tt> into a <tt>String</tt> with the markup special characters escaped as entities.
 * Control characters become numeric entities; characters above '~' are kept as they are only when a target
 * encoding is set and they are not control characters, otherwise they become numeric entities too.
 */
@ClassVersion(date="04/02/2010", reason="Only control characters are escaped as a numeric entity")
public class CharEntity extends AbstractConverter implements Converter {
	/**
	 * These accepted in/out types and mime types are registered only by the no-argument
	 * constructor.
	 */
	final static String[] inType = {"java.lang.String"};
	final static String[] outType = {"java.lang.String"};
	final static String[] outMime = {"text/html", "text/vnd.wap.wml", "text/xml", "application/xml"};

	/**
	 * This array is parallel to encoded: toEncode[i] maps to encoded[i], so both must keep the
	 * same length and order.
	 */
	final static char[] toEncode = {'"', '&', '\'', '<', '>',
									'\u00a9',	// &copy;
									'\u00ae'};	// &reg;
	final static String[] encoded = {"&quot;", "&amp;", "&apos;", "&lt;", "&gt;",
									 "&copy;", "&reg;"};
	// The HashMap with Character as key
	@SuppressWarnings("unchecked")
	static Map entities = new HashMap();

	// Init section
	static {
		// Keys are autoboxed Character values, so a get with a char finds them.
		for (int i = 0; i < toEncode.length; i++) {
			entities.put(toEncode[i], encoded[i]);
		}
	}

	/**
	 * The target encoding; when set, printable characters above '~' are not escaped
	 */
	String encoding;

	/**
	 * Set when the last conversion produced numeric character entities
	 */
	boolean needsCdata;

	public CharEntity() {
		super();
		setAccepted("in", "type", inType);
		setAccepted("out", "type", outType);
		setAccepted("out", "mime", outMime);
	}

	/**
	 * Sets only the encoding and registers no accepted types.
	 */
	public CharEntity(String enc) {
		encoding = enc;
	}

	@Override
	public Object convert(Object in, Object out) {
		String sin;

		// Non-String input is returned unchanged. The out argument must be null or a String and is
		// not otherwise used.
		if (! (in instanceof String)) return(in); // general no-op
		sin = (String) in;
		if (out != null && ! (out instanceof String)) {
			throw new IllegalArgumentException(out.getClass().getName());
		}

		return escapeHomemade(sin);
	}

	/**
	 * Converts a string as HTML characters
	 * @param sin In string
	 * @return Html encoded string
	 */
	@SuppressWarnings("unused")
	private String escapeApache(String sin) {
		return escapeHomemade(sin);	
	}

	/**
	 * Converts a string as HTML characters
	 * @param sin In string
	 * @return Html encoded string
	 */
	private String escapeHomemade(String sin) {
		int l;
		char c;
		StringBuilder sb ;
		String ok;

		// This is reset on every call, so getNeedsCdata reports only the most recent conversion.
		needsCdata = false;
		// Initial capacity is 10% over the input length, for example 55 for 50 characters.
		sb = new StringBuilder(sin.length() + sin.length() / 10);
		l = sin.length();

		for (int i = 0; i < l; i++) {
			c = sin.charAt(i);
			// Characters below space become decimal entities, for example tab (9) becomes "&#9;".
			if (c < ' ') {
				sb.append("&#");
                sb.append(Integer.valueOf(c).toString());
                sb.append(';');
                needsCdata = true;
			} else if (c > '~') {
				// Without an encoding, every character above '~' is numbered, for example 233
				// becomes "&#233;". With an encoding, only ISO control characters (127–159) are
				// numbered.
				if (encoding == null || Character.isISOControl(c)) {
					int cp = sin.codePointAt(i);
					sb.append("&#");
                    sb.append(Integer.valueOf(cp).toString());
                    sb.append(';');
                    i += Character.charCount(cp) - 1;
                    needsCdata = true;
				} else {
					sb.append(c);
				}
			} else {
				// Only printable ASCII reaches this lookup. Characters not in the map are copied
				// as they are.
				ok = (String) entities.get(c);
				if (ok != null) sb.append(ok);
				else sb.append(c);
			}
		}

		return sb.toString();
	}

	/** Retrieves the needsCdata. */
	public boolean getNeedsCdata() {
		return needsCdata;
	}
}
