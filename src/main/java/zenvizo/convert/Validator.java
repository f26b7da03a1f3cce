package zenvizo.convert;

import java.text.ParseException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;

import zenvizo.util.ClassVersion;

/**
 * Checks a record just extracted; named by class name in the record meta data (validator) and built
 * through a no-argument constructor.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface Validator {

	/** @return false to reject the record */
	boolean validate(IndexedRecord record, Properties prop) throws ParseException;
}
