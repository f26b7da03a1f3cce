package zenvizo.convert;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;

/**
 * Implementations fill a record from raw data. FixedLengthExtractor creates nested extractors by
 * class name through a no-argument constructor.
 */
public interface Extractor {

	/** Performs the extraction of applicative properties from a raw object
     * @param data Object to extract property
     * @param record IndexedRecord with extracted properties
     * @param prop Optional Properties
     * @return <tt>true</tt> If the raw message has been recognized, <tt>false</tt> otherwise
     * @throws MissingResourceException If occurs an error
     * @throws ParseException If occurs an error
     * @throws InvocationTargetException If occurs an error
     * @throws NoSuchMethodException If occurs an error
     */
	public boolean extract(Object data, Record record, Properties prop)
		throws MissingResourceException, ParseException, NoSuchMethodException, InvocationTargetException;
}
