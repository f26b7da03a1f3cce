package zenvizo.record;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.convert.CharacterSetMap;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.StringParser;

/**
  * This class is used to fill a record from a String record, according to the
  * structure specified in the meta-record <code>DomIndexedRecord</code>, which contains only 
  * <code>DomData</code> objects, whose name must match the tag at the begin of each line followed
  * by a separator. The value of each object will be the data following the separator up to the end
  * of the line.<br>
  * The meta-data of <code>DomIndexedRecord</code> must have a property named <i>separator</i>
  * which is the string separating the tag from the value.
  * The meta-data must also have a property named <i>lineSeparator</i> holding the separator
  * of lines.
  * If the meta-data has a property named <i>header</i>, the first line of the message is
  * considered the header and is stored in that property.
  * If the meta-data has a property named <i>footer</i>, parsing stops at the line equal
  * to its value.
  * <p>
  * Lines which do not have the separator are parsed as a tag with a null value.<br>
  * If there are data in the message, whose tag is not defined in the meta-record, an
  * entry is added to the record whose name is the tag and value is the data.<br>
  * If there are data in the meta-record <code>DomIndexedRecord</code>, which are not found in the
  * message, the record will have their value undefined.
  * <p>
  * If the meta-data of the <code>DomIndexedRecord</code> contains the <i>validator</i> property,
  * the <code>ValidatorWrap</code> is invoked to validate the record, using any setting on the
  * input parameters. 
  * 
  * @see zenvizo.record.cci.RecordValidator
  * @see zenvizo.record.ValidatorWrap
  */
public class SimpleTupleParser extends TupleProcessor implements RecordParser
  {

  /**
    * Parse a String or byte array block and extract fields for this record
    * 
    * @param data the String or byte array to extract the data from.
    * @param record the destination for extracted data.
    * @param prop a set of properties.
    * @return true if some field has been extracted, false otherwise.
    * @exception MissingResourceException if some property needed to encode is missing
    * @exception ParseException if paramters data are incorrect
    */
  @Override
  public boolean parse(Object data, DomRecord record, Properties prop) 
      throws MissingResourceException, ParseException
    {
    // Check if we should erase previous values from record
    boolean first = false;
    // The record must be a DomRecordImpl; any other implementation fails this cast.
    DomRecordImpl xrec = (DomRecordImpl)record;
    // Unless the caller marks this as an embedded parse with "first-level", values from a previous
    // message are cleared. A component is filled only while its value is still null.
    if( (prop != null) && (prop.get("first-level") != null) )
      {
      // Is an embedded parser: record is already clean
      }
    else
      {
      xrec.clearValues();
      }
    
    // A mapped record is parsed through its indexed view. Both branches cast, so other record
    // kinds are rejected.
    DomIndexedRecordImpl xir = null;
    if( xrec instanceof DomIndexedRecordImpl )
      xir = (DomIndexedRecordImpl)xrec;
    else
      xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)xrec).getIndexedRecord();

    // Only String and byte[] are parsed. Any other type returns false, after the record has
    // already been cleared.
    if(data instanceof String)
      {
      return extractString((String)data, xir, prop);
      }
    if(data instanceof byte[])
      {
      DomMetaData md = xrec.getMetaData();
      // Check if encoding is set
      String encoding = md.getProperty("encoding");
      if(encoding != null)
        {
        try
          {
          CharacterSetMap coder = null;
          // The encoding property names a CharacterSetMap class, not a charset. The class is
          // instantiated only to obtain the charset name, and any failure becomes a
          // MissingResourceException.
          coder = (CharacterSetMap)Class.forName(encoding).getDeclaredConstructor().newInstance();
          encoding = coder.getCharsetName();
          }
        catch( Exception e )
          {throw new MissingResourceException(e.toString(), encoding, md.getKey());}
        }
      //create an array of chars with correct 1-1 mapping to bytes
      String sdata = null;
      if(encoding != null)
        {
        try
        {
        // An unsupported charset name falls back to the platform default charset instead of
        // failing.
        sdata = new String((byte[])data, encoding);
        }
      catch(UnsupportedEncodingException x)
        {sdata = new String((byte[])data);}
        }
      else
        {sdata = new String((byte[])data);}
      return extractString(sdata, xir, prop);
      }
    return false;    
    }

  /** 
   * Parse a String to get the data to suit this record.
   * The meta-data of the record must have a property named <i>separator</i>, whose value is
   * the separator used for this record.
   *
   * @param data The String to parse
   * @param xir The indexed record
   * @param p Properties of the record
   * @return true if some data has extracted from the message false otherwise.
   * @exception MissingResourceException if some property needed to encode is missing
   * @exception ParseException if some data is incorrect
   */
  private boolean extractString(String data, DomIndexedRecordImpl xir, Properties p)
    throws MissingResourceException, ParseException
    {  
    boolean extracted = false;
    
    // Retrieve the separators
    DomMetaDataImpl md = (DomMetaDataImpl)xir.getMetaData();
    // Both separators are mandatory and are read from the meta-data, never from the call
    // properties.
    String separator = md.getProperty("separator");
    if(separator == null)
      throw new ParseException("Record has no separator defined", 0);
    String lineSeparator = md.getProperty("lineSeparator");
    if(lineSeparator == null)
      throw new ParseException("Record has no line separator defined", 0);
    StringParser sp = new StringParser(data, lineSeparator);
    int idx = 0;
    int size = xir.size();
    java.util.Map<String,String> toAdd = new java.util.LinkedHashMap<String,String>();
    String s = null;
    String foot = md.getProperty("footer");
    
    // Read the input data
    int count = 0;
    // When the header property exists, the first line is stored into it, overwriting its value,
    // instead of filling a component. A line equal to the footer ends parsing, and later lines are
    // ignored.
    while(sp.hasMoreTokens())
      {
      s = sp.nextToken();
      // Check if it is the header
      if( (count == 0) && (md.getProperty("header") != null) )
        md.putProperty("header", s);
      // Check if it is end of message
      else if( (foot != null) && s.equals(foot) )
        break;
      else
        {
        // Find the separator and parse label and value
        idx = s.indexOf(separator);
        String label, value;
        // The test is idx > 0 rather than >= 0. A line starting with the separator keeps the whole
        // line as label with a null value: separator "=" and line "=x" give label "=x".
        if(idx > 0)
          {
          label = s.substring(0, idx);
          value = s.substring(idx+separator.length());
          }
        else
          {
          label = s;
          value = null;
          }
        // Set the value on the first component with this name, if it has no value yet
        boolean found = false;
        // Only the first component with the label is considered. If it already has a value, as for
        // a tag repeated in the message, the new value goes to the extra fields instead.
        for(int i=0; i<size; i++)
          {
          DomDataImpl component = (DomDataImpl)xir.get(i);
          String name = component.getName();
          if(!label.equals(name))
            continue;
          if(component.getValue() == null)
            {
            component.setValue(value);
            found = true;
            extracted = true;
            }
          break;
          }
        if(!found)
          {
          // For a label repeated among the extra fields, only the last value is kept.
          toAdd.put(label, value);
          }
        }
      count++;
      }
    
    // Add extra fields, if any
    if(toAdd.size() > 0)
      {
      extracted = true;
      // Extra fields are appended in the order of their first line in the message.
      Iterator it = toAdd.keySet().iterator();
      while( it.hasNext() )
        {
        String label = (String)it.next();
        DomDataImpl v = (DomDataImpl)xir.addData(label);
        v.setValue(toAdd.get(label));
        }
      }
    // Supplementary fields are reported only when the meta-record defines components, so an empty
    // meta-record accepts any tags.
    if(md.getProperty("validator") != null)
      ValidatorWrap.validateRecord( xir, p, (toAdd.size()>0)&&(size != 0) );
    return extracted;
    }
  }
