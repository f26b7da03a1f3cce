/*
 * A command-line XML pretty-printer. main turns the arguments into settings on an XmlFormater
 * instance, reads the input text and hands it to format. format parses the text into an indexed
 * DOM record and copies each setting into the record's metadata as a string property. It then
 * assembles the record back to XML text and writes it, trimmed, to a file or to standard output.
 * The setting fields are the only shared state, and format reads them when it is called, so they
 * must be set before that call.
 */
package zenvizo.tools;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

public class XmlFormater
{
  /**
   * These defaults apply as they stand when main gets a single argument: a tab of 2, indentation,
   * condensed and generate-all on, header and accent off, and no initial indent.
   */
  int     tab         = 2;
  boolean indent      = true;
  boolean header      = false;
  boolean generateAll = true;
  boolean condensed   = true;
  boolean accent      = false;
  String initialIndent = "";
  /**
   * A null or empty charset means the platform default encoding is used, both for reading the
   * input and for writing an output file.
   */
  String charset      = null;
  
  public static void main(String[] args)
    throws Exception
  {
    String content = null;
    File inputFile = null;
    File output    = null; 
    
    XmlFormater formatter = new XmlFormater();
    // A lone argument is taken as the input path, with every default setting and output to
    // standard output; flags are parsed only for zero or several arguments.
    if (args.length == 1)
    {
      content = FileContent.getContentAsString(args[0]);
    }
    else
    {
      for (int i = 0; i < args.length; i++)
      {
        // A flag that takes a value is honoured only when another argument follows it, and ++i
        // consumes that value; unknown arguments, and a trailing flag with no value, are skipped.
        // For -ga and -condensed only the exact text true turns the option on, so both "-ga false"
        // and "-ga yes" turn it off.
        if ("-f".equals(args[i]) && i < args.length - 1) inputFile = new File(args[++i]);
        else if ("-o".equals(args[i]) && i < args.length - 1) output = new File(args[++i]);
        else if ("-t".equals(args[i]) && i < args.length - 1) formatter.setTab(Integer.parseInt(args[++i]));
        else if ("-ii".equals(args[i]) && i < args.length - 1) formatter.setInitialIndent(args[++i]);
        else if ("-cs".equals(args[i]) && i < args.length - 1) formatter.setCharset(args[++i]);
        else if ("-ni".equals(args[i])) formatter.setIndent(false);
        else if ("-h".equals(args[i])) formatter.setHeader(true);
        else if ("-ga".equals(args[i]) && i < args.length - 1) formatter.setGenerateAll("true".equals(args[++i])); 
        else if ("-accent".equals(args[i])) formatter.setAccent(true);
        else if ("-condensed".equals(args[i]) && i < args.length - 1) formatter.setCondensed("true".equals(args[++i])); 
      }
      // The -cs value decides the input decoding here, and format reuses it for the output file.
      if (!StringUtility.isEmpty(formatter.getCharset()))
        content = FileContent.getContentAsString(inputFile, formatter.getCharset());
      else content = FileContent.getContentAsString(inputFile);
    }
    formatter.format(content, output);
  }

  public void format(String content, File output)
    throws Exception
  {
    XmlParser parser = new XmlParser();
    DomIndexedRecord xml = DelegateRec.createIndexedRecord();
    // The parser fills the record in place; the metadata holding the settings is attached only
    // after parsing, just before assembly.
    parser.parse(content, xml, new Properties());

    xml.setMetaData(new DomMetaDataImpl());
    // Settings are stored as strings, so a tab of 4 becomes "4" and indentation off becomes
    // "false".
    xml.getMetaData().putProperty("generate-all", "" + isGenerateAll());
    xml.getMetaData().putProperty("condensed", "" + isCondensed());
    xml.getMetaData().putProperty("header", "" + isHeader());
    xml.getMetaData().putProperty("indent", "" + isIndent());
    xml.getMetaData().putProperty("initial-indent", getInitialIndent());
    xml.getMetaData().putProperty("tab", "" + getTab());
    
    // With accent on, the metadata names the class zenvizo.util.XmlAccents under stringFormatter;
    // otherwise that property is not set at all.
    if (isAccent())
      xml.getMetaData().putProperty("stringFormatter", "zenvizo.util.XmlAccents");
    
    XmlAssembler assembler = new XmlAssembler();
    Properties props = new Properties();
    // generate-all is passed twice, once in the record metadata and once in the assembly
    // properties.
    props.put("generate-all", "" + isGenerateAll());
    String xmlStr = (String) assembler.assemble(xml, props, null);
    // Trimming drops the surrounding whitespace, so println ends the document with exactly one
    // line break.
    if (xmlStr != null)
      xmlStr = xmlStr.trim();
    PrintWriter out;
    if (output != null)
    {
      if (StringUtility.isEmpty(getCharset()))
        out = new PrintWriter(output);
      else out = new PrintWriter(output, getCharset());
    }
    else out = new PrintWriter(System.out);
    
    out.println(xmlStr);
    out.flush();
    // Only a file writer is closed; standard output is flushed but left open, because closing this
    // writer would also close System.out.
    if (output != null)
      out.close();
  }
  
  public int getTab()
  {
    return tab;
  }
  
  public void setTab(int tab)
  {
    this.tab = tab;
  }
  
  public boolean isIndent()
  {
    return indent;
  }
  
  public void setIndent(boolean indent)
  {
    this.indent = indent;
  }
  
  public boolean isHeader()
  {
    return header;
  }
  
  public void setHeader(boolean header)
  {
    this.header = header;
  }
  
  public boolean isGenerateAll()
  {
    return generateAll;
  }
  
  public void setGenerateAll(boolean generateAll)
  {
    this.generateAll = generateAll;
  }
  
  public boolean isCondensed()
  {
    return condensed;
  }

  public void setCondensed(boolean condensed)
  {
    this.condensed = condensed;
  }

  public boolean isAccent()
  {
    return accent;
  }

  public void setAccent(boolean accent)
  {
    this.accent = accent;
  }

  public String getInitialIndent()
  {
    return initialIndent;
  }

  public void setInitialIndent(String initialIndent)
  {
    this.initialIndent = initialIndent;
  }

  public String getCharset()
  {
    return charset;
  }

  public void setCharset(String charset)
  {
    this.charset = charset;
  }
}
