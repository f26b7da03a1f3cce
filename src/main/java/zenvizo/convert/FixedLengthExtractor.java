/*
 * Splits a fixed-length message, given as a String or byte array, into the fields of a
 * MsgIndexedRecord whose MsgMetaData gives each field's position, length, padding, justification
 * and Java type. The public extract walks the fields in order and shares a two-slot int array with
 * the private extract: info[0] is the running cursor into the data and info[1] is the next field's
 * declared position, or -1 for the last field. Each slice is either handed, with the same
 * properties, to the extractor class named in a sub-record's metadata, or trimmed of padding and
 * converted to the field's Java type. Once every field is stored, validateRecord runs with
 * supplementaryFields false.
 */
package zenvizo.convert;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.resource.cci.Record;

import zenvizo.connector.cci.MessageRecordBuilder;
import zenvizo.connector.cci.MsgField;
import zenvizo.connector.cci.MsgIndexedRecord;
import zenvizo.connector.cci.MsgMappedRecord;
import zenvizo.connector.cci.MsgMetaData;
import zenvizo.util.StringUtility;

public class FixedLengthExtractor extends AbstractExtractor {

    /** Extracts properties of a fixed-length message
     * @param data Object with incoming data
     * @param record Extracted record
     * @param prop Optional Properties
     * @return true if the message is recognised, otherwise returns false
     */
    @Override
    public boolean extract(Object data, Record record, Properties prop)
        throws MissingResourceException, ParseException,
               InvocationTargetException, NoSuchMethodException {

        MsgIndexedRecord mir;
        boolean trim;
        boolean extracted = false;

        // A MsgMappedRecord is unwrapped to its indexed view so both record kinds fill the same
        // field list; any other record must be a MsgIndexedRecord or the cast fails.
        if (record instanceof MsgMappedRecord) {
            mir = ((MsgMappedRecord) record).getIndexedRecord();
        } else {
            mir = (MsgIndexedRecord) record;
        }
        MsgMetaData mmd = mir.getMetaData();
        // info[0] starts at the record's position, with a negative position taken as 0; info[1]
        // starts at the record length but is overwritten before each field is cut.
        int[] info = new int[2];
        info[0] = (mmd.getPosition() >= 0) ? mmd.getPosition() : 0;
        info[1] = mmd.getLength();

        // Trimming stays on unless the property "trim" is exactly "false", and it affects String
        // slices only.
        trim = true;
        if (prop != null) {
            if ("false".equals(prop.getProperty("trim"))) trim = false;
        }

        // Field metadata is read by the same index as the record values, so the metadata must hold
        // at least mir.size() entries.
        for (int i = 0; i < mir.size(); i++) {
            MsgField cur = (MsgField) mmd.get(i);
            String jt = cur.getJavaType();
            MsgIndexedRecord fld = null;
            Object s;
            Object component = mir.get(i); // may be a sub-record
            if (component instanceof MsgIndexedRecord) {
                fld = (MsgIndexedRecord) component;
            } else if (component instanceof MsgMappedRecord) {
                fld = ((MsgMappedRecord) component).getIndexedRecord();
            }
            // A sub-record field with an unset position or length gets one computed from the
            // sub-record, and the value is stored back into the metadata, so later extractions
            // with the same metadata find it already set.
            if (fld != null) {
                // CLEANME queste operazioni si possono fare prima, tanto e` un metadato!
                if (cur.getPosition() < 0) cur.setPosition(MessageUtility.getFirstPosition(fld));
                if (cur.getLength() < 0) cur.setLength(MessageUtility.recordLength(fld));
            }

            // Only the first field's positive position shifts the cursor; for example, record
            // position 10 and first field position 5 give a cursor of 15.
            if (i == 0 && cur.getPosition() > 0) {
                info[0] += cur.getPosition();
            }
            // info[1] bounds fields that have no length: with the next field at position 20 and
            // the cursor at 12, the slice is 8 units long.
            if (i < mir.size() - 1) {
                info[1] = ((MsgField) mmd.get(i+1)).getPosition();
            } else {
                info[1] = -1;
            }

                // Index errors while slicing become a ParseException that names the 1-based entry
                // and the field name; its error offset is the field's declared position, or the
                // cursor when the position is unset.
                try {
                    s = extract(data, info, cur, prop);
                } catch (StringIndexOutOfBoundsException sie) {
                    sie.printStackTrace();
                    MsgField fd = (MsgField) mmd.get(i);
                    int idx = (fd.getPosition() < 0) ? info[0] : fd.getPosition();
                    throw new ParseException
                        ("Parse error in entry " + (i + 1) + " (" + fd.getName() + ")", idx);
                } catch (ArrayIndexOutOfBoundsException aiobe) {
                    MsgField fd = (MsgField) mmd.get(i);
                    int idx = (fd.getPosition() < 0) ? info[0] : fd.getPosition();
                    throw new ParseException
                        ("Parse error in entry " + (i + 1) + " (" + fd.getName() + ")", idx);
                }

                char pad = cur.getPadding();


                // The cast requires sub-records to be MessageRecordBuilder instances. The
                // sub-record's own extractor runs on the raw slice, and its result is kept as the
                // recognize-fields flag. Reflection failures become MissingResourceException
                // naming the enclosing record's extractor and key.
                if (fld != null) {
                    ((MessageRecordBuilder) fld).setRaw(s);
                    try {
                        Extractor extractor = (Extractor) Class.forName(fld.getMetaData().getExtractor()).getDeclaredConstructor().newInstance();
                        boolean b = extractor.extract(s, fld, prop);
                        fld.getMetaData().setRecognizeFields(b);
                    } catch (ClassNotFoundException cnfe) {
                        throw new MissingResourceException
                            (cnfe.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
                    } catch (IllegalAccessException iae) {
                        throw new MissingResourceException
                            (iae.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
                    } catch (NoSuchMethodException iae) {
                        throw new MissingResourceException
                            (iae.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
                    } catch (InvocationTargetException iae) {
                        throw new MissingResourceException
                            (iae.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
                    } catch (InstantiationException ie) {
                        throw new MissingResourceException
                            (ie.toString(), mir.getMetaData().getExtractor(), mir.getMetaData().getKey());
                    }
                } else {
                    String v = null;
                    // Justify 0 strips trailing padding and any other value strips leading
                    // padding; for example, "AB  " with pad ' ' and justify 0 gives "AB".
                    if (s instanceof String) {
                        if (! trim) {
                            v = (String) s;
                        } else if (cur.getJustify() == 0) {
                            v = StringUtility.trimRight((String) s, pad);
                        } else {
                            v = StringUtility.trimLeft((String) s, pad);
                        }
                    } else if (s instanceof byte[]) {
                        // Byte slices are decoded with the platform default charset and are
                        // trimmed whatever the trim property says.
                        if (cur.getJustify() == 0) {
                            v = StringUtility.trimRight(new String((byte[]) s), pad);
                        } else {
                            v = StringUtility.trimLeft(new String((byte[]) s), pad);
                        }
                    } else {
                        // Values that are neither String nor byte[] are stored as they are, and
                        // continue skips setting extracted for this field.
                        mir.set(i, s);
                        continue; // passes to the next iteration
                    }
                    // Boolean.valueOf gives true only for "true", ignoring case; any other text,
                    // blank included, gives false.
                    if (jt.equals("java.lang.Boolean")) {
                        mir.set(i, Boolean.valueOf(v));
                    } else if (jt.equals("java.lang.Short")) {
                        // Numeric fields are trimmed of whitespace; a blank field is stored as the
                        // type's MIN_VALUE, which FixedLengthFormatter writes back as blank, and
                        // non-numeric text throws NumberFormatException out of this method.
                        v = v.trim();
                        if (v.length() == 0) {
                            mir.set(i, Short.MIN_VALUE);
                        } else {
                            mir.set(i, Short.valueOf(v));
                        }
                    } else if (jt.equals("java.lang.Integer")) {
                        v = v.trim();
                        if (v.length() == 0) {
                            mir.set(i, Integer.MIN_VALUE);
                        } else {
                            mir.set(i, Integer.valueOf(v));
                        }
                    } else if (jt.equals("java.lang.Long")) {
                        v = v.trim();
                        if (v.length() == 0) {
                            mir.set(i, Long.MIN_VALUE);
                        } else {
                            mir.set(i, Long.valueOf(v));
                        }
                    } else if (jt.equals("java.lang.Float")) {
                        v = v.trim();
                        if (v.length() == 0) {
                            mir.set(i, Float.MIN_VALUE);
                        } else {
                            mir.set(i, Float.valueOf(v));
                        }
                    } else if (jt.equals("java.lang.Double")) {
                        v = v.trim();
                        if (v.length() == 0) {
                            mir.set(i, Double.MIN_VALUE);
                        } else {
                            mir.set(i, Double.valueOf(v));
                        }
                    } else if (jt.equals("java.lang.String")) {
                        mir.set(i, v);
                    } else if (jt.equals("B[]") || jt.equals("[B")) {
                        if (s instanceof String) {
                            mir.set(i, v.getBytes());
                        } else if (s instanceof byte[]) {
                            mir.set(i, s);
                        }
                    } else {
                        // Unknown type names keep the untrimmed slice.
                        mir.set(i, s);
                    }
                }

            extracted = true;
        }

        validateRecord(mir, prop, false);

        // False only when the record has no fields or every value came back as something other
        // than a String or byte array.
        return extracted;
    }

    /**
     * Executes the extraction of one field
     * @param data Buffer to process
     * @param info Array with data processed
     * @param fd Descriptor of the field to extract
     * @param p Properties to be used
     * @return String or byte array with one field
     */
    private Object extract(Object data, int[] info, MsgField fd, Properties p) {

        String s; byte[] buf;

        // Three layouts: a negative position means the field starts at the cursor and has its own
        // length; a set position with a negative length runs up to the next field's position or to
        // the end; both set give an absolute slice.
        if (fd.getPosition() < 0) {
            if (data instanceof String) {
                try {
                    // For example, cursor 4 and length 3 take units 4 to 6 and move the cursor to
                    // 7.
                    s = ((String) data).substring(info[0], info[0] + fd.getLength());
                } catch (StringIndexOutOfBoundsException sie) {
                    // Running past the end rethrows unless "allows-truncate" is "true"; then the
                    // rest of the data, or an empty string, is returned and the cursor is left
                    // where it was.
                    if (p == null) throw sie;
                    if (! "true".equals(p.getProperty("allows-truncate"))) throw sie;
                    if (((String) data).length() > info[0]) {
                        s = ((String) data).substring(info[0]);
                        return s;
                    } else {
                        return "";
                    }
                }
                info[0] += fd.getLength();
                return s;
            } else if (data instanceof byte[]) {
                // Byte arrays have no truncation fallback.
                buf = new byte[fd.getLength()];
                System.arraycopy((byte[]) data, info[0], buf, 0, fd.getLength());
                info[0] += fd.getLength();
                return buf;
            }
        } else if (fd.getLength() < 0) { // up to next/end
            if (data instanceof String) {
                try {
                    // For the last field (-1), the rest of the data is returned and the cursor is
                    // not moved.
                    if (info[1] == -1) return ((String) data).substring(info[0]);
                    s = ((String) data).substring(info[0], info[1]);
                } catch (StringIndexOutOfBoundsException sie) {
                    if (p == null) throw sie;
                    if (! "true".equals(p.getProperty("allows-truncate"))) throw sie;
                    if (info[1] == -1) return "";
                    if (((String) data).length() > info[0]) {
                        s = ((String) data).substring(info[0]);
                        // Adding info[1] - info[0] sets the cursor to info[1]; for example, cursor
                        // 12 and next position 20 give 20.
                        info[0] += info[1] - info[0];
                        return s;
                    } else {
                        return "";
                    }
                }
                info[0] += info[1] - info[0];
                return s;
            } else if (data instanceof byte[]) {
                int len;
                if (info[1] == -1) len = ((byte[]) data).length - info[0];
                else len = info[1] - info[0];
                buf = new byte[len];
                System.arraycopy((byte[]) data, info[0], buf, 0, len);
                info[0] += len;
                return buf;
            }
        } else {
            // An absolute field still moves the cursor by its length, although its slice is taken
            // from its declared position.
            info[0] += fd.getLength();
            if (data instanceof String) {
                try {
                    return ((String) data)
                        .substring(fd.getPosition(), (fd.getPosition() + fd.getLength()));
                } catch (StringIndexOutOfBoundsException sie) {
                    if (p == null) throw sie;
                    if (! "true".equals(p.getProperty("allows-truncate"))) throw sie;
                    if (((String) data).length() > fd.getPosition()) {
                        return ((String) data).substring(fd.getPosition());
                    } else {
                        return "";
                    }
                }
            } else if (data instanceof byte[]) {
                buf = new byte[fd.getLength()];
                System.arraycopy
                    ((byte[]) data, fd.getPosition(), buf, 0, fd.getLength());
                return buf;
            }
        }

        // The caller stores such data unchanged, as the field value.
        return data; // neither String nor byte[]
    }
}
