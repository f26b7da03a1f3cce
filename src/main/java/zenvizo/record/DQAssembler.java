/*
 * Builds a fixed-layout binary record with the IBM Toolbox for Java Record classes from the data
 * elements of a DOM record, reading each element's type, length, array and padding attributes.
 * assemble makes two passes over the same elements: the first turns them into field descriptions
 * of a RecordFormat, and the second converts each value, pads it through formatValue and sets it
 * into a Record. Consecutive elements with the same array name are grouped into one Object[], and
 * a short array is filled up to its declared length through addObject and getObject. The record's
 * contents are returned as bytes; getTestRecord and main build a sample record and write its bytes
 * to a temporary file.
 */
package zenvizo.record;

import com.ibm.as400.access.AS400Array;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Bin8;
import com.ibm.as400.access.AS400DataType;
import com.ibm.as400.access.AS400Float4;
import com.ibm.as400.access.AS400Float8;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ArrayFieldDescription;
import com.ibm.as400.access.BinaryFieldDescription;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.FloatFieldDescription;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;

import java.io.CharConversionException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordAssembler;

//TODO : array of compound records
public class DQAssembler 
extends
	PatternProcessor 
implements 
	RecordAssembler 
{
	/**
	 * Names of the element attributes that assemble reads; the type is given as a class name such
	 * as String or java.math.BigDecimal, and lengths and positions are given as decimal text.
	 */
	public final static String TYPE_ATTRIBUTE = "field-xmd-type";
	public final static String LENGTH_ATTRIBUTE = "field-xmd-length";
	public final static String ARRAY_ATTRIBUTE = "field-xmd-array";
	public final static String ARRAY_LENGTH_ATTRIBUTE = "field-xmd-array-length";
	public final static String DECIMAL_POS_ATTRIBUTE = "field-xmd-decimal-pos";
	/**
	 * Justify and padding drive formatValue; an element that lacks them is treated as
	 * left-justified with a space pad.
	 */
	public final static String JUSTIFY_ATTRIBUTE = "field-justify";
	public final static String PADDING_ATTRIBUTE = "field-padding";
	public final static String JUSTIFY_LEFT_VALUE = "left";
	public final static String JUSTIFY_RIGHT_VALUE = "right";

	
	/**
	 * Read once when the class loads, from the DQ_DEBUG system property; it turns on the ASM
	 * traces written to standard error.
	 */
	static boolean debug="true".equals(System.getProperty("DQ_DEBUG"));

	public 
	Object 
	assemble(
		DomRecord record, 
		Properties prop,
		Object container
	)
	throws
		IllegalArgumentException
	{
		// A mapped record is unwrapped to its indexed form so that both passes can walk the
		// elements by position.
		DomIndexedRecordImpl xir;
		if (record instanceof DomMappedRecordImpl)
			xir = (DomIndexedRecordImpl)((DomMappedRecordImpl)record).getIndexedRecord();
		else
			xir = (DomIndexedRecordImpl)record;

		RecordFormat recordFormat = new RecordFormat();

		String arrayName = null;
		boolean inArray=false;
		int lastArrayLength=0;

		final int size=xir.size();
		for(int i=0; i<size; i++)
		{
			DomElementImpl comp = (DomElementImpl)xir.get(i);
			// Nested indexed records are skipped in both passes, so only flat data elements become
			// fields.
			if (comp instanceof DomIndexedRecordImpl) continue;
			
			if (debug)
			{
				System.err.println("ASM: cp["+i+"]="+comp);
			}

			String type = comp.getAttribute(TYPE_ATTRIBUTE);

			// An untyped element that follows an array element is taken as another member of that
			// array and gets no description of its own.
			if ((type != null) || (!inArray))
			{
				// Both prefixes are ten characters long, so one substring strips either of them,
				// e.g. java.math.BigDecimal becomes BigDecimal.
				if ((type.startsWith("java.lang.")) || (type.startsWith("java.math.")))
				{
					type = type.substring("java.lang.".length());
				}
	
				// Missing or non-numeric length, decimal position and array length attributes all
				// fall back to 0.
				int length = 0;
				try
				{
					length = Integer.parseInt(comp.getAttribute(LENGTH_ATTRIBUTE));
				}
				catch(Exception e)
				{
					//nothing to do
				}
				
				int decimalPos = 0;
				try
				{
					decimalPos = Integer.parseInt(comp.getAttribute(DECIMAL_POS_ATTRIBUTE));
				}
				catch(Exception e)
				{
					//nothing to do
				}
	
				boolean isArray=false;
				String arrayAttr=comp.getAttribute(ARRAY_ATTRIBUTE);
				isArray="true".equals(arrayAttr);
	
				int arrayLength = 0;
				try
				{
					arrayLength = Integer.parseInt(comp.getAttribute(ARRAY_LENGTH_ATTRIBUTE));
				}
				catch(Exception e)
				{
					//nothing to do
				}
	
				// further elements of the current array share its field description
				if ((isArray) && (comp.getElementName().equals(arrayName))) continue;

				FieldDescription desc=null;
	
				// An array field holds arrayLength items of one scalar type; for BigDecimal the
				// length is the digit count and decimalPos the number of digits after the point,
				// as with the sample field ss (13, 0).
				if (isArray)
				{
					inArray=true;
					arrayName = comp.getElementName();

					AS400DataType dt = null;
					
					if ("String".equals(type))
					{
						dt = new AS400Text(length);
					}
					else
					if ("Integer".equals(type))
					{
						dt = new AS400Bin4();
					}
					else
					if ("Long".equals(type))
					{
						dt = new AS400Bin8();
					}
					else
					if ("Float".equals(type))
					{
						dt = new AS400Float4();
					}
					else
					if ("Double".equals(type))
					{
						dt = new AS400Float8();
					}
					else
					if ("BigDecimal".equals(type))
					{
						dt = new AS400PackedDecimal(length,decimalPos);
					}

					desc = new ArrayFieldDescription(new AS400Array(dt,arrayLength),comp.getElementName());
				}
				else
				{
					inArray=false;
					arrayName=null;

					if ("String".equals(type))
					{
						desc = new CharacterFieldDescription(new AS400Text(length),comp.getElementName());
					}
					else
					if ("Integer".equals(type))
					{
						desc = new BinaryFieldDescription(new AS400Bin4(),comp.getElementName());
					}
					else
					if ("Long".equals(type))
					{
						desc = new BinaryFieldDescription(new AS400Bin8(),comp.getElementName());
					}
					else
					if ("Float".equals(type))
					{
						desc = new FloatFieldDescription(new AS400Float4(),comp.getElementName());
					}
					else
					if ("Double".equals(type))
					{
						desc = new FloatFieldDescription(new AS400Float8(),comp.getElementName());
					}
					else
					if ("BigDecimal".equals(type))
					{
						desc = new PackedDecimalFieldDescription(new AS400PackedDecimal(length,decimalPos),comp.getElementName());
					}
				}
	
				// Fields are added in element order, and that order fixes their byte offsets in
				// the assembled record.
				recordFormat.addFieldDescription(desc);

				if (debug)
				{
					String t = desc.getDataType().getClass().getName();
					if (t.startsWith("com.ibm.as400.access.")) t = t.substring("com.ibm.as400.access.".length());

					System.err.print("ASM: FD["+i+"]="+desc.getFieldName()+" type="+t);
					if (desc.getDataType() instanceof AS400Text)
					{
						int x = ((AS400Text)desc.getDataType()).getByteLength();
						System.err.print(" len="+x);
					}
					if (desc.getDataType() instanceof AS400Array)
					{
						int x = ((AS400Array)desc.getDataType()).getNumberOfElements();
						System.err.print(" array size="+x);
					}
					System.err.println();
				}
			}
		}
		
		// In the second pass the array tracking state is reset before values are filled into a
		// Record built on the finished format.
		Record data = new Record(recordFormat);

		arrayName=null;
		String lastArrayType=null;
		String lastArrayJustify=null;
		String lastArrayPadding=null;
		int lastLength=0;
		lastArrayLength=0;
		inArray=false;
		
		ArrayList<Object> list=null;

		for(int i=0; i<size; i++)
		{
			DomElementImpl comp = (DomElementImpl)xir.get(i);
			if (comp instanceof DomIndexedRecordImpl) continue;
			
			String type = comp.getAttribute(TYPE_ATTRIBUTE);

			int length = 0;
			try
			{
				length = Integer.parseInt(comp.getAttribute(LENGTH_ATTRIBUTE));
			}
			catch(Exception e)
			{
				//nothing to do
			}

			boolean isArray=false;
			String arrayAttr=comp.getAttribute(ARRAY_ATTRIBUTE);
			isArray="true".equals(arrayAttr);

			int arrayLength = 0;
			try
			{
				arrayLength = Integer.parseInt(comp.getAttribute(ARRAY_LENGTH_ATTRIBUTE));
			}
			catch(Exception e)
			{
				//nothing to do
			}
			
			// Defaults match those of the first pass's description: left justification with a
			// space pad.
			String justify = comp.getAttribute(JUSTIFY_ATTRIBUTE);
			if (justify==null) justify=JUSTIFY_LEFT_VALUE;
			
			String padding = comp.getAttribute(PADDING_ATTRIBUTE);
			if (padding==null) padding=" ";

			// An untyped element inside an array inherits the array's type, array flag and array
			// length, mirroring the first pass.
			if (type == null && inArray)
			{
				type=lastArrayType;
				isArray=true;
				arrayLength=lastArrayLength;
			}

			if ((type.startsWith("java.lang.")) || (type.startsWith("java.math.")))
			{
				type = type.substring("java.lang.".length());
			}

			// Values are padded before conversion, e.g. age 47 with length 3, right justification
			// and pad 0 becomes 047, which Integer.valueOf turns back into 47; a null value is
			// left for getObject to default.
			String value = (String)((DomDataImpl)comp).getValue();
			if (value != null) value=formatValue(value,length,justify,padding);
			
			Object obj=getObject(type,value,length,justify,padding);

			if (isArray)
			{
				inArray=true;

				// The first element of an array starts a new list and records the array's name,
				// type, lengths and padding, which are used later to fill it.
				if (arrayName == null)
				{
					list = new ArrayList<Object>();
	
					arrayName = comp.getElementName();
					lastArrayType = type;
					lastArrayLength=arrayLength;
					lastArrayJustify=justify;
					lastArrayPadding=padding;
					lastLength = length;
				}
				else
				if (!comp.getElementName().equals(arrayName))
				{
					// => complete filling
					if (list.size() < lastArrayLength)
					{
						addObject(list,lastArrayType,lastArrayLength,lastLength,lastArrayJustify,lastArrayPadding);
					}

					Object[] tab = list.toArray();
					data.setField(arrayName, tab);
					
					list = new ArrayList<Object>();
					arrayName = comp.getElementName();
					lastArrayType = type;
					lastArrayLength=arrayLength;
					lastArrayJustify=justify;
					lastArrayPadding=padding;
					lastLength = length;
				}
				// Elements beyond the declared array length are dropped, e.g. a fourth note
				// element when field-xmd-array-length is 3.
				if (list.size() < arrayLength)
				{
					list.add(obj);
				}
				else
				{
					if (debug) System.err.println("warning : too much elements for "+arrayName+" array ("+lastArrayLength+") - dropped...");
				}
			}
			else
			{
				inArray=false;
				
				// A scalar element closes any open array, which is filled and stored before the
				// scalar itself is set.
				if (arrayName != null)
				{
					if (debug) System.err.println("remaining array "+arrayName+" lastArrayLength="+lastArrayLength+" list.size()="+list.size());

					if (list.size() < lastArrayLength)
					{
						addObject(list,lastArrayType,lastArrayLength,lastLength,lastArrayJustify,lastArrayPadding);
					}
					
					Object[] tab = list.toArray();
					data.setField(arrayName, tab);
					
					arrayName = null;
					// Clearing does not affect the stored field, because toArray has already
					// copied the elements into a new array.
					list.clear();
				}
				data.setField(comp.getElementName(), obj);
			}
		}
		// an array that ends the record is stored too
		if (arrayName != null)
		{
			if (list.size() < lastArrayLength)
			{
				addObject(list,lastArrayType,lastArrayLength,lastLength,lastArrayJustify,lastArrayPadding);
			}
			data.setField(arrayName, list.toArray());
		}

		try
		{
			// getContents serializes the fields in format order; conversion failures are printed
			// and then surface as IllegalArgumentException.
			return data.getContents();
		}
		catch(CharConversionException e)
		{
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Pads value to length with the single padding character, after the value for left and before
	 * it for right; e.g. ipp 1 with length 7, right, pad 0 gives 0000001, and riri with length 10,
	 * left, pad _ gives riri______. Unknown justification, zero length, padding that is not
	 * exactly one character, or a value already at least length long is returned untouched, so
	 * nothing is truncated.
	 */
	private
	String
	formatValue(String value, int length, String justify, String padding)
	{
		if ((!JUSTIFY_LEFT_VALUE.equalsIgnoreCase(justify)) && (!JUSTIFY_RIGHT_VALUE.equalsIgnoreCase(justify)))
		{
			return(value);
		}

		if ((length==0) || (padding==null) || (padding.length()!=1))
		{
			return(value);
		}
		
		if ((value != null) && (value.length() >= length))
		{
			return(value);
		}

		// A null value pads to a string made only of padding, which getObject uses as the default
		// for missing String items.
		if (value == null) value="";

		if (JUSTIFY_LEFT_VALUE.equalsIgnoreCase(justify))
		{
			StringBuilder sb = new StringBuilder(value);
			while (sb.length() < length)
			{
				sb.append(padding);
			}
			value = sb.toString();
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			int sz=value.length();
			for(int i=0; i<length-sz; i++)
			{
				sb.append(padding);
			}
			sb.append(value);
			value = sb.toString();
		}
		return(value);
	}

	/**
	 * Appends default items until the list reaches max; with neveux declared 5 long and given
	 * three values, two entries of ten underscores are added.
	 */
	private
	void
	addObject(List<Object> list, String type, int max, int length, String justify, String padding)
	{
		while (list.size() < max)
		{
			list.add(getObject(type,null,length,justify,padding));
		}
	}

	/**
	 * Converts text to the Java type named by type; a null value becomes 0 for the numeric types
	 * and a fully padded string for String, and an unknown type yields null. Non-numeric text
	 * makes valueOf or the BigDecimal constructor throw NumberFormatException.
	 */
	private
	Object
	getObject(String type, String value, int length, String justify, String padding)
	{
		Object obj=null;

		if ("String".equals(type))
		{
			obj=new String((value!=null ? value : formatValue(null,length,justify,padding)));
		}
		else
		if ("Integer".equals(type))
		{
			obj=Integer.valueOf((value!=null ? value : "0"));
		}
		else
		if ("Long".equals(type))
		{
			obj=Long.valueOf((value!=null ? value : "0"));
		}
		else
		if ("Float".equals(type))
		{
			obj=Float.valueOf((value!=null ? value : "0"));
		}
		else
		if ("Double".equals(type))
		{
			obj=Double.valueOf((value!=null ? value : "0"));
		}
		else
		if ("BigDecimal".equals(type))
		{
			obj=new BigDecimal((value!=null ? value : "0"));
		}
		return(obj);
	}

	/**
	 * Builds a sample record with string, integer, float and packed fields plus two arrays; when
	 * values is false, all values except prenom are left unset and each array loop stops after one
	 * element, so the default filling is exercised.
	 */
	public
	static
	DomIndexedRecordImpl
	getTestRecord(boolean values)
	throws
		Exception
	{
		DomIndexedRecordImpl dir = new DomIndexedRecordImpl();
		
		DomData de = dir.addData("ipp");
		de.setAttribute(TYPE_ATTRIBUTE,"String");
		de.setAttribute(LENGTH_ATTRIBUTE,"7");
		de.setAttribute(JUSTIFY_ATTRIBUTE,JUSTIFY_RIGHT_VALUE);
		de.setAttribute(PADDING_ATTRIBUTE,"0");
		if (values) de.setValue("1");
		
		de = dir.addData("nom");
		de.setAttribute(TYPE_ATTRIBUTE,"String");
		de.setAttribute(LENGTH_ATTRIBUTE,"20");
		if (values) de.setValue("dupont");

		de = dir.addData("prenom");
		de.setAttribute(TYPE_ATTRIBUTE,"String");
		de.setAttribute(LENGTH_ATTRIBUTE,"20");
		de.setValue("jean");

		de = dir.addData("age");
		de.setAttribute(TYPE_ATTRIBUTE,"Integer");
		de.setAttribute(LENGTH_ATTRIBUTE,"3");
		de.setAttribute(JUSTIFY_ATTRIBUTE,"right");
		de.setAttribute(PADDING_ATTRIBUTE,"0");
		if (values) de.setValue("47");

		de = dir.addData("id01");
		de.setAttribute(TYPE_ATTRIBUTE,"String");
		de.setAttribute(LENGTH_ATTRIBUTE,"6");
		de.setAttribute(JUSTIFY_ATTRIBUTE,"right");
		de.setAttribute(PADDING_ATTRIBUTE,"0");
		
		String[] neveux = {"riri","fifi","loulou"};
		for(int i=0; i<neveux.length; i++)
		{
			de = dir.addData("neveux");
			de.setAttribute(TYPE_ATTRIBUTE,"String");
			de.setAttribute(LENGTH_ATTRIBUTE,"10");
			de.setAttribute(ARRAY_ATTRIBUTE,"true");
			de.setAttribute(ARRAY_LENGTH_ATTRIBUTE,"5");
			de.setAttribute(JUSTIFY_ATTRIBUTE,JUSTIFY_LEFT_VALUE);
			de.setAttribute(PADDING_ATTRIBUTE,"_");
			if (values) de.setValue(neveux[i]);
			else break;
		}

		Integer[] notes = {10,16,18};
		for(int i=0; i<notes.length; i++)
		{
			de = dir.addData("note");
			de.setAttribute(TYPE_ATTRIBUTE,"Integer");
			de.setAttribute(ARRAY_ATTRIBUTE,"true");
			de.setAttribute(ARRAY_LENGTH_ATTRIBUTE,"3");
			if (values) de.setValue(notes[i]);
			else break;
		}

		de = dir.addData("poids");
		de.setAttribute(TYPE_ATTRIBUTE,"Float");
		if (values) de.setValue("83.2");

		de = dir.addData("ss");
		de.setAttribute(TYPE_ATTRIBUTE,"java.math.BigDecimal");
		de.setAttribute(LENGTH_ATTRIBUTE,"13");
		de.setAttribute(DECIMAL_POS_ATTRIBUTE,"0");
		if (values) de.setValue("1234567890123");

		return(dir);
	}
	
	/**
	 * Assembles the sample record and writes the raw bytes to a new temporary file, whose path is
	 * printed.
	 */
	public
	static
	void
	main(String[] args)
	throws
		Exception
	{
		DomIndexedRecordImpl dir = getTestRecord(true);
		
		System.err.println(dir.toString());
		
		DQAssembler asm = new DQAssembler();
		byte[] buff=(byte[])asm.assemble(dir,null,null);
		
		File file = File.createTempFile("DQE_",".ser");
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(buff);
		fos.flush();
		fos.close();
		
		System.out.println("DQ entry saved in file "+file.getAbsolutePath());
	}
}
