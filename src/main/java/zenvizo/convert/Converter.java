package zenvizo.convert;

import zenvizo.util.ClassVersion;

/**
 * Un convertisseur d'objets (XML, Java, entit&#233;s...).
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface Converter {
	/** Options du convertisseur, "nom=valeur". */
	void setFormat(String format);

	/**
	 * @param in l'objet &#224; convertir
	 * @param out l'objet &#224; remplir, ou null
	 * @return le r&#233;sultat
	 */
	Object convert(Object in, Object out);

	/** Comme convert(in, out), avec les types MIME d'entr&#233;e et de sortie. */
	Object convert(Object in, String mimeIn, Object out, String mimeOut);
}
