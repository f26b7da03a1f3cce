package zenvizo.transform;

import zenvizo.convert.JavaLang;
import zenvizo.util.ClassVersion;

/**
 * Conversions communes aux transformers et aux mapplets.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class BaseTransformer {

	/**
	 * Convertit value vers la classe cible : inchang&#233; s'il en est d&#233;j&#224; une instance, sinon par sa forme
	 * texte vers String ou une classe valeur de java.lang (voir {@link JavaLang}); null si la conversion
	 * &#233;choue. Le format n'est pas utilis&#233; par les conversions par d&#233;faut.
	 */
	public static Object _convertDefault_(Object value, Class target, String format) {
		if (value == null || target.isInstance(value))
			return value;
		return JavaLang.javaLangVal(value.toString(), target.getName());
	}
}
