/*
 * Reads and rewrites line-oriented text in which each line is split into fields by one separator
 * and each field into subfields by another, as in HL7 messages. All behaviour is driven by mutable
 * configuration fields, which are set through the setters, through setup() from a CSV string, or
 * through the command-line options in main. Every reading method streams lines through a
 * BufferedReader, skips lines that do not start with segment, applies the optional conditions and
 * then picks a field by its 1-based number. getFieldValue stops at the first hit, and accepted
 * compares that hit with the values list. getLinkedFiles and getAllFieldValues collect from every
 * matching line, while modifyFieldValue rebuilds the whole text with the chosen field replaced.
 */
package zenvizo.util;

import com.Ostermiller.util.CSVParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import zenvizo.hub.LinkExtractor;
import zenvizo.jms.filter.DestinationFileFilter;

/**
 * This class parses a file (for example an hl7 file) using any
 * separators.
 */
@ClassVersion(date = { "22/05/2019", "19/06/2019", "20/06/2019", "24/09/2019", "14/12/2021",
    "25/02/2022","11/04/2023" }, reason = {
        "bug fixed : modifyFieldValue() now uses subFieldSeparator", 
        "old fashion for regression",
        "ignoreSubfields + modifyFieldValue adds subfield if not exists",
        "segment can be null",
        "bug fixed : CSVParser.close was never called",
        "getAllFieldValues",
        "conditionTest + conditionValue2"
    })
public class SeparatorParser implements DestinationFileFilter,LinkExtractor {
    // member data
	protected String segment;
	// Splits a line into fields; it is passed as a string to StringUtility.toArray.
	protected String fieldSeparator = "|";
	// Splits a field into subfields; getLinkedFiles and getAllFieldValues use the whole field
	// instead when this is empty.
	protected String subFieldSeparator = "^";
	// 1-based position of the target field; every lookup reads fields[fieldNumber-1], so it must
	// be at least 1.
	protected int fieldNumber;
	// 1-based field positions read by getAllFieldValues only; when non-null they take precedence
	// over fieldNumber there.
	protected int[] fieldsNumber;
	// 1-based subfield position. At 0, getFieldValue returns the whole field, while getLinkedFiles
	// and getAllFieldValues return the first subfield.
	protected int subfieldNumber;
	// Read only by the non-old modifyFieldValue; when true the whole field is replaced and
	// subfields are ignored.
	protected boolean ignoreSubfields;
	// "|"-separated list of accepted values, case-insensitive; accepted(File) also understands
	// "*", "$" and "!".
	protected String values;
	protected boolean debug;
	// Written after every line produced by modifyFieldValue; the reading methods do not use it,
	// because readLine already strips line endings.
	protected String lineSeparator = "\r\n";
	// First condition; when null or empty, the condition is off. The two-condition checks in
	// getFieldValue apply all three conditionX fields, while getLinkedFiles and getAllFieldValues
	// only test equality with this value.
	protected String conditionValue;
	// 1-based position of the field compared with conditionValue.
	protected int conditionNumber;
	// "startsWith", "endsWith" or "contains" (case-insensitive); any other value, including null,
	// means exact case-sensitive equality.
	protected String conditionTest;
	// Second condition, checked only by getFieldValue; a line must pass both conditions when both
	// are set.
	protected String conditionValue2;
    protected int conditionNumber2;
    protected String conditionTest2;

	// Selects modifyFieldValueOld, which replaces the whole field without any subfield handling.
	protected boolean old;


	// this one need to implements DestinationFileFilter
	public String accepted(File file)
	{
		try 
		{
			// getFieldValue closes this FileReader through its BufferedReader, so no separate
			// close is needed here.
			String fieldValue = getFieldValue(new FileReader(file));
			if (debug) {
				System.err.println("field-value for file "+file.getName()+" : ["+fieldValue+"]"); 
			}
			if (fieldValue == null) {
				return null;
			}
			// Each entry is tested in order and the first match returns the field value itself,
			// not the matching entry. For example, with values "abc|$", a field "ABC" matches the
			// first entry and a field "x" matches the second.
			String[] v = StringUtility.toArray(values , "|" , true);
			for (int i=0; i<v.length; i++) {
				// "*" accepts any value, "$" accepts any non-empty value and "!" accepts only an
				// empty value; a null field value has already been rejected above.
				if (v[i].equalsIgnoreCase(fieldValue) || "*".equals(v[i]) 
				   || ("$".equals(v[i]) && fieldValue.length() > 0)
				   || ("!".equals(v[i]) && fieldValue.length() == 0)) {
					return fieldValue;
				}
			}
			return null;
		} 
		catch (Exception e) 
		{ 
			// Any failure, including an unreadable file, is reported on stderr and treated as not
			// accepted.
			System.err.println("error SeparatorParser.accepted("+file.getName()+") : "+e.toString());
			if (debug) {
				e.printStackTrace();
			}
			return null;
		}
	}

	// Same flow as accepted(File) but over an in-memory string, and only case-insensitive equality
	// or "*" accept, so "$" and "!" act as literal values here.
	public String accepted(String content)
	{
		try 
		{
			String fieldValue = getFieldValue(new StringReader(content));
			if (debug) {
				System.err.println("field-value for string : ["+fieldValue+"]"); 
			}
			if (fieldValue == null) {
				return null;
			}
			String[] v = StringUtility.toArray(values , "|" , true);
			for (int i=0; i<v.length; i++) {
				if (v[i].equalsIgnoreCase(fieldValue) || "*".equals(v[i])) {
					return fieldValue;
				}
			}
			return null;
		} 
		catch (Exception e) 
		{ 
			System.err.println("error SeparatorParser.accepted(content) : "+e.toString());
			return null;
		}
	}

	// Scans lines in order and returns the selected field or subfield from the first line that
	// passes the segment and both conditions. A line that lacks the wanted field or subfield does
	// not end the search; the scan moves on to the next line. The result is null when nothing
	// matches or when reading fails.
	protected String getFieldValue(Reader reader)
	{
		String value = null;

		BufferedReader br = null;
		try 
		{
			br = new BufferedReader(reader);

			for (String line=br.readLine(); line != null; line=br.readLine()) 
			{
				// Segment matching is a plain prefix test on the raw line; a null segment lets
				// every line through.
				if (segment != null && ! line.startsWith(segment)) {
					continue;
				}
				String[] fields = StringUtility.toArray(line , fieldSeparator , true);
				// Worked example of the first condition with conditionNumber 3, conditionValue
				// "ED" and no conditionTest: a line "OBX|1|ED|x" has fields[2] equal to "ED" and
				// passes, while "OBX|1|TX|x" is skipped.
				if (! StringUtility.isEmpty(conditionValue)) {
				    // A line with fewer fields than conditionNumber is not filtered by this
				    // condition and goes on to the field lookup.
				    if (fields.length >= conditionNumber) {
    				    String condition = fields[conditionNumber-1];
    				    if("startsWith".equalsIgnoreCase(conditionTest)) {
                            if (! condition.startsWith(conditionValue)) {
                                continue;
                            } 
    				    } else if("endsWith".equalsIgnoreCase(conditionTest)) {
                            if (! condition.endsWith(conditionValue)) {
                                continue;
                            }
    				    } else if("contains".equalsIgnoreCase(conditionTest)) {
                            if (! condition.contains(conditionValue)) {
                                continue;
                            }
    				    } else if (! conditionValue.equals(condition)) {
                            continue;
                        }
				    }
				}
                // Checked after the first condition with the same rules, so a line is kept only if
                // it passes both.
                if (! StringUtility.isEmpty(conditionValue2)) {
                    if (fields.length >= conditionNumber2) {
                        String condition = fields[conditionNumber2-1];
                        if("startsWith".equalsIgnoreCase(conditionTest2)) {
                            if (! condition.startsWith(conditionValue2)) {
                                continue;
                            } 
                        } else if("endsWith".equalsIgnoreCase(conditionTest2)) {
                            if (! condition.endsWith(conditionValue2)) {
                                continue;
                            }
                        } else if("contains".equalsIgnoreCase(conditionTest2)) {
                            if (! condition.contains(conditionValue2)) {
                                continue;
                            }
                        } else if (! conditionValue2.equals(condition)) {
                            continue;
                        }
                    }
                }
				// Lines shorter than fieldNumber are skipped rather than treated as a match.
				if (fields.length >= fieldNumber) {
					String field = fields[fieldNumber-1];
					// Worked example with fieldSeparator "|", subFieldSeparator "^", fieldNumber 3
					// and subfieldNumber 2: the line "PID|1|ABC^DEF" yields the field "ABC^DEF",
					// which splits into [ABC, DEF], so the result is "DEF".
					if (subfieldNumber > 0) {
					    String[] values = StringUtility.toArray(field , subFieldSeparator, true);
					    if (values.length >= subfieldNumber) {
					        value = values[subfieldNumber-1];
					        break;
					    }
					    else {
					        if (debug) {
	                            System.err.println("warn : field ["+field+"] has only "+values.length+" values - subfield number "+subfieldNumber+" does not exists"); 
	                        }
					    }
					} else {
					    value = field;
					    break;
					}
				}
			}
		}
		catch (Exception e) {
			// Exceptions are swallowed and the method returns null, because value is only assigned
			// right before the loop breaks. For example, fieldNumber 0 reads fields[-1], which
			// throws.
			if (debug) {
				System.err.println("error parsing content :");
				e.printStackTrace();
			}
		}
		finally{
			// Closing the BufferedReader also closes the wrapped reader passed in by the caller.
			try {
				if (br != null) { 
					br.close(); 
				}
			}
			catch (Exception e) { }
		}

		return value;
	}

	// Entry point for LinkExtractor. It opens the file and returns the Reader overload's result;
	// if the file cannot be opened, it falls through and returns an empty array.
	@Override
	public String[] getLinkedFiles(File file)
	{
		ArrayList list = new ArrayList();
		FileReader reader = null;
        try {
            reader = new FileReader(file);
			return getLinkedFiles(reader);
        } catch(IOException e) {
            if (debug) {
                System.err.println("error parsing content :");
                e.printStackTrace();
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (Exception e) { }
        }
        return (String[])list.toArray(new String[list.size()]);
	}

	// Collects one value from every line that passes the segment filter and the first condition,
	// in file order. Only exact equality is used for the condition; conditionTest and the second
	// condition are not applied here.
	public String[] getLinkedFiles(Reader reader)
	{
	    ArrayList list = new ArrayList();
        BufferedReader br = null;
        try {
            br = new BufferedReader(reader);
            for (String line=br.readLine(); line != null; line=br.readLine()) 
            {
                if (segment != null && ! line.startsWith(segment)) {
                    continue;
                }
                String[] fields = StringUtility.toArray(line , fieldSeparator , true);
                if (! StringUtility.isEmpty(conditionValue)) {
                    if (fields.length >= conditionNumber) {
                        String condition = fields[conditionNumber-1];
                        if (! conditionValue.equals(condition)) {
                            continue;
                        }
                    }
                }
                if (fields.length >= fieldNumber) {
                    String field = fields[fieldNumber-1];
                    // With a subfield separator set, subfieldNumber 0 takes the first subfield,
                    // and a field with fewer subfields than subfieldNumber adds nothing for that
                    // line. With an empty separator, the whole field is added.
                    if (! StringUtility.isEmpty(subFieldSeparator)) {
                        String[] values = StringUtility.toArray(field , subFieldSeparator, true);
                        if (values.length >= subfieldNumber) {
                            if (subfieldNumber > 0) {
                                list.add(values[subfieldNumber-1]);
                            } else {
                                list.add(values[0]);
                            }
                        }
                    } else {
                        list.add(field);
                    }
                }
            }
        }
        catch (Exception e) {
            if (debug) {
                System.err.println("error parsing content :");
                e.printStackTrace();
            }
        }
        finally{
            try {
                if (br != null) { 
                    br.close(); 
                }
            }
            catch (Exception e) { }
        }
        return (String[])list.toArray(new String[list.size()]);
	}

	// Returns one row per matching line, using the same segment and first-condition rules as
	// getLinkedFiles. Each row holds either several fields (fieldsNumber) or a single field
	// (fieldNumber).
	public String[][] getAllFieldValues(Reader reader)
	{
	    ArrayList list = new ArrayList();
	    BufferedReader br = null;
	    try {
	        br = new BufferedReader(reader);
	        for (String line=br.readLine(); line != null; line=br.readLine()) 
	        {
	            if (segment != null && ! line.startsWith(segment)) {
	                continue;
	            }
	            String[] fields = StringUtility.toArray(line , fieldSeparator , true);
	            if (! StringUtility.isEmpty(conditionValue)) {
	                if (fields.length >= conditionNumber) {
	                    String condition = fields[conditionNumber-1];
	                    if (! conditionValue.equals(condition)) {
	                        continue;
	                    }
	                }
	            }
	            // Worked example with fieldsNumber {2,4} and subfieldNumber 0: the line
	            // "A|B|C^D|E^F" gives the row [B, E], the first subfield of each listed field.
	            if (fieldsNumber != null) {
	                ArrayList x = new ArrayList();
    	            for (int i=0 ; i<fieldsNumber.length; i++) {
    	                // A listed field that is missing, or lacks the subfield, is skipped rather
    	                // than filled. The row can then be shorter than fieldsNumber, and later
    	                // values move to lower indexes.
    	                if (fields.length >= fieldsNumber[i]) {
    	                    String field = fields[fieldsNumber[i]-1];
    	                    if (! StringUtility.isEmpty(subFieldSeparator)) {
    	                        String[] values = StringUtility.toArray(field , subFieldSeparator, true);
    	                        if (values.length >= subfieldNumber) {
    	                            if (subfieldNumber > 0) {
    	                                x.add(values[subfieldNumber-1]);
    	                            } else {
    	                                x.add(values[0]);
    	                            }
    	                        }
    	                    } else {
    	                        x.add(field);
    	                    }
    	                }
    	            }
    	            list.add(x.toArray(new String[x.size()]));
	            }
	            else if (fields.length >= fieldNumber) {
                    String field = fields[fieldNumber-1];
                    if (! StringUtility.isEmpty(subFieldSeparator)) {
                        String[] values = StringUtility.toArray(field , subFieldSeparator, true);
                        if (values.length >= subfieldNumber) {
                            if (subfieldNumber > 0) {
                                list.add(new String[] {values[subfieldNumber-1]});
                            } else {
                                list.add(new String[] {values[0]});
                            }
                        }
                    } else {
                        list.add(new String[] {field});
                    }
                }
	        }
	    }
	    catch (Exception e) {
	        if (debug) {
	            System.err.println("error parsing content :");
	            e.printStackTrace();
	        }
	    }
	    finally{
	        try {
	            if (br != null) { 
	                br.close(); 
	            }
	        }
	        catch (Exception e) { }
	    }
	    // On any exception the scan stops and the rows collected so far are returned.
	    return (String[][])list.toArray(new String[list.size()][]);
	}

	// A file that cannot be opened yields null, the same result as a file with no matching line;
	// the message on stderr is the only difference.
	public String getFieldValue(File file)
	{
		try 
		{
			return getFieldValue(new FileReader(file));
		} 
		catch (Exception e) 
		{ 
			System.err.println("error SeparatorParser.getFieldValue("+file.getName()+") : "+e.toString());
			return null;
		}
	}

	public String getFieldValue(String content)
	{
		try 
		{
			return getFieldValue(new StringReader(content));
		} 
		catch (Exception e) 
		{ 
			System.err.println("error SeparatorParser.getFieldValue(content) : "+e.toString());
			return null;
		}
	}

	// Returns null when the file cannot be opened, but an empty array when it opens and nothing
	// matches.
	public String[][] getAllFieldValues(File file)
	{
        try 
        {
            return getAllFieldValues(new FileReader(file));
        } 
        catch (Exception e) 
        { 
            System.err.println("error SeparatorParser.getAllFieldValues("+file.getName()+") : "+e.toString());
            return null;
        }
	}

	public String[][] getAllFieldValues(String content)
	{
        try 
        {
            return getAllFieldValues(new StringReader(content));
        } 
        catch (Exception e) 
        { 
            System.err.println("error SeparatorParser.getAllFieldValues(content) : "+e.toString());
            return null;
        }
	}

	// FileNotFoundException from opening the file is not caught here and reaches the caller.
	public String modifyFieldValue(File file, String newValue) throws IOException
	{
		if (old) {
			return modifyFieldValueOld(new FileReader(file), newValue);
		} else {
			return modifyFieldValue(new FileReader(file), newValue);
		}
	}

	public String modifyFieldValue(String content, String newValue) throws IOException
	{
		if (old) {
			return modifyFieldValueOld(new StringReader(content), newValue);
		} else {
			return modifyFieldValue(new StringReader(content), newValue);
		}
	}

	// Rewrites the whole input line by line into memory and returns the result. Only the segment
	// filter decides which lines change; the conditions are not consulted, so every matching line
	// gets the new value.
	private String modifyFieldValue(Reader reader, String newValue) throws IOException
	{
		BufferedReader br = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		try 
		{
			br = new BufferedReader(reader);

			String line=br.readLine();
			for (; line != null; line=br.readLine()) 
			{
				// Lines outside the segment are copied verbatim; a null segment means every line
				// is rewritten.
				if (segment != null && ! line.startsWith(segment)) {
					pw.print(line+lineSeparator);
				}
				else {
					String[] fields = StringUtility.toArray(line , fieldSeparator , true);

					// Fields are rebuilt in order with separators between them. If fieldNumber is
					// beyond the end of the line, the line comes out unchanged and no field is
					// added.
					for (int i=0; i<fields.length; i++) {
						if (i > 0) {
							pw.print(fieldSeparator);
						}
						if (i != fieldNumber-1) {
							pw.print(fields[i]);
						} else {
							if (ignoreSubfields) {
								pw.print(newValue);
							} else {
								// Worked example with subfieldNumber 2 and newValue "X": the field
								// "A^B^C" is rewritten as "A^X^C". With subfieldNumber 0 no
								// subfield index matches, so the field is written back as it was.
								String[] values = StringUtility.toArray(fields[i] , subFieldSeparator, true);
								boolean done = false;
								for (int ii=0; ii<values.length; ii++) {
									if (ii > 0) {
										pw.print(subFieldSeparator);
									}
									if (ii != subfieldNumber-1) {
										pw.print(values[ii]);
									} else {
										pw.print(newValue);
										done = true;
									}
								}
								// pad missing subfields before appending the new value
								if (!done && subfieldNumber > values.length) {
								    // Worked example with subfieldNumber 4 and newValue "X": the
								    // field "A^B" becomes "A^B^^X", where two separators create
								    // the empty third subfield and place X fourth.
								    for (int j=values.length; j<subfieldNumber; j++) {
								        pw.print(subFieldSeparator);
								    }
									pw.print(newValue);
								}
							}
						}
					}
					// Every rebuilt or copied line ends with lineSeparator, including the last
					// one, whatever line endings the input used.
					pw.print(lineSeparator);
				}
			}

			// The PrintWriter must be flushed before baos is read, or buffered text would be
			// missing from the result. Both the writer and toString() use the platform default
			// charset.
			pw.flush();
			pw.close();
		}
		finally{
			try {
				if (br != null) { 
					br.close(); 
				}
			}
			catch (Exception e) { }
		}

		return baos.toString();
	}

    // Same line handling as modifyFieldValue, but the whole target field is replaced by newValue;
    // subfieldNumber and ignoreSubfields have no effect here.
    private String modifyFieldValueOld(Reader reader, String newValue) throws IOException
    {
        BufferedReader br = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        try 
        {
            br = new BufferedReader(reader);

            String line=br.readLine();
            for (; line != null; line=br.readLine()) 
            {
                if (segment != null && ! line.startsWith(segment)) {
                    pw.print(line+lineSeparator);
                }
                else {
                    String[] fields = StringUtility.toArray(line , fieldSeparator , true);
                    for (int i=0; i<fields.length; i++) {
                        if (i > 0) {
                            pw.print(fieldSeparator);
                        }
                        if (i != fieldNumber-1) {
                            pw.print(fields[i]);
                        } else {
                            pw.print(newValue);
                        }
                    }
                    pw.print(lineSeparator);
                }
            }
            pw.flush();
            pw.close();
        }
        finally{
            try {
                if (br != null) { 
                    br.close(); 
                }
            }
            catch (Exception e) { }
        }

        return baos.toString();
    }


	// getter & setter

	public String getSegment() {
		return segment;
	}
	public void setSegment(String segment) {
		this.segment = segment;
	}
	public String getFieldSeparator() {
		return fieldSeparator;
	}
	public void setFieldSeparator(String fieldSeparator) {
		this.fieldSeparator = fieldSeparator;
	}
	public String getSubFieldSeparator() {
		return subFieldSeparator;
	}
	public void setSubFieldSeparator(String subFieldSeparator) {
		this.subFieldSeparator = subFieldSeparator;
	}
	public int getFieldNumber() {
		return fieldNumber;
	}
	public void setFieldNumber(int fieldNumber) {
		this.fieldNumber = fieldNumber;
	}
	public int[] getFieldsNumber() {
        return fieldsNumber;
    }
    public void setFieldsNumber(int[] fieldsNumber) {
        this.fieldsNumber = fieldsNumber;
    }
	// Joins the positions with commas, for example {2,5} becomes "2,5"; it returns null when no
	// positions are set.
	public String getFieldsNumberStr() {
	    if (fieldsNumber == null) {
	        return null;    
	    }
	    StringBuilder sb = new StringBuilder();
	    for (int i=0; i<fieldsNumber.length; i++) {
	        if (i > 0) {
	            sb.append(",");
	        }
	        sb.append(fieldsNumber[i]);
	    }
        return sb.toString();
    }
    // Replaces the whole array; a non-numeric entry makes Integer.parseInt throw
    // NumberFormatException and the field is left holding a partly filled array.
    public void setFieldsNumberStr(String fieldsNumberStr) {
        String[] t = StringUtility.toArray(fieldsNumberStr, ",");
        this.fieldsNumber = new int[t.length];
        for (int j = 0; j<t.length; j++) {
            fieldsNumber[j] = Integer.parseInt(t[j]);
        }
    }
	public int getSubfieldNumber() {
		return subfieldNumber;
	}
	public void setSubfieldNumber(int subfieldNumber) {
		this.subfieldNumber = subfieldNumber;
	}
	public boolean isIgnoreSubfields() {
		return ignoreSubfields;
	}
	public void setIgnoreSubfields(boolean ignoreSubfields) {
		this.ignoreSubfields = ignoreSubfields;
	}
	public String getValues() {
		return values;
	}
	public void setValues(String values) {
		this.values = values;
	}
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}


	public String getConditionValue() {
		return conditionValue;
	}


	public void setConditionValue(String conditionValue) {
		this.conditionValue = conditionValue;
	}


	public int getConditionNumber() {
		return conditionNumber;
	}


	public void setConditionNumber(int conditionNumber) {
		this.conditionNumber = conditionNumber;
	}


    public String getConditionTest() {
        return conditionTest;
    }

    public void setConditionTest(String conditionTest) {
        this.conditionTest = conditionTest;
    }

    public String getConditionValue2() {
        return conditionValue2;
    }

    public void setConditionValue2(String conditionValue2) {
        this.conditionValue2 = conditionValue2;
    }

    public int getConditionNumber2() {
        return conditionNumber2;
    }

    public void setConditionNumber2(int conditionNumber2) {
        this.conditionNumber2 = conditionNumber2;
    }

    public String getConditionTest2() {
        return conditionTest2;
    }

    public void setConditionTest2(String conditionTest2) {
        this.conditionTest2 = conditionTest2;
    }

    public String getLineSeparator() {
		return lineSeparator;
	}


	public void setLineSeparator(String newlineSeparator) {
		this.lineSeparator = newlineSeparator;
	}


	public boolean isOld() {
		return old;
	}


	public void setOld(boolean old) {
		this.old = old;
	}


	// setup parameters by csv format
	public void setup(String format)
	{
	    CSVParser csvp = null;
		try 
		{
			// Every cell of every CSV row is read as "key=value". For example,
			// "fieldNumber=3,subfieldNumber=2" sets both numbers, and each cell is echoed to
			// stderr.
			csvp = new CSVParser(new StringReader(format) , ',');
			String[][] values = csvp.getAllValues();
			for (int i=0; i<values.length; i++) {
			    for (int j=0; j<values[i].length; j++) {
    				String value = values[i][j];
    				System.err.println("value["+i+"]["+j+"]=["+value+"]");
    				// The split is at the first '=', so a value may itself contain '='. Cells
    				// without '=', or starting with it, are ignored.
    				int eq = value.indexOf('=');
    				if (eq > 0) {
    					String key = value.substring(0 , eq);
    					String val = value.substring(eq+1);
    					// Keys are case-insensitive and limited to six settings; unknown keys are
    					// ignored, and conditions or lineSeparator cannot be set this way.
    					if ("segment".equalsIgnoreCase(key)) {
    						setSegment(val);
    					} else if ("fieldSeparator".equalsIgnoreCase(key)) {
    						setFieldSeparator(val);
    					} else if ("subFieldSeparator".equalsIgnoreCase(key)) {
    						setSubFieldSeparator(val);
    					} else if ("fieldNumber".equalsIgnoreCase(key)) {
    						setFieldNumber(Integer.parseInt(val));
    					} else if ("subfieldNumber".equalsIgnoreCase(key)) {
    						setSubfieldNumber(Integer.parseInt(val));
    					} else if ("values".equalsIgnoreCase(key)) {
    						setValues(val);
    					}
    				}
			    }
			}
		}
		catch (RuntimeException e) {
		    // Runtime errors such as NumberFormatException pass through unchanged, while checked
		    // exceptions are wrapped.
		    throw e;
		}
		catch (Exception e) { 
		    throw new RuntimeException(e);
		} finally {
		    try {
		        // The CSV parser is closed even when parsing fails.
		        if (csvp != null) {
			        csvp.close();
		        }
		    }
		    catch (Exception e) { }
		}
	}

	// main to test and wrap different values
	public static void main(String[] args) throws Exception
	{
	    if (args.length == 0) {
	        usage();
	        return;
	    }
		boolean testValues = false;
		boolean getFieldValue = false;
        boolean getAllFieldsValue = false;
		boolean getLinkedFile = false;
		String newValue = null;
		boolean ihe = false;
		
		
		// Options are applied in argument order, so later options override earlier ones.
		SeparatorParser parser = new SeparatorParser();
		File file = null;
		for (int i=0; i<args.length; i++)
		{
			// An option that needs a value is ignored when it is the last argument; unknown
			// arguments are also ignored.
			if ("-f".equals(args[i]) && i < args.length-1) {
				file = new File(args[++i]);
			} else if ("-prop".equals(args[i]) && i < args.length-1) {
				i++;
				BeanProperties.setProperties(StringUtility.parseSystemProperty(args[i]) , parser , false);
			} else if ("-s".equals(args[i]) && i < args.length-1) {
				i++;
				parser.setSegment(args[i]);
			} else if ("-ls".equals(args[i]) && i < args.length-1) {
				i++;
				parser.setLineSeparator(StringUtility.escape(args[i]));
			} else if ("-fs".equals(args[i]) && i < args.length-1) {
				i++;
				parser.setFieldSeparator(args[i]);
			} else if ("-sfs".equals(args[i]) && i < args.length-1) {
				i++;
				parser.setSubFieldSeparator(args[i]);
			} else if ("-fn".equals(args[i]) && i < args.length-1) {
				i++;
				parser.setFieldNumber(Integer.parseInt(args[i]));
            } else if ("-fns".equals(args[i]) && i < args.length-1) {
                i++;
                String[] t = StringUtility.toArray(args[i], ",");
                int[] v = new int[t.length];
                for (int j = 0; j<t.length; j++) {
                    v[j] = Integer.parseInt(t[j]);
                }
                parser.setFieldsNumber(v);
			} else if ("-sfn".equals(args[i]) && i < args.length-1) {
				i++;
				parser.setSubfieldNumber(Integer.parseInt(args[i]));
			} else if ("-v".equals(args[i]) && i < args.length-1) {
				i++;
				parser.setValues(args[i]);
			} else if ("-d".equals(args[i])) {
				parser.setDebug(true);
			} else if ("-old".equals(args[i])) {
			    parser.setOld(true);
			} else if ("-isf".equals(args[i])) {
				parser.setIgnoreSubfields(true);
			} else if ("-F".equals(args[i]) && i < args.length-1) {
				i++;
				parser.setup(args[i]);
			} else if ("-cv".equals(args[i]) && i < args.length-1) {
				i++;
				parser.setConditionValue(args[i]);
			} else if ("-cn".equals(args[i]) && i < args.length-1) {
				i++;
				parser.setConditionNumber(Integer.parseInt(args[i]));
			} else if ("-tv".equals(args[i])) {
				testValues = true;
			} else if ("-fv".equals(args[i])) {
				getFieldValue = true;
            } else if ("-afv".equals(args[i])) {
                getAllFieldsValue = true;
			} else if ("-ln".equals(args[i])) {
				getLinkedFile = true;
			} else if ("-nv".equals(args[i]) && i < args.length-1) {
				i++;
				newValue = args[i];
			} else if ("-build".equals(args[i]) && i < args.length-1) {
                i++;
                // The parser is replaced by a new object, so options given before -build are lost
                // and only later ones apply to it.
                parser = (SeparatorParser)BeanProperties.GetInitializedObject(args[i]);
			} else if ("-ihe".equals(args[i])) {
                ihe = true;
		    } else if ("-?".equals(args[i])) {
		        usage();
		        return;
		    }
		}

		// A file is required for every action.
		if (file == null) {
            usage();
            return;
		}
		
		// this will return an encoded 64 file
		if (ihe) {
		    // This preset overwrites any earlier field, subfield and condition settings. It keeps
		    // lines whose third field equals "ED" exactly, unless conditionTest was set earlier,
		    // and whose fourth field starts with the given literal. It prints subfield 5 of field
		    // 6 from the first such OBX line to stderr.
		    parser.setDebug(true);
		    parser.setSegment("OBX");
		    parser.setFieldSeparator("|");
		    parser.setSubFieldSeparator("^");
		    parser.setFieldNumber(6);
		    parser.setSubfieldNumber(5);
		    parser.setConditionNumber(3);
		    parser.setConditionValue("ED");
	        parser.setConditionNumber2(4);
            parser.setConditionValue2("CORPSMAIL_PATIENT");
            parser.setConditionTest2("startsWith");
		    String b64 = parser.getFieldValue(file);
		    System.err.println("B64="+b64);
		    return;
		}
		
		// Only one action runs, chosen in this order: -tv, -fv, -afv, -ln, -nv, and otherwise the
		// accepted test.
		if (testValues) {
			String[] values = parser.getLinkedFiles(file);
			System.out.println("nbr of values="+values.length);
			for (int i=0; i<values.length; i++) {
				System.out.println("value["+i+"]=["+values[i]+"]");
			}
		} else if (getFieldValue) {
			System.out.println("field-value=["+parser.getFieldValue(file)+"]");
        } else if (getAllFieldsValue) {
            String[][] values = parser.getAllFieldValues(file);
            System.out.println("nbr of values="+values.length);
            for (int i=0; i<values.length; i++) {
                System.out.println("value["+i+"] :");
                for (int j=0; j<values[i].length; j++) {
                    System.out.print("    ["+i+"]["+j+"]="+values[i][j]);
                }
                System.out.println();
            }
		} else if (getLinkedFile) {
			String[] links = parser.getLinkedFiles(file);
			if (links != null) {
				for (int i=0; i<links.length; i++) {
					System.out.println("links["+i+"]="+links[i]);
				}
			} else {
				System.out.println("no linked file found...");
			}
		} else if (newValue != null) {
			// The rewritten text is printed without an extra newline, because each line already
			// ends with lineSeparator.
			System.out.print(parser.modifyFieldValue(file , newValue));
		} else {
			String accepted = parser.accepted(file);
			System.out.println("accepted=["+accepted+"]");
		}
	}
	// Prints option help to stderr; it runs when there are no arguments, on -?, or when no file is
	// given.
	private static void usage() {
        System.err.println("usage: <-f file>[-prop properties-file]");
        System.err.println("       [-build initialized-object]");
        System.err.println("       [-s segment][-fn field-number][-sfn sub-field-number]");
        System.err.println("       [-ls line-separator][-fs field-separator][-sfs sub-field-separator]");
        System.err.println("       [-v value][-d (debug)][-isf (ignore-sub-field)]");
        System.err.println("       [-cv condition-value][-cn condition-number]");
        System.err.println("       [-tv (test-value)][-fv (get-field-value)][-nv (new-value)]");
    }
}
