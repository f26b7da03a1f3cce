package zenvizo.convert;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;

import zenvizo.connector.MessageIndexedRecord;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.util.StringParser;

/**
 * Base for extractors. It supplies the record validation step that runs after fields are filled.
 */
public abstract class AbstractExtractor implements Extractor {

    /**
	 * Given an IndexedRecord just extracted, can be validate to be sure that the extraction operation has
	 * been executed correctly.
	 * @param ir IndexedRecord just extracted
	 * @param p Properties to be used
	 * @param supplementaryFields Whether the message has more fields than the record
	 * @throws MissingResourceException If an error occurs
	 * @throws ParseException If an error occurs
	 * @throws InvocationTargetException If an error occurs
	 * @throws NoSuchMethodException If an error occurs
	 */
	protected void validateRecord(IndexedRecord ir, Properties p, boolean supplementaryFields)
		throws MissingResourceException, ParseException, InvocationTargetException, NoSuchMethodException {

		String validatorProperty = null;
		if (p != null) {
			// A "validator" property of exactly "null" turns off all checks, including the
			// supplementary-field check below.
			validatorProperty = p.getProperty("validator");
			if ("null".equals(validatorProperty)) return; // validation forced off
		}

		String s = null;
		String recordValidator = null;
		String recordKey = null;
		// The validator class and record key come only from MessageIndexedRecord or
		// XMLIndexedRecord metadata. Other record types leave both null, so no validator is
		// created.
		if (ir instanceof MessageIndexedRecord) {
			recordValidator = ((MessageIndexedRecord) ir).getMetaData().getValidator();
			recordKey = ((MessageIndexedRecord) ir).getMetaData().getKey();
		} else if (ir instanceof DomIndexedRecord) {
			recordValidator = ((DomIndexedRecord) ir).getMetaData().getValidator();
			recordKey = ((DomIndexedRecord) ir).getMetaData().getKey();
		}

		Validator validator = null;

		if (s == null) {
			if (recordValidator != null && recordValidator.length() > 0) {
				try {
					// The validator is built through its no-argument constructor. Loading and
					// access failures become MissingResourceException with the class name and
					// record key. NoSuchMethodException and InvocationTargetException propagate as
					// declared.
					validator = (Validator) Class.forName(recordValidator)
                            .getDeclaredConstructor()
                            .newInstance();
				} catch (ClassNotFoundException cnfe) {
					throw new MissingResourceException(cnfe.toString(), recordValidator, recordKey);
				} catch (IllegalAccessException iae) {
					throw new MissingResourceException(iae.toString(), recordValidator, recordKey);
				} catch (InstantiationException ie) {
					throw new MissingResourceException(ie.toString(), recordValidator, recordKey);
				}
			}

			// A false result rejects the whole record, with error offset 0.
			if (validator != null && ! validator.validate(ir, p)) {
					throw new ParseException("Message has not been validate by Validator " + recordValidator, 0);
				}

			// Extra message fields are rejected unless the "validator" property is exactly
			// "allows-supplementary-fields". This check runs even when no record validator is
			// configured.
			if (supplementaryFields && ! "allows-supplementary-fields".equals(validatorProperty)) {
				throw new ParseException("Message has more fields than the record", 0);
			}
		} else {
			StringParser sp = new StringParser(s, ",");
			while (sp.hasMoreTokens()) {
				s = sp.nextToken();
				if (s.equals("record")) {
					s = recordValidator;
				} else if (s.equals("default") && supplementaryFields) {
					throw new ParseException("Message has more fields than records", 0);
				}

				try {
					validator = (Validator)
						Class.forName(s).getDeclaredConstructor().newInstance();
					if (! validator.validate(ir, p)) {
						throw new ParseException("Message has not been validate by Validator", 0);
					}
				} catch (ClassNotFoundException cnfe) {
					throw new MissingResourceException(cnfe.toString(), s, recordKey);
				}	catch (IllegalAccessException iae) {
					throw new MissingResourceException(iae.toString(), s, recordKey);
				} catch (InstantiationException ie) {
					throw new MissingResourceException(ie.toString(), s, recordKey);
				}
			} // -- while
		}
	}
}
