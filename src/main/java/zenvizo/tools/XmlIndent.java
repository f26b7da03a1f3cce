/*
 * Reads the XML file named by the first argument, parses it into a mapped DOM record and prints it
 * reassembled with indentation on and a tab of 2. If parsing or assembly fails, it prints the
 * error and echoes the raw text, with a line break before each tag that is not a closing tag.
 */
package zenvizo.tools;

import java.util.Properties;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlAssembler;
import zenvizo.record.XmlParser;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.util.FileContent;

public class XmlIndent
{

  public static void main(String[] args)
    throws Exception
  {
    String xml = FileContent.getContentAsString(args[0]);
    try
    {
      DomMappedRecord record = DelegateRec.createMappedRecord();
      XmlParser parser = new XmlParser();
      parser.parse(xml, record, new Properties());
      
      record.setMetaData(new DomMetaDataImpl());
      record.getMetaData().putProperty("indent", "true");
      record.getMetaData().putProperty("tab", "2");
      
      xml = (String) new XmlAssembler().assemble(record, null, null);
      System.out.println(xml);
    }
    catch (Exception e)
    {
      System.err.println(e.toString());
      // fallback: start a new line before every opening tag
      int len = xml.length();
      boolean intag = false;
      for (int i = 0; i < len; i++)
      {
        char c = xml.charAt(i);
        if (c == '<')
        {
          // For example, <a><b/></a> prints a newline, then <a>, a newline, then <b/></a>; a < in
          // the last position gets no newline.
          if (i < len - 1 && xml.charAt(i+1) != '/')
            System.out.println();
          intag = true;
        }
        else if (c == '>') intag = false;
        System.out.print(c);
      }
    }
  }
}
