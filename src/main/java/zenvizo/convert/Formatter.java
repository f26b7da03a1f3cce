package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.util.ClassVersion;

/**
 * Implementations write a record as a message; the counterpart of {@link Extractor}. They are named by
 * class name in the record meta data and built through a no-argument constructor.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface Formatter {

	/**
	 * @param record the record to write
	 * @param prop optional Properties
	 * @param container optional buffer the message is appended to
	 * @return the message
	 */
	Object format(Record record, Properties prop, Object container) throws IllegalArgumentException;
}
