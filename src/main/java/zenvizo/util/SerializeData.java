/*
 * Command-line converter between XML descriptions and Java-serialized objects. main reads one mode
 * flag and a file or directory name, then dispatches. With -f it turns one XML file into a .ser
 * file, optionally into an instance of a class given with -c. With -d it walks a data directory
 * driven by its content.xml, and with -r it reads a .ser file and prints it as XML. The XMLJava
 * and JavaXML converters and the Serialization helper do the conversion and the file I/O.
 */
package zenvizo.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import zenvizo.connector.data.DataList;
import zenvizo.connector.data.ScreenQualifier;
import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;

/**
* This class creates serialized files of data from their XML descriptions,
* and can print a serialized file back as XML.
*
*/
public class SerializeData {

  public static void main(String[] args) {
    boolean opFile=false;
    boolean opClassName=false;
    String name="";
	  String className="";
    int op=0;
    // Flags set a pending state and the next plain argument fills it: -c makes the next word the
    // class name, and any of -d, -f or -r makes the next word the name. The last mode flag wins,
    // e.g. "-f -c a.B x.xml" gives op 2, className a.B and name x.xml.
    for ( int i=0; i < args.length; i++ ) {
      if ( args[i].equals("-d")) {
        opFile=true;
        op=1;
      } else if ( args[i].equals("-f")) {
        opFile=true;
        op=2;
      } else if ( args[i].equals("-r")) {
        opFile=true;
        op=3;
      } else if ( args[i].equals("-c")) {
        opClassName=true;
      } else if ( opClassName) {
        className=args[i];
        opClassName=false;
      } else if ( opFile ) {
        name=args[i];
        opFile=false;
      }
    }
    // name stays empty unless a mode flag was followed by a word, so op is nonzero whenever
    // dispatch is reached.
    if ( name.equals("")) {
      System.err.println  ( "Syntax: SerializeData { -f | -d | [ -c className] -r } name");
      return;
    }

    try {
      if ( op==1) {
        serializeDir ( name);
      } else if ( op==2) {
        serializeFile ( name,className);
      } else if ( op==3) {
        xmlize ( name);
      }
    } catch ( Exception e) {
      e.printStackTrace();
    }
  }

  public static void xmlize ( String file)
    throws Exception
  {
    Object o=Serialization.readObject( file);

    JavaXML java2xml=new JavaXML();
		String xml=(String) java2xml.convert ( o,null);
    System.out.println(xml);
  }

  public static void serializeFile ( String name,String className) {
    String fileName;
    // A trailing .xml is replaced with .ser, otherwise .ser is appended: conf/a.xml and conf/a
    // both give conf/a.ser.
    if ( name.endsWith(".xml"))
      fileName=name.substring(0,name.length()-4)+".ser";
    else
      fileName=name+".ser";

    XMLJava xml2java=new XMLJava();
    // These package settings are applied to the converter before convert is called below.
    xml2java.setFormat("package.1=zenvizo.connector");
    xml2java.setFormat("package.2=zenvizo.connector.data");
    try {
      byte[] buff=FileContent.getContent(name);
      Object object=null;
      // With a class name, an instance built through its no-argument constructor is passed to
      // convert as the target; with none, convert gets null.
      if (className != null && className.length() != 0) {
        Class cl=Class.forName(className);
        Object obj=cl.getDeclaredConstructor().newInstance();
        object=xml2java.convert(buff,obj);
      } else
        object=xml2java.convert(buff,null);
      Serialization.writeObject( object,fileName);
    } catch ( Exception e) {
      e.printStackTrace();
    }
  }

  public static void serializeDir( String base) {
    XMLJava xml2java=new XMLJava();
    Properties prop = new Properties();

    // A trailing slash is ensured so base can be joined directly with the file names below.
    if ( !base.endsWith("/")) base += "/";
    String file=null;
    String fileName=null;
    try {
      byte[] buff= FileContent.getContent( base + "content.xml");
      DataList dl= (DataList) xml2java.convert(buff,new DataList());
      // Index i links four parallel arrays: the phase list from DataList, its subdirectory name
      // and the next property number, which starts at 1 for each phase.
      ArrayList[] l=new ArrayList[4];
      String[] dir=new String[4];
      int[] idx=new int[4];
      idx[3]=1;
      idx[2]=1;
      idx[1]=1;
      idx[0]=1;
      ArrayList al;
      dir[0]="create";
      dir[1]="execute";
      dir[2]="cleanup";
      dir[3]="destroy";
      l[0]=dl.getCreateList();
      l[1]=dl.getExecuteList();
      l[2]=dl.getCleanupList();
      l[3]=dl.getDestroyList();
      for ( int i=0;i < 4;i++) {
        // A phase with no list is skipped and adds no properties.
        if ( l[i]== null) continue;
        al= new ArrayList();
        for (int j = 0;j < l[i].size();j++) {
          file = base + dir[i] + "/" + l[i].get( j);
          buff= FileContent.getContent( file);
          ScreenQualifier sq = (ScreenQualifier) xml2java.convert( buff,new ScreenQualifier());
          String n = (String) l[i].get( j);
          // The last four characters of the listed name are replaced, so an entry a.xml becomes
          // a.ser in the same subdirectory.
          n = n.substring(0, n.length() - 4) + ".ser";
          fileName = base + dir[i] + "/" + n;
          System.out.println("writing " + fileName);
          Serialization.writeObject( sq, fileName);
          // Each written file is recorded as phase.N, e.g. the second create entry b.xml gives
          // create.2=b.ser.
          prop.put(dir[i] + "." + idx[i], n);
          idx[i]++;
        }
      }
        fileName = base + "dataManager.properties";
        System.out.println("writing " + fileName);
        // dataManager.properties is written only after every screen file was written, since any
        // exception jumps past this line; the header comment is the base path.
        prop.store( new FileOutputStream( fileName), base);


    } catch ( IOException ioe) {
      // file holds the last screen path built, or null if content.xml itself failed.
      System.err.println( file + ": " + ioe.getMessage());
    }  catch ( Exception e) {
      System.err.println( file + ": " + e.getMessage());
    }
  }
}
