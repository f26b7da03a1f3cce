package zenvizo.util;

/**
 * Mise en forme d'une cha&#238;ne (par exemple les textes &#233;crits par XmlAssembler).
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface FormatString {
	String format(String value);
}
