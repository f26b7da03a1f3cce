/*
 * Splits a String or byte array into the sub-records of an indexed record by handing the unread
 * tail of the input to each sub-record's own parser and advancing by the "length" attribute left
 * on that sub-record. Sub-records are taken in positional order, or, when "recognizeFields" is set
 * in the meta data, chosen by the DataEngine stored in the properties under "data-engine". Before
 * each sub-record is parsed, the container's delimiter, escape, repetitor, quote, end-of-record
 * and health settings are pushed into its meta data. The same Properties object is passed to every
 * nested parser. A "first-level" marker in it makes only the outermost call clear touched values
 * and remove the marker at the end.
 */
package zenvizo.record;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.MessageParser;
import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**<pre>
 * Parses delimited records into the sub-records of an indexed record.
 * If field recognition is enabled, each sub-record is identified by calling the
 * zenvizo.record.cci.DataEngine found in the properties under "data-engine".
 * The delimiter, escape, repetitor, quote and endOfRecord of the record are copied
 * to the meta data of a sub-record only where the sub-record has none.
 * </pre>
 */

@ClassVersion(
    date =   { "23/12/2008", "16/12/2009", "06/01/2010", "28/01/2010", "29/04/2010", "14/10/2014", "14/11/2017", "27/03/2023" },
    reason = { "If trim is enabled, the empty sub-records are dropped",
               "Added maxOccurs to be set to 1 if a group must contain just one segment of a specife type, therefore a new group is created if a second one..., is present in the mesage",
               "clearValues() is called only if the container record is touched, to keep the default values",
               "Added message normalization.",
               "MessageNormalizer.normalize() is called in DomRecordImpl.parse()",
               "health properties",
               "The get delimiter on Meta changed the ${nl} in line.separator. To leave the Meta as it is, we test that delim[0] is equal to line.separator and we substitute it to ${nl} so the StringParser works ok on windows files processed on Unix.",
               "To overwrite the repetitor, qoute... properties of the subrecord from those of the record, the condition was changed from null to StringUtility.isEmpty"
              }
)


public class GroupDelimiterParser extends GroupDelimiterProcessor implements RecordParser {

    // Returns true if at least one sub-record parser returned true. The container's "length"
    // attribute is set to the input position reached, which lets an enclosing parser advance past
    // this record.
    @Override
    public boolean parse(Object data, DomRecord record, Properties prop) throws MissingResourceException,ParseException {        
        DomRecordImpl xrec = (DomRecordImpl) record;
        // A null prop means this is the outermost call, so a fresh Properties carrying the
        // "first-level" marker is created for the whole nested parse.
        boolean firstLevel = false;
        if (prop == null) {
            prop = new Properties();
            prop.put("first-level", "true");
            firstLevel = true;
            if (xrec.isTouched()) xrec.clearValues();
        }
        else {
            // A nested call finds "first-level" already set by an outer call, so it neither clears
            // values nor removes the marker later. Values are cleared only when the record was
            // touched, so untouched defaults survive.
            if (prop.get("first-level") == null) {
                prop.put("first-level", "true");
                if (xrec.isTouched()) xrec.clearValues();
                firstLevel = true;
            }
        }
        DomIndexedRecordImpl xir = null;
        // A mapped record is parsed through its underlying indexed record. Any other record type
        // fails the cast.
        if (xrec instanceof DomIndexedRecordImpl) {
            xir = (DomIndexedRecordImpl) xrec;
        }
        else {
            // DomMappedRecordImpl
            xir = (DomIndexedRecordImpl) ((DomMappedRecordImpl) xrec).getIndexedRecord();
        }
        DomMetaDataImpl mmd = (DomMetaDataImpl) xir.getMetaData();
        
        // For input that is neither a String nor a byte array, length stays 0, the loop never runs
        // and the record reports length 0.
        int length = 0;
        if (data instanceof String) {
            length = ((String) data).length();
        }
        else if (data instanceof byte[]) {
            length = ((byte[]) data).length;
        }
        
        // These flags are on only for the exact string "true".
        boolean trim = "true".equals(prop.get("trim"));
        boolean trace = "true".equals(prop.get("parse-trace"));
        boolean hl7 = "true".equals(mmd.get("hl7"));
		boolean hprim = "true".equals(mmd.get("hprim"));
		String  healthDelimiters = null;
		// health-delimiters is read only for hl7 or hprim records, while health-escape-parse is
		// read and passed on in every case.
		if (hl7 || hprim) {
			healthDelimiters = mmd.getProperty("health-delimiters");
		}
		String  healthEscapeParse = mmd.getProperty("health-escape-parse");
            
        // Diagnostic output goes to standard error only when "parse-trace" is "true".
        if (trace) {
            String delim = null;
            System.err.println("GroupDelimiterParser rec "+xrec.getRecordName() + " meta " + mmd);            
            System.err.println("GroupDelimiterParser rec "+xrec.getRecordName() + " Properties " + prop);
            if (mmd != null) {
                String d[] = (String [])mmd.get("delimiter");
                if (d != null) {
                    StringBuffer sb = new StringBuffer();                        
                    for (int j = 0; j < d.length; j++) {
                        if (j > 0) sb.append(' ');
                        sb.append(d[j]);
                    }                                                        
                    delim = sb.toString();
                }
            }
			String healthInfo = "";
			if (hl7 || hprim) {
				healthInfo = " "+(hl7 ? "hl7=true" : "")+(hprim ? "hprim=true" : "")+" health-delimiters=["+healthDelimiters+"] health-escape-parse=["+healthEscapeParse+"]";
			}
            System.err.println("GroupDelimiter parse "+mmd.getRecordKey()+"/"+record.getRecordName() + " delimiter=["+delim+"] " +healthInfo+" recognize "+mmd.getProperty("recognizeFields")+" DE "+prop.get("data-engine"));
        }
        DataEngine de = (DataEngine) prop.get("data-engine");
                    
        // A "true" recognizeFields demands an engine and fails fast without one.
        if ("true".equals(mmd.getProperty("recognizeFields")) && de == null) {
            throw new IllegalArgumentException("Can't identify, DataEngine missing!");
        }  
        
        // An absent recognizeFields disables identification even when an engine was supplied. Any
        // present value other than "true", such as "false", still keeps the engine.
        if (mmd.getProperty("recognizeFields") == null) de = null;  
        boolean result = false;
        String key = mmd.getProperty("key");
        // Candidate names have the form "recordKey/recordName", one per child. If any child is not
        // a record, the list is dropped and identification falls back to the single key from the
        // meta data. With no children, fldId stays null.
        String fldId[] = null;
        if (de != null) {
            int sz = xir.size();
            if (sz > 0) {
                fldId = new String[sz];
                for (int i=0; i < sz; i++) {
                    DomElementImpl el = (DomElementImpl) xir.get(i);
                    if (!(el instanceof DomRecordImpl)) {
                        fldId = null;
                        break;
                    }
                    DomRecordImpl rec = (DomRecordImpl) el;
                    StringBuffer sb = new StringBuffer();
                    sb.append(rec.getMetaData().getRecordKey());
                    sb.append('/').append(rec.getRecordName());
                    fldId[i] = sb.toString();
        
                    if (trace) System.err.println("Identify in "+i+" "+fldId[i]);
                }
            }
        }
        String eor = mmd.getProperty("endOfRecord");
        String delim[] = (String [])  mmd.get("delimiter");

		// A first delimiter equal to the platform line separator is replaced by the "${nl}" token
		// in the delimiter array, so splitting matches either line ending.
		if (delim != null && System.getProperty("line.separator").equals(delim[0])) delim[0] = "${nl}";
        String escape = mmd.getProperty("escape");
        String repetitor = mmd.getProperty("repetitor");
        String quote = mmd.getProperty("quote");
		// Without an explicit endOfRecord, the first delimiter ends a record.
		if (eor == null && delim != null) eor = delim[0];
			
		           
        // i is the input offset and advances by consumed, the length reported for the last
        // sub-record. idx is the next child to use in positional mode.
        int consumed = 0;
        int i = 0;
        int idx = 0;
        DomRecordImpl sub = null;
        DomMetaData submd = null;
        for (i=0; i < length; i+=consumed) {
            if (trace) System.err.println("Process from in "+xrec.getRecordName()+" "+i+" length "+length);
            Object toProcess = data;
            // Each pass works on the tail from offset i. For byte input of length 100 at i=40, a
            // 60-byte copy of bytes 40..99 is made.
            if (i > 0) {                
                if (data instanceof String) {
                    toProcess = ((String) data).substring(i);
                }
                else if (data instanceof byte[]) {
                    toProcess = new byte[length-i];
                    System.arraycopy(data, i, (byte[]) toProcess, 0, ((byte[]) toProcess).length);                                    
                }
            }
            else if (this instanceof HealthDelimiterParser) {
                prop.put("healthHeader", "true");
            }  
			                                           
            String recName = null;
            if (trace) {
                String print = null;
                if (toProcess instanceof String) {
                    print = (String) toProcess;                
                    if (print.length() > 48) {        
                        print = print.substring(0,48);        
                    }
                }
                int fldIdSz = fldId == null ? -1 : fldId.length;
                System.err.println("To-proc ["+print+"...] start "+i+" length "+length + " size "+fldIdSz);
            }     
            
            if (de != null) {
                if (fldId != null) {
                    // The engine answers with "key/name", split at the first slash. The new key is
                    // also used to build the path for the unique check below.
                    recName = de.identify(toProcess, fldId);
                    if (recName != null) {
                        int slash = recName.indexOf("/");
                        key = recName.substring(0, slash);
                        recName = recName.substring(slash+1);
                    }
                    if (trace) {
                        System.err.print("Identified in [");
                        for (int fi=0; fi < fldId.length; fi++) System.err.print(fldId[fi]+" ");                    
                        System.err.println("] RecordName "+recName);
                    }
                } else {
                    recName = de.identify(toProcess, key);
                    if (trace) System.err.println("Identified in "+key+" RecordName "+recName);
                }
                // An unidentified tail ends the loop, and i stays at the last position, so the
                // record length covers only what was recognised.
                if (recName == null) {
                    if (trace) System.err.println("Couldn't identify !!!");
                    break;
                }
                // getEmptySubRecord supplies the sub-record to fill. A null result stops the parse
                // at the current offset.
                sub = getEmptySubRecord(xir, recName, key, de, trace);
                if (sub == null) break;
            }
            else {                
                // In positional mode, parsing stops once every child has been used, even if input
                // remains.
                if (idx >= xir.size()) break;
                sub = (DomRecordImpl) xir.get(idx++);
            }
            submd = sub.getMetaData();
            // a unique sub-record is removed from the candidates for the next identifications
            if (fldId != null && "true".equals(submd.get("unique"))) {
                // This path matches the form of the candidate names, so only the first matching
                // candidate is nulled out.
                String path = key+"/"+recName;
                for (int j=0; j < fldId.length; j++) {
                    if (path.equals(fldId[j])) {
                        fldId[j] = null;
                        break;
                    }
                }
            }   
            
            // set the delimiters if not already present
            if (delim != null && (submd.get("delimiter") == null || prop.get("healthHeader") != null)) submd.put("delimiter", delim);
            // The delimiter on the previous line is copied when the sub-record has none or a
            // health header is being parsed. Escape, repetitor, quote and end-of-record are copied
            // only where the sub-record's value is null or empty, so a sub-record's own settings
            // win.
            if (escape != null && StringUtility.isEmpty(submd.getProperty("escape"))) submd.put("escape", escape);
            if (repetitor != null && StringUtility.isEmpty(submd.getProperty("repetitor"))) submd.put("repetitor", repetitor);
            if (quote != null && StringUtility.isEmpty(submd.getProperty("quote"))) submd.put("quote", quote);
            if (eor != null && StringUtility.isEmpty(submd.getProperty("endOfRecord"))) submd.put("endOfRecord", eor);
            // The health flags and settings are always forced onto the sub-record, overwriting its
            // own values.
            if (hl7) {
                submd.put("hl7", "true");
            }
            if (hprim) {
                submd.put("hprim", "true");
            }
            if (healthDelimiters != null) {
                submd.put("health-delimiters", healthDelimiters);
            }
            if (healthEscapeParse != null) {
                submd.put("health-escape-parse", healthEscapeParse);
            }
            RecordParser extractor = null;
            try {
                // The sub-record's parser class is created by name through its no-argument
                // constructor. Reflection failures are rethrown as MissingResourceException,
                // reporting the container's parser and key.
                extractor = (RecordParser) Class.forName(
                    submd.getParser()).getDeclaredConstructor().newInstance();
                if (trace)  {
                    String del = null;
                    if (delim != null) {
                        StringBuffer sb = new StringBuffer();                        
                        for (int k = 0; k < delim.length; k++) {
                            if (k > 0) sb.append(' ');
                            sb.append(delim[k]);
                        }                                                        
                        del = sb.toString();
                    }
                    System.err.println(xir.getRecordName()+" SUB "
                        +submd.getRecordKey()+"/"+sub.getRecordName() + " delim ["+del+"] repetitor ["+repetitor+"]["+submd.get("repetitor")+"]"
                        +" index "+xir.indexOf(sub) + " extractor "+extractor.getClass().getName());
                }
                boolean parsedSub = false;
                // For types other than 1 with a delimiter present, only the first delimited piece
                // goes to the sub-parser. Otherwise the sub-parser gets the whole tail.
                if (submd.getType() != 1 && delim != null) {
                    if (delim != null) {
                        boolean split = true;
                        String lineSep = null;
                        String mySep = null;
                        // For type 4, a missing line-separator defaults to "${nl}", and "\n" and
                        // "\r\n" on either side are treated as "${nl}". For example,
                        // delim[0]="\r\n" with no line-separator gives "${nl}" on both sides, so
                        // split is false and the sub-record reads the tail itself.
                        if (submd.getType() == 4) {
                            lineSep = submd.getProperty("line-separator");
                            if (lineSep == null) lineSep = "${nl}";
                            if ("\n".equals(lineSep) || "\r\n".equals(lineSep)) lineSep = "${nl}";
                            mySep = delim[0];                                                    
                            if ("\n".equals(mySep) || "\r\n".equals(mySep)) mySep = "${nl}";
                            if (mySep.equals(lineSep)) split = false;
                        }                                
                        if (trace) System.err.println("Mixed sub type "+submd.getType()+" split "+split+" myLineSep ["+mySep+"] subLineSep ["+lineSep+"]");                                                                        
                        if (split)  {
                            // This path casts the tail to String, so it needs String input. The
                            // sub-record's length is then overwritten with the size MessageParser
                            // measured, not what the sub-parser reported.
                            MessageParser mp = new MessageParser((String) toProcess, delim[0]);            
                            mp.setProperties((DomMetaDataImpl) submd);
                            mp.setEndOfRecord(eor);
                            String top = (String) mp.next();
                            parsedSub = extractor.parse(top, sub, prop);
                            sub.setAttribute("length", Integer.toString(mp.getLastParsedLength()));
                        }
                        else {
                            parsedSub = extractor.parse((String) toProcess, sub, prop);
                        }
                    }                    
                }
                else {
                    parsedSub = extractor.parse(toProcess, sub, prop);
                }
                if (parsedSub) result = true;
                // The outcome is stored as "true" or "false" in the sub-record's recognizeFields.
                submd.putProperty("recognizeFields", Boolean.toString(parsedSub));                
            }
            catch (ClassNotFoundException e) {
                throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
            }
            catch (IllegalAccessException e) {
                throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
            }
            catch (NoSuchMethodException e) {
                throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
            }
            catch (InvocationTargetException e) {
                throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
            }
            catch (InstantiationException e) {
                throw new MissingResourceException(e.toString(), mmd.getParser(), mmd.getKey());
            }
            // Every sub-parser must leave a numeric "length" attribute. A missing one makes
            // parseInt throw.
            String lengthValue = sub.getAttribute("length");
            consumed = Integer.parseInt(lengthValue);             
            // A zero-length identified sub-record would repeat forever at the same offset, so it
            // stops the loop. In positional mode a zero length just moves on to the next child.
            if (recName != null && consumed == 0) break;
        }
        // copy the raw data to the mapped record
        if (xrec instanceof DomMappedRecordImpl) {
            ((DomMappedRecordImpl) xrec).setRaw(xir.getRaw());
        }
        // i is the offset where the loop stopped. After a full parse it is at least the input
        // length.
        xrec.setAttribute("length", Integer.toString(i));
        if (trace) System.err.println("Consumed in "+xrec.getRecordName()+" "+i + " remains "+(length-i));        
        // Only the outermost call removes "first-level", so the same Properties can serve another
        // top-level parse.
        if (firstLevel) {
            if (trace) ProcessorBase.trace(xir, "Parsed "+xir.getRecordName()+" ");
            prop.remove("first-level");            
        }
        // drop the empty sub record not touched
        if (trim) {
            // With trim on, every child left untouched at this level is removed, not only trailing
            // ones.
            for (Iterator it = xir.iterator(); it.hasNext(); ) {
                Object item = it.next();
                if (item == null || !(item instanceof DomRecordImpl)) continue;
                DomRecordImpl dri = (DomRecordImpl) item;
                if (!dri.isTouched()) {                
                    it.remove();
                }
            }
        }
        // The result is false when no sub-record parser returned true, including when nothing was
        // parsed.
        return result;
    }    
    
}
