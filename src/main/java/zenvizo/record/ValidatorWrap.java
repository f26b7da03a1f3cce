package zenvizo.record;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.Properties;

import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.RecordValidator;
import zenvizo.util.StringParser;

/**
  * Generic class which stores references to the validators, for
  * message validation.
  * Validators are called from the parsers, to check a record,
  * against a set of rules. These rules must be stored inside
  * validator classes, which implement the RecordValidator interface.
  * For a deeper discussion on this topic, look at the RecordValidator,
  * and HealthValidator interfaces.
  * ValidatorWrap assumes the classes may have different names than defaults.
  *
  * @see RecordValidator
  * @see HealthValidator
  */
class ValidatorWrap
{
  
/**
  * Validate a record.
  *
  * @param ir the DomIndexedRecord to validate
  * @param p if "validator" it is bound to the validator class name, else it is
  *          considered null, unless the meta-record binds a RecordValidator in
  *          the property "validator".
  * @param supplementaryFields an error is thrown if there is dissonace between this
  *        parameter and the validator (for example, when supplementaryFields is true
  *        and the last validator in the chain is "default").
  */
static void validateRecord(DomIndexedRecord ir, Properties p, boolean supplementaryFields)
       throws MissingResourceException, ParseException
  {//do not print on any stream
  // With no PrintWriter, validation also requires non-null properties whose "validate" value, or
  // else the meta-data's, is "true".
  validateRecord(ir, p, supplementaryFields, null);
  }

/**
  * Validate a record, printing the stream of validator's messages on a PrintWriter.
  * Without a PrintWriter the record is validated only if the "validate" property of
  * the parameters, or else of the meta-data, is "true".
  *
  * @param ir the DomIndexedRecord to validate
  * @param p if "validator" it is bound to the validator class name, else it is
  *          considered null, unless the meta-record binds a RecordValidator in
  *          the property "validator".
  * @param supplementaryFields an error is thrown if there is dissonace between this
  *        parameter and the validator (for example, when supplementaryFields is true
  *        and the last validator in the chain is "default").
  * @param pw the PrintWriter where messages are reported
  */
static void validateRecord(DomIndexedRecord ir, Properties p, boolean supplementaryFields, PrintWriter pw)
       throws MissingResourceException, ParseException
  {
  String s = null;
  // A "validator" of "null", in the properties or in the meta-data, skips validation entirely.
  if(p != null)
    {
    s = p.getProperty("validator");
    if("null".equals(s))
      return;
    }
  DomMetaData xmd = ir.getMetaData();
  String recordValidator = null;
  String recordKey = null;
  recordValidator = xmd.getValidator();
  if("null".equals(recordValidator))
    return;
  if(pw == null)
    {
    if(p == null)
      return;
    // The properties' value wins. The meta-data is consulted only when the properties don't set
    // it, so "false" there overrides the meta-data.
    String ss = p.getProperty("validate");
    if(ss == null)
      ss = xmd.getProperty("validate");
    if(!"true".equals(ss))
      return;
    }
  recordKey = xmd.getKey();
  RecordValidator validator = null;
  // Without a validator list, the meta-record validator runs if there is one. Supplementary fields
  // are then rejected with ParseException even when no validator is defined.
  if(s == null)
    {
    //look for a validator defined in the meta-record
    if(recordValidator != null && recordValidator.length()>0)
      {
      try
        {
        // A new validator instance is created on every call. Reflection failures, including a
        // constructor that throws, become MissingResourceException naming the class and record
        // key.
        validator = (RecordValidator)Class.forName(recordValidator).getDeclaredConstructor().newInstance();
        if(pw != null && (validator instanceof HealthValidator))
          {
          ((HealthValidator)validator).setPrintWriter(pw);
          ((HealthValidator)validator).setInactive(true);
          }
        validator.validate(ir, p);
        }
      catch( ClassNotFoundException e )
        {throw new MissingResourceException(e.toString(), recordValidator, recordKey);}
      catch( IllegalAccessException e )
        {throw new MissingResourceException(e.toString(), recordValidator, recordKey);}
      catch( NoSuchMethodException e )
        {throw new MissingResourceException(e.toString(), recordValidator, recordKey);}
      catch( InvocationTargetException e )
        {throw new MissingResourceException(e.toString(), recordValidator, recordKey);}
      catch( InstantiationException e )
        {throw new MissingResourceException(e.toString(), recordValidator, recordKey);}
      }
    if(supplementaryFields)
      {
      throw new ParseException("Message has more fields than the record "+ir.getRecordName(), 0);
      }
    }
  else
    {
    // Retrieve the validators
    StringParser sp = new StringParser(s, ",");
    while(sp.hasMoreTokens())
      {
      s = sp.nextToken();
      if(s.equals("record"))
        s = recordValidator;
      else if(s.equals("default"))
        {
        // "default" rejects supplementary fields before any later validator in the list runs.
        if(supplementaryFields)
          {
          throw new ParseException("Message has more fields than records", 0);
          }
        s = null;//not a class
        }
      if(s != null && s.length()>0)
        {
        try
          {
          validator = (RecordValidator)Class.forName(s).getDeclaredConstructor().newInstance();
          if(pw != null && (validator instanceof HealthValidator))
            {
            ((HealthValidator)validator).setPrintWriter(pw);
            ((HealthValidator)validator).setInactive(true);
            }
          validator.validate(ir, p);
          }
        catch( ClassNotFoundException e )
          {throw new MissingResourceException(e.toString(), s, recordKey);}
        catch( IllegalAccessException e )
          {throw new MissingResourceException(e.toString(), s, recordKey);}
        catch( NoSuchMethodException e )
          {throw new MissingResourceException(e.toString(), s, recordKey);}
        catch( InvocationTargetException e )
          {throw new MissingResourceException(e.toString(), s, recordKey);}
        catch( InstantiationException e )
          {throw new MissingResourceException(e.toString(), s, recordKey);}
        }
      }
    }
  }

}
