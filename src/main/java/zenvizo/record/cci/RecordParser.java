/*
 * Single call that fills a record from data, reporting bad input as ParseException and a missing
 * resource as MissingResourceException; DomRecordImpl.parse passes null props.
 */
package zenvizo.record.cci;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.util.ClassVersion;

/**
 * Remplit un enregistrement DOM &#224; partir de donn&#233;es.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface RecordParser {
	boolean parse(Object data, DomRecord record, Properties props) throws MissingResourceException, ParseException;
}
