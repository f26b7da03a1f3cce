/*
 * Splits a delimited message, given as a String or a byte array, into the fields of an indexed
 * record described by its metadata, converting each token to the field's declared Java type.
 * extract unwraps a mapped record to its indexed view and dispatches on the data type to
 * extractString or extractByte. Both walk the parser's tokens alongside the metadata fields. They
 * hand each nested record to the extractor class named in its metadata with the separator list
 * shifted by one level, and write each field's position and length into the metadata. Both finish
 * with validateRecord, and surplus tokens become generated fields only when the record declares
 * none.
 */
package zenvizo.convert;

import java.lang.reflect.InvocationTargetException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.MessageIndexedRecord;
import zenvizo.connector.MessageMappedRecord;
import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;

/**
 * SeparatorExtractor extracts the fields of a message using a separator pattern. 
 */
public class SeparatorExtractor extends AbstractExtractor {

	/**
	 * Returns false without touching the record when data is neither a String nor a byte array; a
	 * record that is not mapped must be an indexed record, or the cast throws ClassCastException.
	 */
	@Override
	public boolean extract(
		Object data,
		Record record,
		Properties propRetrieve)
		throws
		java.util.MissingResourceException,
		java.text.ParseException,
		InvocationTargetException,
		NoSuchMethodException
	{
		MsgIndexedRecord indexedRecord;
		
		if (record instanceof MsgMappedRecord) {
			indexedRecord = ((MsgMappedRecord)record).getIndexedRecord();
		} else {
			indexedRecord = (MsgIndexedRecord)record;
		}
		
		if (data instanceof String) {
			return extractString((String)data, indexedRecord, propRetrieve);
		} else if (data instanceof byte[]) {
			return extractByte((byte[])data, indexedRecord, propRetrieve);
		} else {
			return false;
		}
	}

	/**
	 * Extract a record from a string.
	 * @param data String
	 * @param indexedRecord MsgIndexedRecord
	 * @param propRetrieve Properties
	 * @return boolean
	 * @throws java.util.MissingResourceException error
	 * @throws java.text.ParseException error
	 * @throws java.lang.reflect.InvocationTargetException error
	 * @throws NoSuchMethodException error
	 */
	private boolean extractString(
		String data,
		MsgIndexedRecord indexedRecord,
		Properties propRetrieve) throws
		java.util.MissingResourceException,
		java.text.ParseException,
		InvocationTargetException,
		NoSuchMethodException
	{
		// Stays false unless at least one token is matched to a declared field, so an empty record
		// or an empty message yields false even though validation still runs.
		boolean totalSuccess = false;

		MsgMetaData meta = indexedRecord.getMetaData();
		
		String[] separator = meta.getSeparator();
		
		// Only the first entry splits this level's fields; later entries are handed down to nested
		// records, so at least one entry is required.
		if (separator == null || separator.length == 0) {
			throw new java.text.ParseException("Record has no separator defined", 0);
		}
		
		// save the raw data
		(
			(MessageIndexedRecord)indexedRecord
		).setRaw(data);		

		// parse the raw string
		MessageParser messageParser =
			new MessageParser(data, separator[0]);
		// Repetitor, escape and quote come from the same metadata as the separator; the parser may
		// return either a String or a String array per token, and both shapes are handled for
		// every type below.
		messageParser.setRepetitor(meta.getRepetitor());
		messageParser.setEscape(meta.getEscape());
		messageParser.setQuote(meta.getQuote());
		
		// Running character offset of the next field in the message, written into each field's
		// metadata.
		int position = 0;
		
		int size = indexedRecord.size();
		
		// Stops at whichever runs out first, declared fields or tokens; fields past the last token
		// keep their previous values, and tokens past the last field are left for the loop after
		// this one.
		for (int i=0; i<size && messageParser.hasNext(); i++) {
			Object oField = messageParser.next();
			
			String type = ((MsgField)meta.get(i)).getJavaType();
			
			Object oRecord = indexedRecord.get(i);
			
			MsgIndexedRecord nestedRecord = null;
			// A nested record in slot i acts as a template: indexed records are used directly,
			// mapped records through their indexed view.
			if (oRecord instanceof MsgIndexedRecord) {
				nestedRecord = (MsgIndexedRecord)oRecord;
			}
			else if (oRecord instanceof MsgMappedRecord) {
				nestedRecord = ((MsgMappedRecord)oRecord).getIndexedRecord();
			}
			
			if (nestedRecord != null) {
				if (oField instanceof String) {
					/* a nested record has been found, so indicate that
					   the raw message is now in  the indexed record and this
					   record is ready for extraction */
					((MessageRecordBuilder)nestedRecord).setRaw(oField);
					
			        // the separator determination is given to the nested record
			        if (separator.length > 1) {
				        // Each level consumes one separator: with separators {"|", "^"} the nested
				        // record gets {"^"} and splits its own fields on "^"; with a single
				        // separator the nested metadata keeps whatever separator it already had.
				        String[] nestedSeparator = new String[separator.length - 1];
				        for (int k=0; k < nestedSeparator.length; k++) {
				        	nestedSeparator[k] = separator[k + 1];
				        }
				        nestedRecord.getMetaData().setSeparator(nestedSeparator);
			         }

				     // dispatch the extraction to the correct component
		            try {
			            // The nested extractor is loaded by class name from the nested metadata
			            // and built through its no-argument constructor; its result goes into the
			            // nested record's recognize-fields flag and does not change this method's
			            // return value.
			            Extractor extr =
			                (Extractor)Class.forName(
			                    nestedRecord.getMetaData().getExtractor()
			                ).getDeclaredConstructor().newInstance();
			            // extraction of nested record
			            boolean success = extr.extract((String)oField, nestedRecord, propRetrieve);
			            // send to meta data, if the record could be extracted
						nestedRecord.getMetaData().setRecognizeFields(success);
		            }
			        catch (ClassNotFoundException cnfe) {
				        // Reflection failures are rethrown as MissingResourceException carrying
				        // this parent record's extractor name and key, not the nested record's, in
				        // this and the following catch blocks alike.
				        throw new MissingResourceException(
					        cnfe.toString(),
					        indexedRecord.getMetaData().getExtractor(),
					        indexedRecord.getMetaData().getKey());
			        }
			        catch (IllegalAccessException iae) {
				        throw new MissingResourceException(
					        iae.toString(),
					        indexedRecord.getMetaData().getExtractor(),
					        indexedRecord.getMetaData().getKey());
			        }
			        catch (NoSuchMethodException nsme) {
				        throw new MissingResourceException(
					        nsme.toString(),
					        indexedRecord.getMetaData().getExtractor(),
					        indexedRecord.getMetaData().getKey());
			        }
			        catch (InvocationTargetException ita) {
				        throw new MissingResourceException(
					        ita.toString(),
					        indexedRecord.getMetaData().getExtractor(),
					        indexedRecord.getMetaData().getKey());
			        }
			        catch (InstantiationException ie) {
				        throw new MissingResourceException(
					        ie.toString(),
					        indexedRecord.getMetaData().getExtractor(),
					        indexedRecord.getMetaData().getKey());
			        }
				}
				else if (oField instanceof String[]) {
					// Repeated nested values: each element is extracted into its own clone of the
					// template record, with the same separator shift and extractor lookup as a
					// single nested value.
					String[] subfield = (String[])oField;
					MsgIndexedRecord[] subRecords = new MsgIndexedRecord[subfield.length];
					
					for (int j=0; j<subfield.length; j++) {
						subRecords[j] = (MsgIndexedRecord)nestedRecord.clone();
						(
							(MessageRecordBuilder)subRecords[j]
						).setRaw(subfield[j]);
				        // the separator determination is given to the nested record
				        if (separator.length > 1) {
					        String[] nestedSeparator = new String[separator.length - 1];
					        for (int k=0; k < nestedSeparator.length; k++) {
					        	nestedSeparator[k] = separator[k + 1];
					        }
					        subRecords[j].getMetaData().setSeparator(nestedSeparator);
				        }
						
					    // dispatch the extraction to the correct component
		                try {
		                    Extractor extr =
		                        (Extractor)Class.forName(
		                            subRecords[j].getMetaData().getExtractor()
		                        ).getDeclaredConstructor().newInstance();
		                    // extraction of nested record
		                    boolean success = extr.extract(subfield[j], subRecords[j], propRetrieve);
		                    // send to meta data, if the record could be extracted
				        	subRecords[j].getMetaData().setRecognizeFields(success);
		                }
			            catch (ClassNotFoundException cnfe) {
				            throw new MissingResourceException(
					            cnfe.toString(),
					            indexedRecord.getMetaData().getExtractor(),
					            indexedRecord.getMetaData().getKey());
			            }
			            catch (IllegalAccessException iae) {
				            throw new MissingResourceException(
					            iae.toString(),
					            indexedRecord.getMetaData().getExtractor(),
					            indexedRecord.getMetaData().getKey());
			            }
			            catch (NoSuchMethodException nsme) {
				            throw new MissingResourceException(
					            nsme.toString(),
					            indexedRecord.getMetaData().getExtractor(),
					            indexedRecord.getMetaData().getKey());
			            }
			            catch (InvocationTargetException ita) {
				            throw new MissingResourceException(
					            ita.toString(),
					            indexedRecord.getMetaData().getExtractor(),
					            indexedRecord.getMetaData().getKey());
			            }
			            catch (InstantiationException ie) {
				            throw new MissingResourceException(
					            ie.toString(),
					            indexedRecord.getMetaData().getExtractor(),
					            indexedRecord.getMetaData().getKey());
			            }
					}
					
					// a cloned and filled record array has been built, so insert it in the parent
					// indexed record
					if (oRecord instanceof MsgIndexedRecord) {
						// The template in slot i is replaced by the filled array, e.g. three
						// subfields yield a three-element array; for a mapped template each clone
						// is wrapped again via newInstance so the slot keeps the mapped type.
						indexedRecord.set(i, subRecords);
					} else if (oRecord instanceof MsgMappedRecord) {
						MsgMappedRecord[] mappedSubRecords = new MsgMappedRecord[subfield.length];
						for (int k=0; k < subfield.length; k++) {
							mappedSubRecords[k] =
								((MessageMappedRecord)oRecord).newInstance(subRecords[k]);
						}
						indexedRecord.set(i, mappedSubRecords);
					}
				}
			}
			else if (type.equals("java.lang.Boolean")) {
				// Boolean.valueOf gives true only for "true" ignoring case, so any other text,
				// including an empty field, becomes false.
				if (oField instanceof String) {
					indexedRecord.set(
						i,
						Boolean.valueOf(((String)oField).trim()));
				} else if (oField instanceof String[]) {
					Boolean[] value =
						new Boolean[((String[])oField).length];
					for (int j=0; j<value.length; j++) {
						value[j] =
							Boolean.valueOf(((String[])oField)[j].trim());
					}
					indexedRecord.set(
						i,
						value);
				} else {
					indexedRecord.set(i, oField);
				}
			} else if (type.equals("java.lang.Short")) {
				// An empty or blank field is stored as Short.MIN_VALUE, which SeparatorFormatter
				// writes back as an empty field; non-numeric text throws NumberFormatException.
				if (oField instanceof String) {
					String field = ((String)oField).trim();
					Object oBigNumber;
					if (field.length() == 0) {
						oBigNumber = Short.MIN_VALUE;
					} else {
						oBigNumber = Short.valueOf(field);
					}

					indexedRecord.set(
						i,
						oBigNumber
					);
				} else if (oField instanceof String[]) {
					Short[] value =
						new Short[((String[])oField).length];
					for (int j=0; j<value.length; j++) {
						String field = ((String[])oField)[j].trim();
						if (field.length() == 0) {
							value[j] = Short.MIN_VALUE;
						} else {
							value[j] =
								Short.valueOf(field);
						}
					}
					indexedRecord.set(
						i,
						value);
				} else {
					indexedRecord.set(i, oField);
				}
			} else if (type.equals("java.lang.Integer")) {
				// Same empty-field rule as Short with Integer.MIN_VALUE as the marker, e.g. "  "
				// becomes Integer.MIN_VALUE and " 42 " becomes 42.
				if (oField instanceof String) {
					String field = ((String)oField).trim();
					Object oBigNumber;
					if (field.length() == 0) {
						oBigNumber = Integer.MIN_VALUE;
					} else {
						oBigNumber = Integer.valueOf(
							field
						);
					}
					
					indexedRecord.set(
						i,
						oBigNumber
					);
				} else if (oField instanceof String[]) {
					Integer[] value =
						new Integer[((String[])oField).length];
					for (int j=0; j<value.length; j++) {
						String field = ((String[])oField)[j].trim();
						if (field.length() == 0) {
							value[j] = Integer.MIN_VALUE;
						} else {
							value[j] =
								Integer.valueOf(field);
						}
					}
					indexedRecord.set(
						i,
						value);
				} else {
					indexedRecord.set(i, oField);
				}
			} else if (type.equals("java.lang.Long")) {
				// Same pattern with Long.MIN_VALUE as the empty marker.
				if (oField instanceof String) {
					String field = ((String)oField).trim();
					Object oBigNumber;
					if (field.length() == 0) {
						oBigNumber = Long.MIN_VALUE;
					} else {
						oBigNumber = Long.valueOf(
							field
						);
					}

					indexedRecord.set(
						i,
						oBigNumber
					);
				} else if (oField instanceof String[]) {
					Long[] value =
						new Long[((String[])oField).length];
					for (int j=0; j<value.length; j++) {
						String field = ((String[])oField)[j].trim();
						if (field.length() == 0) {
							value[j] = Long.MIN_VALUE;
						} else {
							value[j] =
								Long.valueOf(field);
						}
					}
					indexedRecord.set(
						i,
						value);
				} else {
					indexedRecord.set(i, oField);
				}
			} else if (type.equals("java.lang.Float")) {
				// The empty marker here, Float.MIN_VALUE, is the smallest positive float (about
				// 1.4e-45), not a negative bound as for the integer types.
				if (oField instanceof String) {
					String field = ((String)oField).trim();
					Object oBigNumber;
					if (field.length() == 0) {
						oBigNumber = Float.MIN_VALUE;
					} else {
						oBigNumber = Float.valueOf(
							field
						);
					}

					indexedRecord.set(
						i,
						oBigNumber
					);
				} else if (oField instanceof String[]) {
					Float[] value =
						new Float[((String[])oField).length];
					for (int j=0; j<value.length; j++) {
						String field = ((String[])oField)[j].trim();
						if (field.length() == 0) {
							value[j] = Float.MIN_VALUE;
						} else {
							value[j] =
								Float.valueOf(field);
						}
					}
					indexedRecord.set(
						i,
						value);
				} else {
					indexedRecord.set(i, oField);
				}
			} else if (type.equals("java.lang.Double")) {
				// Same as Float, with Double.MIN_VALUE, the smallest positive double, as the empty
				// marker.
				if (oField instanceof String) {
					String field = ((String)oField).trim();
					Object oBigNumber;
					if (field.length() == 0) {
						oBigNumber = Double.MIN_VALUE;
					} else {
						oBigNumber = Double.valueOf(
							field
						);
					}

					indexedRecord.set(
						i,
						oBigNumber
					);
				} else if (oField instanceof String[]) {
					Double[] value =
						new Double[((String[])oField).length];
					for (int j=0; j<value.length; j++) {
						String field = ((String[])oField)[j].trim();
						if (field.length() == 0) {
							value[j] = Double.MIN_VALUE;
						} else {
							value[j] =
								Double.valueOf(field);
						}
					}
					indexedRecord.set(
						i,
						value);
				} else {
					indexedRecord.set(i, oField);
				}
			} else if (type.equals("[B") || type.equals("B[]")) {
				// Both "[B" and "B[]" name a byte array; a single String token is encoded with the
				// platform default charset, while an array token is stored unchanged.
				if (oField instanceof String) {
					indexedRecord.set(i, ((String)oField).getBytes());
				} else {
					indexedRecord.set(i, oField);
				}
			} else {
				// Any other declared type, java.lang.String included, keeps the parser's token as
				// is.
				indexedRecord.set(i, oField);
			}
			
			totalSuccess = true;
			// calculate the character positions of the fields in the message
			int length = 0;
			// correct length of the parsed token, if not the last token
			if (i < size - 1) {
		        // For every field but the last, the separator length is taken off the parsed
		        // length: a parsed length of 4 with separator ";" gives length 3, and position
		        // then advances by 3 + 1 = 4.
		        length = messageParser.getLastParsedLength() - separator[0].length();
			} else {
				length = messageParser.getLastParsedLength();
			}
			((MsgField)meta.get(i)).setPosition(position);
			((MsgField)meta.get(i)).setLength(length);
			position += length + separator[0].length();
		}

		// add additional fields
		boolean validateAllFields = false;
		
		// Numbering for generated field names starts at 1 and counts every surplus token, so names
		// follow token order: _fld_1, _fld_2 and so on.
		int i=1;
		while (messageParser.hasNext()) {
			// Any surplus token switches validation to all fields, even when the token is then
			// discarded.
			validateAllFields = true;

			Object oField = messageParser.next();
			// there is no more field of the indexed record, add the additional fields
			if (size == 0) {
				// Surplus tokens are kept only for a record declared with no fields; otherwise
				// they are read and dropped. Each kept token gets a new metadata entry typed
				// String or String[] by whether the token is an array.
				indexedRecord.add(oField);
				// and construct metadata for the additional fields
				MsgField fld = meta.addField();
				// there has to be a name for this field, constructd from the index
				fld.setName("_fld_"+i);
				if (oField.getClass().isArray()) {
					fld.setJavaType("java.lang.String[]");
				} else {
					fld.setJavaType("java.lang.String");
				}
				// calculate the position in the message string
				int length = messageParser.getLastParsedLength() - separator[0].length();
				
			    // Here the separator length is subtracted from every surplus token, the final one
			    // included, unlike the last field of the main loop.
			    fld.setPosition(position);    
			    fld.setLength(length);
			    
			    position += length + separator[0].length();
			}
			
			i++;
		}
		
		// validate the newly filled record with metadata constraints
		validateRecord(indexedRecord, propRetrieve, validateAllFields);
		
		return totalSuccess;
	}

	/**
	 * Extract a record from a binary data.
	 * @param data byte[]
	 * @param indexedRecord MsgIndexedRecord
	 * @param propRetrieve Properties
	 * @return boolean
	 * @throws java.util.MissingResourceException error
	 * @throws java.text.ParseException error
	 * @throws java.lang.reflect.InvocationTargetException error
	 * @throws NoSuchMethodException error
	 */
	private boolean extractByte(
		byte[] data,
		MsgIndexedRecord indexedRecord,
		Properties propRetrieve) throws
			java.util.MissingResourceException,
			java.text.ParseException,
			InvocationTargetException,
			NoSuchMethodException
	{
		// Mirrors extractString for byte data, but nested records receive the raw token bytes,
		// there is no repetitor or array branch, and String is the only non-numeric type decoded.
		boolean totalSuccess = false;

		MsgMetaData meta = indexedRecord.getMetaData();
		
		String[] separator = meta.getSeparator();
		
		// Only null is rejected here; separator[0] is read right after, so an empty array throws
		// ArrayIndexOutOfBoundsException.
		if (separator == null) {
			throw new java.text.ParseException("Record has no separator defined", 0);
		}

		// parse the raw data with the parser for byte arrays
		BytesMessageParser messageParser =
			new BytesMessageParser(data, separator[0]);
		// Escape and quote are set only when non-empty and are converted with the platform default
		// charset, so a multi-character marker becomes a multi-byte marker.
		if (meta.getEscape() != null && meta.getEscape().length() > 0) {
			// escape character can be a byte sequence or just one byte (like 0x00)
			messageParser.setEscape(meta.getEscape().getBytes());
		}
		if (meta.getQuote() != null && meta.getQuote().length() > 0) {
			messageParser.setQuote(meta.getQuote().getBytes());
		}
		
		int position = 0;
		
		int size = indexedRecord.size();
		
		// The bound re-reads indexedRecord.size() on each pass; size keeps the count from before
		// the loop for the surplus check below.
		for (int i=0; i<indexedRecord.size() && messageParser.hasNext(); i++) {
			Object oFieldByteArray = messageParser.next();
			byte[] data_i;
			if (oFieldByteArray instanceof byte[]) {
				data_i = (byte[])oFieldByteArray;
			} else {
				// A token that is not a byte array is skipped: the field keeps its old value and
				// position does not advance, so later offsets leave that token out.
				continue;
			}

			String type = ((MsgField)meta.get(i)).getJavaType();
			
			Object oRecord = indexedRecord.get(i);
			
			MsgIndexedRecord nestedRecord = null;
			if (oRecord instanceof MsgIndexedRecord) {
				nestedRecord = (MsgIndexedRecord)oRecord;
			}
			else if (oRecord instanceof MsgMappedRecord) {
				nestedRecord = ((MsgMappedRecord)oRecord).getIndexedRecord();
			}
			
			if (nestedRecord != null) {
				// the separator determination is given to the nested record
				if (separator.length > 1) {
					// Same one-level shift of separators as in extractString.
					String[] nestedSeparator = new String[separator.length - 1];
					for (int k=0; k < nestedSeparator.length; k++) {
						nestedSeparator[k] = separator[k + 1];
					}
					nestedRecord.getMetaData().setSeparator(nestedSeparator);
				}

				// dispatch the extraction to the correct component
				try {
					// The nested extractor receives the token as a byte array, with the same
					// reflection lookup and error mapping as the String path.
					Extractor extr =
						(Extractor)Class.forName(
							nestedRecord.getMetaData().getExtractor()
						).getDeclaredConstructor().newInstance();
						// extraction of nested record
						boolean success = extr.extract(data_i, nestedRecord, propRetrieve);
						// send to meta data, if the record could be extracted
						nestedRecord.getMetaData().setRecognizeFields(success);
				}
				catch (ClassNotFoundException cnfe) {
					throw new MissingResourceException(
						cnfe.toString(),
						indexedRecord.getMetaData().getExtractor(),
						indexedRecord.getMetaData().getKey());
				}
				catch (IllegalAccessException iae) {
					throw new MissingResourceException(
						iae.toString(),
						indexedRecord.getMetaData().getExtractor(),
						indexedRecord.getMetaData().getKey());
				}
				catch (NoSuchMethodException nsme) {
					throw new MissingResourceException(
						nsme.toString(),
						indexedRecord.getMetaData().getExtractor(),
						indexedRecord.getMetaData().getKey());
				}
				catch (InvocationTargetException ita) {
					throw new MissingResourceException(
						ita.toString(),
						indexedRecord.getMetaData().getExtractor(),
						indexedRecord.getMetaData().getKey());
				}
				catch (InstantiationException ie) {
					throw new MissingResourceException(
						ie.toString(),
						indexedRecord.getMetaData().getExtractor(),
						indexedRecord.getMetaData().getKey());
				}
			}
			else if (type.equals("java.lang.Boolean")) {
				// Unlike the numeric types, the Boolean text is not trimmed, so " true" gives
				// false.
				indexedRecord.set(
					i,
					Boolean.valueOf(new String(data_i)));
			} else if (type.equals("java.lang.Short")) {
				// Bytes are decoded with the platform default charset before trimming; an empty
				// result becomes the MIN_VALUE marker as in extractString.
				String field = new String(data_i).trim();
				Object oBigNumber;
				if (field.length() == 0) {
					oBigNumber = Short.MIN_VALUE;
				} else {
					oBigNumber = Short.valueOf(field);
				}

				indexedRecord.set(
					i,
					oBigNumber
				);
			} else if (type.equals("java.lang.Integer")) {
				String field = new String(data_i).trim();
				Object oBigNumber;
				if (field.length() == 0) {
					oBigNumber = Integer.MIN_VALUE;
				} else {
					oBigNumber = Integer.valueOf(
						field
					);
				}

				indexedRecord.set(
					i,
					oBigNumber
				);
			} else if (type.equals("java.lang.Long")) {
				String field = new String(data_i).trim();
				Object oBigNumber;
				if (field.length() == 0) {
					oBigNumber = Long.MIN_VALUE;
				} else {
					oBigNumber = Long.valueOf(
						field
					);
				}

				indexedRecord.set(
					i,
					oBigNumber
				);
			} else if (type.equals("java.lang.Float")) {
				String field = new String(data_i).trim();
				Object oBigNumber;
				if (field.length() == 0) {
					oBigNumber = Float.MIN_VALUE;
				} else {
					oBigNumber = Float.valueOf(
						field
					);
				}

				indexedRecord.set(
					i,
					oBigNumber
				);
			} else if (type.equals("java.lang.Double")) {
				String field = new String(data_i).trim();
				Object oBigNumber;
				if (field.length() == 0) {
					oBigNumber = Double.MIN_VALUE;
				} else {
					oBigNumber = Double.valueOf(
						field
					);
				}

				indexedRecord.set(
					i,
					oBigNumber
				);
			} else if (type.equals("java.lang.String")) {
				// Strings are decoded but not trimmed; any type not listed, such as "[B", keeps
				// the raw bytes.
				String field = new String(data_i);
				indexedRecord.set(i, field);
			} else {
				indexedRecord.set(i, data_i);
			}
			
			// Position bookkeeping subtracts the separator length for every field including the
			// last, e.g. a parsed length of 5 with a one-byte separator gives length 4.
			totalSuccess = true;
			// calculate the character positions of the fields in the message
			int length = messageParser.getLastParsedLength() - separator[0].length();
			
			((MsgField)meta.get(i)).setPosition(position);
			((MsgField)meta.get(i)).setLength(length);
			position += length + separator[0].length();
		}

		// add additional fields
		boolean validateAllFields = false;
		
		int i=1;
		// Surplus tokens are handled as in extractString, except that tokens other than byte
		// arrays are skipped while still using up a name index, and generated fields are typed
		// "[B".
		while (messageParser.hasNext()) {
			validateAllFields = true;
			
			Object oFieldByteArray = messageParser.next();
			if (oFieldByteArray instanceof byte[]) {
				byte[] data_i = (byte[])oFieldByteArray;
			
				// there is no more field of the indexed record, add the additional fields
				if (size == 0) {
					indexedRecord.add(data_i);
					// and construct metadata for the additional fields
					MsgField fld = meta.addField();
					// there has to be a name for this field, constructd from the index
					fld.setName("_fld_"+i);
					fld.setJavaType("[B");
					// calculate the position in the message string
					int length = messageParser.getLastParsedLength() - separator[0].length();
					
				    fld.setPosition(position);    
				    fld.setLength(length);
				    
				    position += length + separator[0].length();
				}
			}
			
			i++;
		}
		
		// validate the newly filled record with metadata constraints
		validateRecord(indexedRecord, propRetrieve, validateAllFields);

		return totalSuccess;
	}
}
