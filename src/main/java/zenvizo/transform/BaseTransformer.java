/*
 * Static helpers for transformers and mapplets: value conversion delegated to JavaLang, and
 * optional validation of produced DOM records.
 */
package zenvizo.transform;

import zenvizo.convert.JavaLang;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordValidator;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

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
		// Null, and values already of the target class, return before any conversion; otherwise
		// the toString() text and the target's class name go to JavaLang.
		if (value == null || target.isInstance(value))
			return value;
		return JavaLang.javaLangVal(value.toString(), target.getName());
	}

	/**
	 * Valide un enregistrement DOM produit, si ses m&#233;ta-donn&#233;es le demandent (validate=true) : la
	 * classe RecordValidator nomm&#233;e par validator le v&#233;rifie.
	 */
	public static void _validate_(Object rec) throws Exception {
		// Values that are not DomRecord, or records without metadata, pass with no check.
		if (!(rec instanceof DomRecord) || ((DomRecord) rec).getMetaData() == null)
			return;
		DomMetaData md = ((DomRecord) rec).getMetaData();
		// Runs only when the validate property is exactly "true" and a validator class name is
		// present.
		if (!"true".equals(md.getProperty("validate")) || StringUtility.isEmpty(md.getValidator()))
			return;
		// A mapped record is validated through its indexed record. A new validator is built by
		// reflection on every call, with a null second argument, and any failure propagates.
		DomIndexedRecord ir = (rec instanceof DomMappedRecord) ? ((DomMappedRecord) rec).getIndexedRecord()
				: (DomIndexedRecord) rec;
		((RecordValidator) Class.forName(md.getValidator()).getDeclaredConstructor().newInstance()).validate(ir, null);
	}
}
