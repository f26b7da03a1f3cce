/*
 * Writes a message record as delimited text into a caller-supplied StringBuffer or a new one.
 * Fields are joined by the first separator and array values by the metadata's repetitor. Nested
 * records are formatted with the remaining separators, either here or by the formatter class their
 * metadata names. Only a call with no container wraps long fields into "A|" continuation lines.
 */
package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;

public class HprimFormatter implements Formatter {

	public static final int MAX = 255;

	/**
	 * Returns the whole buffer as a String, including any text the container held before the call.
	 * A non-null container marks a nested call and turns off continuation wrapping.
	 */
	public Object format(Record record, Properties prop, Object container)
	throws IllegalArgumentException {

		MsgIndexedRecord indexedRecord;
		if (record instanceof MsgMappedRecord)
			indexedRecord = ((MsgMappedRecord) record).getIndexedRecord();
		else
			indexedRecord = (MsgIndexedRecord) record;

		StringBuffer buffer;
		if (container != null)
			buffer = (StringBuffer) container;
		else
			buffer = new StringBuffer();

		MsgMetaData metaData = indexedRecord.getMetaData();
		// Separators are ordered by depth: element 0 splits this record's fields, and later
		// elements are handed down to nested records.
		String[] separator = metaData.getSeparator();

		if (separator == null || separator.length < 1) {
			throw new IllegalArgumentException(
			"Record has no separator defined");
		}

        String msgSeparator = separator[0];
        if ("${nl}".equals(msgSeparator))
            msgSeparator = System.getProperty("line.separator");

        // Remembered so the closing trim never removes text the container already held.
        int length = buffer.length();

        for (int i=0; i < indexedRecord.size(); i++) {

			// A separator precedes every field but the first, even an empty one, so with | a null
			// middle field gives A||C.
			if (i > 0){
				buffer.append(msgSeparator);
            }

			StringBuffer segment = new StringBuffer();
			((MsgField) metaData.get(i)).getJavaType();
			MsgIndexedRecord _record = null;
			Object component = indexedRecord.get(i);

			if (component != null
				   && component.getClass().isArray()) {

				Object[] tab = (Object[])component;
				// Only the first element is checked to decide whether the array is a list of
				// records.
				if (tab.length > 0 && tab[0] instanceof Record) {
					for (int ii=0; ii < tab.length; ii++) {
						// Each child gets the separators shifted down one level, so {"|","^","&"}
						// becomes {"^","&"}. This overwrites the child's metadata before the child
						// is formatted.
						if (separator.length > 1) {
							String[] nsep = new String[separator.length - 1];
							for (int jj=0; jj < nsep.length; jj++) {
								nsep[jj] = separator[jj+1];
							}
							if (tab[ii] instanceof MsgMappedRecord) {
								((MsgMappedRecord)tab[ii])
									.getIndexedRecord()
									.getMetaData()
									.setSeparator(nsep);
							} else if (tab[ii] instanceof MsgIndexedRecord){
								((MsgIndexedRecord)tab[ii])
									.getMetaData()
									.setSeparator(nsep);
							}
						}
						// Passing segment as the container makes the child skip continuation
						// wrapping and trim only its own output.
						format((Record) tab[ii], prop, segment);
						if (ii < (tab.length -1))
							segment.append(metaData.getRepetitor());
					}
					buffer.append(segment.toString());
				} else {
					for (int ii=0; ii < tab.length; ii++) {

						// Numbers equal to their type's MIN_VALUE constant append nothing, and so
						// do null elements. Other values are wrapped in the quote string when one
						// is set.
						if (tab[ii] instanceof Short) {
							if (((Short)tab[ii]).shortValue() != Short.MIN_VALUE)
								segment.append(tab[ii]);
						} else if (tab[ii] instanceof Integer) {
							if (((Integer)tab[ii]).intValue() != Integer.MIN_VALUE)
								segment.append(tab[ii]);
						} else if (tab[ii] instanceof Long) {
							if (((Long)tab[ii]).longValue() != Long.MIN_VALUE)
								segment.append(tab[ii]);
						} else if (tab[ii] instanceof Float) {
							if (((Float)tab[ii]).floatValue() != Float.MIN_VALUE)
								segment.append(tab[ii]);
						} else if (tab[ii] instanceof Double) {
							if (((Double)tab[ii]).doubleValue() != Double.MIN_VALUE)
								segment.append(tab[ii]);
						} else {
							if (tab[ii] != null){
								if (metaData.getQuote() != null)
									segment.append(metaData.getQuote());
								String s = tab[ii].toString();
								segment.append(s);
								if (metaData.getQuote() != null)
									segment.append(metaData.getQuote());
							}
						}
                        // The repetitor follows every element but the last, so {1,
                        // Integer.MIN_VALUE, 3} with ~ gives 1~~3.
                        if (ii < (tab.length - 1))
                             segment.append(metaData.getRepetitor());
                    }
                    buffer.append(segment.toString());
                }
            } else { // field

				if (component instanceof MsgMappedRecord) {
					_record = ((MsgMappedRecord) component).getIndexedRecord();
				} else if (component instanceof MsgIndexedRecord) {
					_record = (MsgIndexedRecord) component;
				}

				if (_record != null) {

					if (separator.length > 1) {
						String[] nsep = new String[separator.length - 1];
						for (int ii=0; ii < nsep.length; ii++) {
							nsep[ii] = separator[ii+1];
						}
						_record.getMetaData().setSeparator(nsep);
					}

					// The child's formatter class is loaded by name and built with its no-argument
					// constructor. Any failure is printed and leaves the field empty.
					try {
						Formatter formatter =
							(Formatter) Class
								.forName(
									_record.getMetaData().getFormatter())
									.getDeclaredConstructor().newInstance();
						formatter.format(_record, prop, segment);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					if (component instanceof Short) {
						if (((Short)component).shortValue() != Short.MIN_VALUE)
							segment.append(component);
					} else if (component instanceof Integer) {
						if (((Integer)component).intValue() != Integer.MIN_VALUE)
							segment.append(component);
					} else if (component instanceof Long) {
						if (((Long)component).longValue() != Long.MIN_VALUE)
							segment.append(component);
					} else if (component instanceof Float) {
						if (((Float)component).floatValue() != Float.MIN_VALUE)
							segment.append(component);
					} else if (component instanceof Double) {
						if (((Double)component).doubleValue() != Double.MIN_VALUE)
							segment.append(component);
					} else {
						if (component != null){
							if (metaData.getQuote() != null)
								segment.append(metaData.getQuote());
							String s = component.toString();
							segment.append(s);
							if (metaData.getQuote() != null)
								segment.append(metaData.getQuote());
						}
					}
				}
				// long segments are split into continuation lines
				String s = segment.toString();
				// Top-level segments longer than MAX are cut into 255-char pieces, each followed by the
				// message separator and an "A|" prefix not counted in the 255. A 600-char segment
				// becomes 255, then "A|"+255, then "A|"+90.
				while (container == null && s.length() > MAX){
					String p = s.substring(0, MAX);
					s = s.substring(MAX);
					buffer.append(p).append(msgSeparator);
					buffer.append("A|");
				}
				buffer.append(s);
			}
		}
        // Trailing copies of the first separator character are dropped, but never past the start
        // length, so fields A, B, null, null with | end as A|B.
        while (buffer.length() -1 >= length
		        && buffer.charAt(buffer.length()-1) == msgSeparator.charAt(0)){
			buffer.deleteCharAt(buffer.length()-1);
		}
		return buffer.toString();
	}

}
