/*
 * Turns an indexed record, or the indexed view of a mapped record, back into separator-delimited
 * text, the reverse of SeparatorExtractor. Fields are joined by the first separator and array
 * elements by the metadata repetitor. Nested records are formatted recursively with the remaining
 * separators, by this class for arrays and by the formatter class named in their metadata
 * otherwise. Every level appends to one StringBuffer passed along as currentValues, and MIN_VALUE
 * number markers are written as empty fields.
 */
package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;

/**
 * SeparatorFormatter formats a record to a separated string.
 */
public class SeparatorFormatter implements Formatter {
	
	/**
	 * currentValues, when given, must be a StringBuffer; output is appended to it, and the whole
	 * buffer, including text written before this call, is returned as a String.
	 */
	@Override
	public Object format(Record record, Properties propRetrieve, Object currentValues) throws IllegalArgumentException {
		
		MsgIndexedRecord indexedRecord;
		
		if (record instanceof MsgMappedRecord) {
			indexedRecord = ((MsgMappedRecord)record).getIndexedRecord();
		} else {
			indexedRecord = (MsgIndexedRecord)record;
		}
		
		StringBuffer strRetriever;
		if (currentValues != null) {
			strRetriever = (StringBuffer)currentValues;
		} else {
			strRetriever = new StringBuffer();
		}
		
		MsgMetaData meta = indexedRecord.getMetaData();
		
		String[] separator = meta.getSeparator();

		if (separator == null) {
			throw new IllegalArgumentException("Record has no separator defined");
		}

		// The placeholder ${nl} stands for the platform line separator, putting each field on its
		// own line.
		String realSeparator = separator[0];
		if ("${nl}".equals(realSeparator)) {
			realSeparator = System.getProperty("line.separator");
		}
		
		// Marks where this record's output begins, so trailing-separator trimming never reaches
		// text written by an enclosing record.
		int startLength = strRetriever.length();
		
		for (int i=0; i< indexedRecord.size(); i++) {
			
			/* all fields after the first one are preceded by the
			   defined separator
			 */
			if (i > 0) {
				strRetriever.append(realSeparator);
			}
			
			((MsgField)meta.get(i)).getJavaType();

			MsgIndexedRecord nestedRecord = null;
			Object oRecord = indexedRecord.get(i);
			if (oRecord != null
					&& oRecord.getClass().isArray()) {
				// An array whose first element is a Record is formatted as repeated nested
				// records; any other array as repeated plain values. Only the first element is
				// checked.
				Object[] ois = (Object[])oRecord;
				if (ois != null
						&& ois.length > 0
						&& ois[0] instanceof Record) {
					for (int k=0; k<ois.length; k++) {
						// the separator determination is given to the nested record
						if (separator.length > 1) {
							String[] nestedSeparator = new String[separator.length - 1];
							for (int j=0; j < nestedSeparator.length; j++) {
								nestedSeparator[j] = separator[j + 1];
							}

							if (ois[k] instanceof MsgMappedRecord) {
								( 
										(MsgMappedRecord)ois[k]
								).
								getIndexedRecord().getMetaData().setSeparator(nestedSeparator);
							} else if (ois[k] instanceof MsgIndexedRecord) {
								(
										(MsgIndexedRecord)ois[k]
								).getMetaData().setSeparator(nestedSeparator);
							}
						}
						// Recursion always uses this formatter, whatever the element's own
						// formatter setting; repetitions are joined by the repetitor, e.g. records
						// A and B give A, repetitor, B.
						this.format((Record)ois[k], propRetrieve, strRetriever);
						if (k < ois.length - 1) {
							strRetriever.append(meta.getRepetitor());
						}
					}
				} else if (ois != null) {
					for (int k=0; k<ois.length; k++) {
						if (ois[k] instanceof Short) {
							// MIN_VALUE markers set by the extractor for empty numbers produce no
							// text, restoring the empty field.
							if (! ((Short)ois[k] == Short.MIN_VALUE)) {
								strRetriever.append(ois[k]);
							}
						} else if (ois[k] instanceof Integer) {
							if (! ((Integer)ois[k] == Integer.MIN_VALUE)) {
								strRetriever.append(ois[k]);
							}
						} else if (ois[k] instanceof Long) {
							if (! ((Long)ois[k] == Long.MIN_VALUE)) {
								strRetriever.append(ois[k]);
							}
						} else if (ois[k] instanceof Float) {
							if (! ((Float)ois[k] == Float.MIN_VALUE)) {
								strRetriever.append(ois[k]);
							}
						} else if (ois[k] instanceof Double) {
							if (! ((Double)ois[k] == Double.MIN_VALUE)) {
								strRetriever.append(ois[k]);
							}
						} else if (ois[k] != null) {
							// normal Strings are (maybe) enclosed by the quote
							// character
							if (meta.getQuote() != null) {
								// Every other non-null element is written via toString, wrapped in
								// the quote when one is set; a null element writes nothing but is
								// still followed by a repetitor.
								strRetriever.append(meta.getQuote());
							}
							
							String strField = ois[k].toString();
                    
							strRetriever.append(strField);

							// normal Strings are (maybe) enclosed by the quote
							// character
							if (meta.getQuote() != null) {
								strRetriever.append(meta.getQuote());
							}
						}
						
						if (k < ois.length - 1) {
							strRetriever.append(meta.getRepetitor());
						}
					}
				}
			}
			else {
				// this implementation needs an indexed record for
				// formatting nested components
				if (oRecord instanceof MsgMappedRecord) {
					nestedRecord = ((MsgMappedRecord)oRecord).getIndexedRecord();
				} else if (oRecord instanceof MsgIndexedRecord) {
					nestedRecord = (MsgIndexedRecord)oRecord;
				}
					
				if (nestedRecord != null) {
					// the separator determination is given to the nested record
					if (separator.length > 1) {
						String[] nestedSeparator = new String[separator.length - 1];
						for (int k=0; k < nestedSeparator.length; k++) {
							nestedSeparator[k] = separator[k + 1];
						}
						nestedRecord.getMetaData().setSeparator(nestedSeparator);
					}

					// dispatch the formatting to the correct component
					try {
						// The nested formatter is loaded by name from the nested metadata; any
						// failure is printed and swallowed, so that field may be empty or only
						// partly written.
						Formatter formatter =
							(Formatter)Class.forName(
								nestedRecord.getMetaData().getFormatter()
							
							).getDeclaredConstructor().newInstance();
						formatter.format((Record)nestedRecord, propRetrieve, strRetriever);
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}
				else {
					// Same marker and quoting rules as for array elements; a null field writes
					// nothing, leaving two adjacent separators.
					if (oRecord instanceof Short) {
						if (! ((Short)oRecord == Short.MIN_VALUE)) {
							strRetriever.append(oRecord);
						}
					} else if (oRecord instanceof Integer) {
						if (! ((Integer)oRecord == Integer.MIN_VALUE)) {
							strRetriever.append(oRecord);
						}
					} else if (oRecord instanceof Long) {
						if (! ((Long)oRecord == Long.MIN_VALUE)) {
							strRetriever.append(oRecord);
						}
					} else if (oRecord instanceof Float) {
						if (! ((Float)oRecord == Float.MIN_VALUE)) {
							strRetriever.append(oRecord);
						}
					} else if (oRecord instanceof Double) {
						if (! ((Double)oRecord == Double.MIN_VALUE)) {
							strRetriever.append(oRecord);
						}
					} else if (oRecord != null) {
                        // normal Strings are (maybe) enclosed by the quote
                        // character
						if (meta.getQuote() != null) {
							strRetriever.append(meta.getQuote());
						}

						String strField = oRecord.toString();
                    
						strRetriever.append(strField);

						// normal Strings are (maybe) enclosed by the quote
						// character
						if (meta.getQuote() != null) {
							strRetriever.append(meta.getQuote());
						}
					}
				}
			}
		}
        
		/* trim trailing separator chars from the right side of the record,
		 * if the separator is a single char
		 */
		if (propRetrieve != null
				&&
				(
					"true".equals(propRetrieve.getProperty("trim"))
					 ||
					 (propRetrieve.getProperty("trimChar") != null
							 &&
							 propRetrieve.getProperty("trimChar").indexOf(separator[0]) >= 0
					      )
				) && realSeparator.length() == 1
		    ) {
			// Runs when trim is "true" or trimChar contains the raw first separator, and only for
			// a one-character real separator: "a;;" becomes "a", and the first character that is
			// not the separator ends the trimming.
			for (int i=strRetriever.length() - 1;
				i >= startLength; i--) {
				char ch = strRetriever.charAt(i);
				if (ch == realSeparator.charAt(0)) {
					strRetriever.deleteCharAt(i);
				} else {
					/* only trim chars at the very end of string
					 */ 
					break;
				}
			}
		}
		
		
		return strRetriever.toString();
    }

}
