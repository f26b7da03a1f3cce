/*
 * Builds a fixed-length message from a MsgIndexedRecord, the reverse of FixedLengthExtractor.
 * Field values are appended in metadata order, each cut or padded to its length, while a
 * sub-record is handed to the formatter class named in its metadata, which appends to the same
 * StringBuffer. Numeric MIN_VALUE sentinels and nulls are written as blanks, and at the end the
 * text appended by this call is padded up to the record length.
 */
package zenvizo.convert;

import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;

public class FixedLengthFormatter implements Formatter {

	/**
	 * Creates a fixed-length message from properties of an IndexedRecord. The message is appended to a
     * StringBuffer.
     * @param record Record with properties
     * @param prop Optional Properties (padding)
     * @param container StringBuffer for the formatted message
     * @return String with the message
     * @throws IllegalArgumentException If an error occurs
     */
	@Override
	public Object format(Record record, Properties prop, Object container)
		throws IllegalArgumentException {

		MsgIndexedRecord mir;
		if (record instanceof MsgMappedRecord) {
			mir = ((MsgMappedRecord) record).getIndexedRecord();
		} else {
			mir = (MsgIndexedRecord) record;
		}
		StringBuffer sb;
		// A given container must be a StringBuffer; sharing it lets sub-record formatters write in
		// place, and oldLength marks where this record's text begins.
		if (container != null) {
			sb = (StringBuffer) container;
		} else {
			sb = new StringBuffer();
		}
		MsgIndexedRecord fld;
		MsgMetaData mmd = mir.getMetaData();
		MsgField fd;
		String val;
		Object component;
		int oldLength = sb.length();

		for (int i = 0; i < mir.size(); i++) {
			fd = (MsgField) mmd.get(i);
			fd.getJavaType();
			fld = null;
			int length;

			component = mir.get(i);
			// now checks for a subrecord
			if (component instanceof MsgMappedRecord) {
				fld = ((MsgMappedRecord) component).getIndexedRecord();
			} else if (component instanceof MsgIndexedRecord) {
				fld = (MsgIndexedRecord) component;
			}
			if (fld != null) {
				// Any failure while loading or running the sub-record formatter is printed and
				// ignored, and formatting goes on with the next field.
				try {
					Formatter formatter = (Formatter) Class.forName
						(fld.getMetaData().getFormatter()).getDeclaredConstructor().newInstance();
					formatter.format(fld, prop, sb);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
                length = fd.getLength();
			    if (length == 0) continue; // is not an error, the field is ignored
				// A negative length is taken from the next field's position, for example positions
				// 5 and 12 give 7; the last field keeps its negative length and is written without
				// cutting or padding.
				if (length < 0) { // calculates the field length
					if (i < mir.size() - 1) {
						length = (((MsgField) mmd.get(i+1)).getPosition() - fd.getPosition());
					}
				}

				val = "";
				// The MIN_VALUE sentinels, which FixedLengthExtractor stores for blank numbers,
				// and null are written as an empty value that the step below pads.
				if (component instanceof Short && ((Short) component).shortValue() == Short.MIN_VALUE) {
					val = "";
				} else if (component instanceof Integer && ((Integer) component).intValue() == Integer.MIN_VALUE) {
					val = "";
				} else if (component instanceof Long && ((Long) component).longValue() == Long.MIN_VALUE) {
					val = "";
				} else if (component instanceof Float && ((Float) component).floatValue() == Float.MIN_VALUE) {
					val = "";
				} else if (component instanceof Double && ((Double) component).doubleValue() == Double.MIN_VALUE) {
					val = "";
				} else if (component == null) {
					val = "";
				} else {
					val = component.toString();
				}

                // Longer values are cut; shorter ones are padded on the right when justify is 0,
                // otherwise on the left, so "42" with length 5, pad '0' and justify 1 becomes
                // "00042".
                if (length > 0) {
                    if (val.length() > length) val = val.substring(0, length);
                    else if (val.length() < length) {
                        while (val.length() < length) {
                            if (fd.getJustify() == 0) val += fd.getPadding();
                            else val = fd.getPadding() + val;
                        }
                    }
                }
				sb.append(val);
			}
		} // -- for

        // pads the message up to the record length
        char padding = mmd.getPadding();
        // The first character of a non-empty "padding" property overrides the metadata padding.
        if (prop != null && prop.getProperty("padding") != null && prop.getProperty("padding").length() > 0) {
            padding = prop.getProperty("padding").charAt(0);
        }
        // For example, a record length of 20 with 14 characters appended adds 6 padding
        // characters; longer output is not cut.
        if (mmd.getLength() > 0 && (sb.length() - oldLength) < mmd.getLength()) {
            int add = mmd.getLength() - (sb.length() - oldLength);
            for (int i = 0; i < add; i++) sb.append(padding);
        }

		// The returned string holds the whole buffer, including anything already in the container
		// before this call.
		return sb.toString();
	}

}
