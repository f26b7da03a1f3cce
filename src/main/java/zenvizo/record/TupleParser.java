package zenvizo.record;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.CharacterSetMap;
import zenvizo.convert.MessageParser;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
  * This class is used to parse a record whose elements are encoded according to
  * this record definition on a String, one element per line.<p>
  * The behavior of this parser can be influenced by many properties:<br>
  * The <i>header</i> property: if it is in the record meta-data, the first line of the
  * message is stored in the <i>record-header</i> element;<br>
  * The <i>footer</i> property: if it is in the record meta-data, the first unknown line
  * is stored in the <i>record-footer</i> element and parsing stops;<br>
  * The <i>position</i> property: if defined and no delimiter is set, the key of each line
  * is made of the first <i>position</i> characters, and the value of the rest.<br>
  * The <i>line-separator</i> property is the string that marks line separation in the message.
  * The default value is ${nl} which is translated on the current system line separator.<br>
  * The <i>delimiter</i> property delimits the key from the value in each line.
  * If not set delimited parsing is not performed.
  * </p><p>
  * The following properties further adjust the behavior of the parser:<br>
  * <i>trim-spaces</i>: if present and set to "false" then values are not trimmed of
  * their leading and trailing spaces; <br>
  * <i>trim</i>: if present and set to "false" then values for fields only containing spaces are
  *  not discarded;<br>
  * <i>ignore-unknown</i>: if set to "true" lines whose key is not an element of the record
  * are skipped;<br>
  * <i>parse-trace</i>: if set to "true" debugging info is printed on the standard error.
  */
@ClassVersion(
  date={"30/06/2015", "24/07/2015", "08/09/2015", "27/10/2020"},
reason={"Added trim-spaces to control the trim, as before it was always donne",
"If trim-spaces isn't set to false, it is consiedered true, as before",
"Added trim which if false (default true, as before) empty values are not discarded",
"Added ignore-unknown property"}
)

public class TupleParser extends TupleProcessor implements RecordParser
  {

/**
  * Parses a string to extract data for this record.
  *
  * @param data the data to parse
  * @param record the record to store extract data to
  * @param prop the properties to take into account while parsing.
  * @return true if some data has been extracted, false otherwise.
 */  
  @Override
  public boolean parse(Object data, DomRecord record, Properties prop) 
      throws MissingResourceException, ParseException
    {
    // The record must be a DomRecordImpl.
    DomRecordImpl xrec = (DomRecordImpl)record;
    //Determine metadata
    DomMappedRecordImpl xmr = null;
    DomIndexedRecordImpl xir = null;
    // Lookups by name use the mapped view and positional access uses the indexed one. An indexed
    // record gets a mapped view built from its raw node.
    if( xrec instanceof DomMappedRecordImpl )
      {
      xmr = (DomMappedRecordImpl)xrec;
      xir = (DomIndexedRecordImpl)xmr.getIndexedRecord();
      }
    else
      {
      xmr = new DomMappedRecordImpl( (Node)xrec.getRaw() );
      xir = (DomIndexedRecordImpl)xrec;
      }
    //First, Check if encoding is set in meta data
    DomMetaDataImpl md = (DomMetaDataImpl)xir.getMetaData();
    String encoding = md.getProperty("encoding");
    // An encoding class that can't be loaded or instantiated aborts parsing with
    // MissingResourceException.
    if(encoding != null)
      {
      try
        {
        CharacterSetMap coder = null;
        coder = (CharacterSetMap)Class.forName(encoding).getDeclaredConstructor().newInstance();
        encoding = coder.getCharsetName();
        }
      catch( Exception e )
        {throw new MissingResourceException(e.toString(), encoding, md.getKey());}
      }
    // A "false" in either the call properties or the meta-data disables trimming, and the other
    // source cannot re-enable it. The same holds for trim below.
    boolean trimSpaces = true;
    if( ((prop != null)&&(prop.getProperty("trim-spaces") != null)) || 
        (md.getProperty("trim-spaces") != null) )
      {;
      if( ((prop != null)&&("false".equals(prop.getProperty("trim-spaces")))) || 
          ("false".equals(md.getProperty("trim-spaces"))) )
        trimSpaces = false;
      }
    boolean trim = true;
    if( ((prop != null)&&(prop.getProperty("trim") != null)) || 
        (md.getProperty("trim") != null) )
      {;
      if( ( (prop != null) && ("false".equals(prop.getProperty("trim"))) ) || 
          ("false".equals(md.getProperty("trim"))) )
        trim = false;
      }
    //Debugging info printed on system.err
    boolean trace = (prop != null && "true".equals(prop.getProperty("parse-trace"))) || 
                    "true".equals(md.getProperty("parse-trace"));
    //check if we can forget fields not recognized
    boolean ignoreUnknown = (prop != null && "true".equals(prop.getProperty("ignore-unknown"))) || 
                    "true".equals(md.getProperty("ignore-unknown"));
    if(trace)
      System.err.println(xir.getRecordName()+"-start-parse len "+((String)data).length()+" ["+data+"]");
    //retrieve line separator if it exists
    String lineSep = md.getProperty("line-separator");
    if(lineSep == null)
      lineSep = "${nl}";
    //explicit new line separators are treated as the system line separator
    if("\n".equals(lineSep) || "\r\n".equals(lineSep))
      lineSep = "${nl}";
    //retrieve field delimiters, if they exist
    String[] separator = (String[])md.get("delimiter");
    String delim = null;
    if(separator != null && separator.length>0)
      {
      delim = separator[0];
      if(delim.length() == 0)
	delim = null;
      }
    if(trace)
      {
      System.err.println("meta-data "+md);
      System.err.println("delim ["+delim+"] line-sep ["+lineSep+"]");
      }
    //prepare variables for parsing
    int extractedLength = 0;
    int position = 0;
    int length = 0;
    String val = (String)md.get("position");
    // A non-numeric position or length throws NumberFormatException.
    if(val != null && val.trim().length()>0)
      position = Integer.parseInt(val);
    val = (String)md.get("length");
    if(val != null && val.trim().length()>0)
      length = Integer.parseInt(val);
    boolean header = (String)md.get("header") != null;
    boolean footer = (String)md.get("footer") != null;
    if(trace)
      System.err.println("value-position ["+position+"] value-length ["+length+"] "+
                         "header "+header+" footer "+footer+" size "+xir.size());
    // With no elements in the record, every line is accepted and the unknown-line handling below
    // never applies.
    boolean recognize = xir.size() > 0;
    // data must be a String; a byte array fails this cast.
    MessageParser sp = new MessageParser( (String)data, lineSep );
    boolean didSomething = false;
    String key, so, value; key = value = null;
    // i counts blank lines too, so the header is taken only when the very first line is non-blank.
    for(int i=0; sp.hasNext(); i++)
      {
      key = value = null;
      so = (String)sp.next();
      int parsedLength = sp.getLastParsedLength();
      if(trace)
        System.err.println("  parse ["+so+"] len "+parsedLength+" consumed "+
                           (extractedLength+parsedLength));
      // Blank lines count towards the consumed length but produce no field.
      if(so == null || so.trim().length() == 0)
        {
        extractedLength += sp.getLastParsedLength();
        continue;
        }
      extractedLength += parsedLength;
      // The header element is reused or created, then placed at index 0 of the indexed record.
      if( (i == 0) && header )
        {
        //add the header value
        DomDataImpl dd = (DomDataImpl)xmr.get("record-header");
        if(dd == null)
          {//create a record-header element if it isn't present
          Document doc = xmr.getDocument();
          dd = new DomDataImpl(doc.createElement("record-header"));
          }
        dd.setValue(so);
        //put the header first
        xir.add(0, dd);
        didSomething = true;
        }
      else
        {
        if(delim != null)
	  {
          // With delimiter ":", "NAME:Bob" gives key "NAME" and value "Bob". A line without ":"
          // has no value unless trim is false, and a line starting with ":" gives an empty key.
          int idx = so.indexOf(delim);
          if(idx == -1)
	    {//there is no value
	    key = so;
	    if(!trim)
	      value = "";
	    }
	  else
	    {
            key = so.substring(0, idx);
            value = so.substring(idx+delim.length());
	    }
          }
        else if(position>0)
	  {
          // With position 4, "ABCDvalue" gives key "ABCD" and value "value". A line of 4 or fewer
          // characters is all key.
          if(so.length() > position)
	    {
            key = so.substring(0, position);
            value = so.substring(position);
	    }
	  else
	    {
	    key = so;
	    if(!trim)
	      value = "";
	    }
          }
        if(trace)
          System.err.println("\t\t"+key+"="+value);
        // Reached only when neither delimiter nor position is set. The first element in record
        // order whose name starts the line decides, and it needs numeric xmd-position and
        // xmd-length, else IllegalArgumentException. Element "AB" with xmd-position 2 splits
        // "ABxyz" into "AB" and "xyz".
        if(key == null)
          {
          //find the element whose name starts the line and split at its xmd-position
          for(int j=0; j<xir.size(); j++)
            {
            DomElementImpl dd = (DomElementImpl)xir.get(j);
            String name = dd.getElementName();
            if(so.startsWith(name))
              {
              val = dd.getAttribute("xmd-position");
              if(val != null)
                {
                int pos = Integer.parseInt(val);
                val = dd.getAttribute("xmd-length");
                if(val != null)
                  {
                  Integer.parseInt(val);
                  key = so.substring(0, pos);
                  value = so.substring(pos);
                  }
                }
              if(value == null)
                throw new IllegalArgumentException("Can't parse "+so);
              break;
              }
            }
          if(value == null)
            throw new IllegalArgumentException("Can't parse "+so);
          }
        // Keys are always trimmed; values are trimmed only when trim-spaces allows.
        key = key.trim();
        if(value != null && trimSpaces)
          value = value.trim();
        DomDataImpl dd = null;
        // A lookup failure is treated as an unknown key.
        try
          {dd = (DomDataImpl)xmr.getFirst(key);}
        catch( Exception e )
          {}
        if(dd == null && trace)
          System.err.println("Element not found for "+key+" on "+xmr.getRecordName());

        // ignore-unknown takes precedence over footer. Without either, the unknown line is not
        // counted and parsing stops, so the length attribute ends just before that line.
        if(dd == null && recognize)
          {
          if(ignoreUnknown)
            {
            if(trace)
              System.err.println("Unknown element '"+key+"' ignored");
            }
          else if(footer)
            {
            // The whole line, not just its value, is stored as footer, and parsing stops.
            dd = (DomDataImpl)xmr.get("record-footer");
            if(dd == null)
              dd = (DomDataImpl)xmr.addData("record-footer");
            dd.setValue(so);
            didSomething = true;
            break;
            }
	  else
	    {
	    //rewind
	    extractedLength -= parsedLength;
	    if(trace)
	      System.err.println("Rewind to "+extractedLength);
	    break;
	    }
          }
        else
          {
          if(trace)
            System.err.println("\tadded "+key+"=["+value+"]");
          // Null values are skipped. An empty value is kept only when trim or trim-spaces is
          // false: "   " is dropped when both are at their default true.
          if(value != null)
	    if(value.length()>0 || !trim || !trimSpaces)
	      {
              didSomething = true;
              // dd is null only for a record with no elements, where a new field is added. A
              // repeated key fills an empty element first, then adds a clone, so every occurrence
              // is kept.
              if(dd == null)
        	xmr.put(key, value);
              else if(dd.getValue() == null)
        	dd.setValue(value);
              else 
        	{
        	DomDataImpl copy = (DomDataImpl)dd.clone();
        	copy.setValue(value);
        	xmr.add(dd.getName(), copy);
        	}
	      }
          }
        }
      }
    // The consumed length is stored even when nothing was extracted.
    xrec.setAttribute("length", Integer.toString(extractedLength));
    if(trace)
      System.err.println(record.getRecordName()+"-end extracted "+extractedLength+" record-size "+
                         xrec.size());
    // The record is touched only when a field was set.
    if(didSomething)
      {
      xrec.touch();
      return true;
      }
    return false;
    }

  
  }
