/*
 * Validates an XML document against an XML Schema using the standard javax.xml.validation API.
 * Each public entry point first finds the schema: a path that exists on disk is read directly, and
 * any other path is looked up through ClassPathResourceResolver's static settings. All of them
 * then call validateXMLSchema(Source, Source). That method collects the parser's errors through
 * the inner handler into errorList, formats them as plain text or as XML depending on xmlFormat,
 * and throws IllegalArgumentException if any were recorded. Callers therefore get either true or
 * an exception, never false, and can read the last messages through getXsdErrors or getErrorList.
 */
package zenvizo.tools;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import zenvizo.record.DelegateRec;
import zenvizo.record.XmlUtility;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Microlib XSDValidator
 * Validate XSD
 */
@ClassVersion(
        date = { "06/07/2017" },
                reason = { "Change file separator by / when loading xsd on classpath by using getResourceAsStream"
            })
public class XSDValidator {

	String messageName;
	String xsdDirectory;
	boolean debug;
	boolean xmlFormat;
	String errors;
	// Stays true until a schema path is found on disk; after that no classpath resolver is
	// installed for later validations by this instance.
	boolean needResolver = true;
	// Platform line separator used between entries in both error formats.
	static String NL = System.getProperty("line.separator");
	// set during validation to throw exception if invalid
	private ArrayList<Exception> errorList = new ArrayList<Exception>();
	
	public void setMessageName(String val){messageName = val;}
	public void setXsdDirectory(String val){xsdDirectory = val;}
	public void setDebug(boolean val){debug = val;}
	public void setXmlErrorsFormat(boolean val){xmlFormat = val;}	
	public String getXsdErrors(){return errors;}
		
	
	// messageName is derived only when not already set, so the first record validated fixes it for
	// this instance. For example, recordKey "orders" and record name "Order" give "orders/Order".
	public boolean validateXMLSchema(DomRecord rec) throws Exception{
		DomMetaData md = rec.getMetaData();
		if(null == messageName){
			String key = (String)md.get("recordKey");						
			if(null != key){
				messageName = key +"/"+rec.getRecordName();
			}else {
				messageName = rec.getRecordName();
			}
		}
		if(debug){
			System.err.println(md);
		} 
		// The schema location comes from the record's "schema" metadata entry and is reduced by
		// XmlUtility to a single location before lookup.
		String schema = (String)md.get("schema");		
		schema = XmlUtility.getSchemaLocationURI(schema);
		if(debug){
			System.err.println("schema ["+schema+"]");
		} 
		StreamSource xsd = null;
		if(new File(schema).exists()){
			needResolver = false;
			xsd = new StreamSource(new File(schema));
		} else {
			// The resolver's directory and debug flag are static, so they are set before the
			// static lookup on every call.
			ClassPathResourceResolver.xsdDirectory = xsdDirectory;
			ClassPathResourceResolver.debug = debug;
			InputStream in =  ClassPathResourceResolver.getXSDInputStream(schema);
			xsd = new StreamSource(in);
		}
		// The DOM node behind the record is validated directly, without serializing it first.
		DOMSource xml = new DOMSource(DelegateRec.getRaw(rec));
		return validateXMLSchema(xsd, xml);
	}
	
	public boolean validateXMLSchema(String xsdPath, String xmlPath) throws Exception{
		StreamSource xsd = null;
		if(new File(xsdPath).exists()){
			needResolver = false;
			xsd = new StreamSource(new File(xsdPath));
		} else {
			ClassPathResourceResolver.xsdDirectory = xsdDirectory;
			ClassPathResourceResolver.debug = debug;
			InputStream in =  ClassPathResourceResolver.getXSDInputStream(xsdPath);
			xsd = new StreamSource(in);
		}
		File fxml = new File(xmlPath);
		if(null == messageName){messageName = fxml.getName();}
		StreamSource xml = new StreamSource(fxml);
		return validateXMLSchema(xsd, xml);
	}
	
	public boolean validateXMLSchema(String xsdPath, Source xml) throws Exception {
		StreamSource xsd = null;
		if(new File(xsdPath).exists()){
			needResolver = false;
			xsd = new StreamSource(new File(xsdPath));
		} else {
			ClassPathResourceResolver.xsdDirectory = xsdDirectory;
			ClassPathResourceResolver.debug = debug;
			InputStream in =  ClassPathResourceResolver.getXSDInputStream(xsdPath);
			xsd = new StreamSource(in);
		}
		return validateXMLSchema(xsd, xml);
	}

	public boolean validateXMLSchema(Source xsd, Source xml) throws Exception {		
		// Reset so that errors from an earlier call on this instance are not reported again.
		errorList.clear();
		errors = null;
		try {
			SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			if(needResolver){
				ClassPathResourceResolver cprs = new ClassPathResourceResolver(xsdDirectory);
				ClassPathResourceResolver.xsdDirectory = xsdDirectory;
				ClassPathResourceResolver.debug = debug;
				factory.setResourceResolver(cprs);
			}
			// The handler only records errors and returns, so one pass can report several
			// problems; warnings are discarded.
			IncrementalErrorHandler eh = new IncrementalErrorHandler();
			Schema schema = factory.newSchema(xsd);
			Validator validator = schema.newValidator();
			validator.setErrorHandler(eh);			
			validator.validate(xml);
			if(xmlFormat){
				errors = getXmlErrorsString(); 
			}else {
				errors = getErrorsString();
			}
			// Any recorded error becomes an IllegalArgumentException whose message is the
			// formatted error text.
			if(null != errors){
				if(debug)System.err.println("errors:["+errors+"]");		
				throw new IllegalArgumentException(errors); 
			}
			return true;
		} catch (IllegalArgumentException e){
			throw e;
		} catch (Exception e){
			// in this case, the error are in the getErrorsString
			if(null != errors){
				throw new IllegalArgumentException(errors); 
			} else {
				// Other failures, such as a schema that fails to compile, are wrapped with the
				// original exception kept as the cause.
				IllegalArgumentException ix = new IllegalArgumentException(e.toString()); 
				ix.initCause(e);
				throw ix;
			}
		}
	}
	
	/**
 	* get the errors as a string
 	* 
 	**/	
	public String getErrorsString(){
		// Returns null rather than an empty string when nothing was recorded, which is how
		// validateXMLSchema tells success from failure.
		if(errorList.size() == 0){return null;}
		StringBuilder sb = new StringBuilder("Erreur(s) de validation XSD:");
		sb.append(NL);
		for(Exception x : errorList){
			if(x instanceof SAXParseException){
				sb.append("validation").append("\t:");
				SAXParseException sx = (SAXParseException)x;
				// A value of -1 means the parser does not know the position, so line and column
				// are added only when known.
				if(sx.getLineNumber() != -1){
					sb.append(":").append("\t").append("line: ").append(sx.getLineNumber())
					.append(" column: ").append(sx.getColumnNumber())
					;
				}
			} else {
				sb.append("other").append(" \t:");
			}
			sb.append(" ").append(x.getMessage()).append(NL);
		}
		return sb.toString();
	}
	
	/**
 	* get the errors in xml format as a string
 	* 
 	*/	
	public String getXmlErrorsString(){
		if(errorList.size() == 0){return null;}		
		// The XML declaration names the JVM default charset.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"");
		sb.append(Charset.defaultCharset().name()).append("\"?>");
		sb.append(NL);
		// With two recorded errors this writes errorCount="2", and the entries get errorNumber 1
		// and 2.
		sb.append("<xsd-validation result=\"ERROR\" errorCount=\"");
		sb.append(errorList.size()).append("\">");
		sb.append(NL);
		int count = 0;		
		for(Exception x : errorList){
			sb.append("  ").append("<xsd-validation-error errorNumber=\"");
			count++;
			sb.append(count).append("\" errorType=\"");
			if(x instanceof SAXParseException){
				SAXParseException sx = (SAXParseException)x;
				sb.append("validation");
				sb.append("\" lineNumber=\"");
				sb.append(sx.getLineNumber());
				sb.append("\" columnNumber=\"");
				sb.append(sx.getColumnNumber()).append("\">");
			} else {
				sb.append("other").append("\">");
			}
			sb.append(x.getMessage());
			sb.append("</");
			sb.append("xsd-validation-error").append(">");
			sb.append(NL);
		}
		sb.append("</xsd-validation>");
		return sb.toString();
	}
	
	/**
 	* get the errors list 
 	* 
 	**/	
	public List<Exception> getErrorList(){
		// Returns null instead of an empty list when the last validation recorded nothing.
		if(errorList.size() == 0){return null;}
		return errorList;
	}  
	
	private class IncrementalErrorHandler implements ErrorHandler {
		
		boolean fatal;	
		
		public void fatalError(SAXParseException x) throws SAXException {
			fatal = true;
			errorList.add(x);
		}
		
		public void error(SAXParseException x) throws SAXException {								
			errorList.add(x);
        }
        
        /**
         * Warnings never reach errorList, so they cannot make validation fail.
         */
        public void warning(SAXParseException x) throws SAXException {
        }
	}
}
