package zenvizo.util;

/**
 * Mise en forme d'une valeur texte (par exemple {@link XmlAccents} pour XmlFormater).
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface FormatString {
	String format(String value);
}
