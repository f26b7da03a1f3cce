/*
 * Turns an XML document into a Java object graph. parse builds a DOM with one reused
 * DocumentBuilder, and doConversion picks or accepts the root object. generateObject then walks
 * each element, matches child tags to JavaBean setters found through Introspector, and recurses
 * for nested objects. Leaf text goes through setValue and javaLangVal, repeated tags go through
 * getValList into lists, sets, arrays or maps, and anything without a usable class becomes an
 * NDList. The converter keeps per-call state in fields (parser, document, manageAttributes,
 * mimeOut, errors), which is why both public convert methods are synchronized.
 */
package zenvizo.convert;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SimpleTimeZone;

import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import zenvizo.data.NDEntry;
import zenvizo.data.NDList;
import zenvizo.record.DelegateRec;
import zenvizo.record.DomRecordImpl;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileContent;
import zenvizo.util.JavaElementTypeMeta;
import zenvizo.util.MimeType;
import zenvizo.util.StringUtility;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an incoming XML document into a bean. <p> The following test are made to select a
 * constructor 1)if a class is given in the output mime or a JavaClass comment is specified the
 * matching java bean is generated; 2)if the element name is a class name, that class is created;
 * 3)in other cases if a addendum package list is specified each packages is searched for a
 * matching java bean name; 4)if a java.lang.* element is spcified, the appropriate object is
 * created; 5)if all tests fail a <code>NDList</code> is created.
 *
 */
@ClassVersion(date = {"14/01/2011", "19/09/2016", "20/10/2016", "16/02/2018", "06/07/2018",
        "20/07/2018", "22/09/2022"}, reason = {"process java.io.File fields",
        "The content-type base64 attribute was lost as manageAttributes was false, it's forced just "
                + "before getProperties. Fixed genration for DomRecord.",
        "getPrimArray() for bytes was wrong.",
        "Added ignore-annotations for collections to force read the JavaClass comment, "
                + "and added java.util.Set to the test for objList.",
        "In getTypedArray() if the expected class and the class of the object in the list are not the same, "
                + "nothing is done avoiding an ArrayStorageException.",
        "Last fix was bad as I checked for class equality instead of inheritance",
        "DCP for isDebug() and isIgnoreErrors() + suppress 'XMLJava failed for field' "
                + "trace if isIgnoreError()"})
public class XMLJava extends AbstractConverter implements Converter {
  // Accepted input and output Java types and mime types, registered with the base converter by the
  // constructor.
  static final String[] inType  = { "java.lang.String" };
  static final String[] outType = { "java.lang.Object", "zenvizo.data.NDList" };
  static final String[] inMime  = { "application/xml", "text/xml" };
  static final String[] outMime = { "application/x-zenvizo-data" };

  /**
   * recognized final values
   */
  static HashMap           finalVals = new HashMap();
  // The String and wrapper class names that javaLangVal and getTypedArray can build directly from
  // text. The static block below loads them into finalVals, which serves only as a membership set,
  // so every value there is an empty string.
  static final String[]    fvn       = new String[] { "java.lang.String", "java.lang.Double",
      "java.lang.Float", "java.lang.Integer", "java.lang.Long", "java.lang.Boolean",
      "java.lang.Byte", "java.lang.Character", "java.lang.Short", "java.lang.Class" };

  // Prefix a comment child must start with, trailing space included, for getJavaClass to read the
  // rest as a class name or array descriptor; for example a comment reading JavaClass
  // java.util.ArrayList selects ArrayList.
  static final String javaClassMark = "JavaClass ";

  static {
    for (int i = 0; i < fvn.length; i++) {
      finalVals.put(fvn[i], "");
    }
  }

  /**
   * conversion control map
   */
  HashMap        maps, allMaps;
  // Package names filled from package.* format keys. doConversion searches them in HashSet order
  // for a class named after the capitalized root tag; the key suffix only keeps entries distinct.
  HashSet        packages;
  // Throwables caught by generateObject. The list is created on the first failure and nothing
  // shown clears it, so it accumulates across conversions on the same instance.
  ArrayList      errors;
  // control fields
  public boolean _debug_        = false;
  String         mimeOut;
  String         provider       = "ibm";

  /**
   * Creates an empty XMLJava converter.
   */
  public XMLJava() {
    // Registers the accepted types and mimes so the base converter can match this converter to a
    // request.
    setAccepted("in",  "type", inType);
    setAccepted("out", "type", outType);
    setAccepted("in",  "mime", inMime);
    setAccepted("out", "mime", outMime);
  }

  void setProvider(String p) {
    provider = p;
  }

  public void setDebug(boolean t) {
    _debug_ = t;
  }

  // A non-empty convert.xmljava.debug property overrides the _debug_ field each time it is read.
  // Only the exact text true enables output, so any other non-empty value turns debug off even
  // when _debug_ is set.
  private boolean isDebug() {
    if (!StringUtility.isEmpty(DynamicConfigProperties.getProperty("convert.xmljava.debug"))) {

      return "true".equals(DynamicConfigProperties.getProperty("convert.xmljava.debug"));
    }
    return _debug_;

  }

  // When true, getValList skips the JavaElementTypeMeta annotation on a collection setter and
  // falls back to per-item JavaClass comments.
  boolean ignoreAnnotations = false;

  boolean ignoreErrors;

  // Same precedence as isDebug: a non-empty convert.xmljava.ignore-error property wins over the
  // ignore-errors format option. Ignoring errors only suppresses diagnostics and stack traces; the
  // conversion proceeds identically either way.
  private boolean isIgnoreErrors() {
    if (!StringUtility.isEmpty(DynamicConfigProperties.getProperty("convert.xmljava.ignore-error"))) {

      return "true".equals(DynamicConfigProperties.getProperty("convert.xmljava.ignore-error"));
    }
    return ignoreErrors;
  }

  /**
   * Sets the conversion options (map., map-all., package., ignore-comments,
   * ignore-annotations, ignore-errors).
   *
   * @param f
   *          the format properties.
   */
  @Override
  public void setFormat(String f) {
    // Each call merges into the existing options rather than replacing them, which is how main
    // adds packages one call at a time. A key map.X=Y renames tag X to property Y. A key
    // map-all.X=Y also renames, and additionally gathers every tag mapped to Y into one list
    // through getMappedValList.
    Properties p = NDList.ParseProperties(f);
    // add to map
    Enumeration e = p.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      if (key.startsWith("map.")) {
        if (maps == null) {
          maps = new HashMap();
        }
        maps.put(key.substring("map.".length()), p.get(key));
      }
      if (key.startsWith("map-all.")) {
        if (allMaps == null) {
          allMaps = new HashMap();
        }
        allMaps.put(key.substring("map-all.".length()), p.get(key));
        continue;
      }
      if (key.startsWith("package.")) {
        if (packages == null) {
          packages = new HashSet();
        }
        packages.add(p.get(key));
        continue;
      }
      // Only the exact strings true and false change a flag; any other value leaves it as it was.
      // ignoreComments is read only when the parser is first built, so ignore-comments has effect
      // only if set before the first conversion on this instance.
      if (key.equals("ignore-comments")) {
        if (p.getProperty(key).equals("true")) {
          ignoreComments = true;
        } else if (p.getProperty(key).equals("false")) {
          ignoreComments = false;
        }
        continue;
      }
      if (key.equals("ignore-annotations")) {
        if (p.getProperty(key).equals("true")) {
          ignoreAnnotations = true;
        } else if (p.getProperty(key).equals("false")) {
          ignoreAnnotations = false;
        }
        continue;
      }
      if (key.equals("ignore-errors")) {
        if (p.getProperty(key).equals("true")) {
          ignoreErrors = true;
        } else if (p.getProperty(key).equals("false")) {
          ignoreErrors = false;
        }
        continue;
      }
    }
  }

  /**
   * Converts a xml document to a Java bean.
   *
   * @param oxml
   *          the xml document (String, file or byte-array).
   * @return a Java bean or a NDList
   */
  @Override
  public synchronized Object convert(Object oxml, Object oo) {
    // parse returns null only for a missing File. Otherwise the DOM is handed on with no output
    // mime, so the target class comes from oo or from the document itself.
    Document doc = parse(oxml);
    return doConversion(doc, "application/xml", oo, null);
  }

  /**
   * Converts a xml document with explicit output mime type.
   *
   * @param oxml
   *          the xml document (String, file or byte-array).
   * @param mo
   *          output mime (package.class).
   * @return a Java bean
   */
  @Override
  public synchronized Object convert(Object oxml, String mi, Object oo, String mo) {
    // When oo is null, a class parameter in mo is the first choice for the root object's class.
    Document doc = parse(oxml);
    return doConversion(doc, mi, oo, mo);
  }

  /**
   * Parse incoming document.
   *
   * @param oxml
   *          the xml document (String, file or byte-array).
   */
  public Document parse(Object oxml) {
    // Attribute collection is switched off at the start of every parse. doConversion turns it back
    // on only when the root object is an NDList, so Properties are gathered only for such
    // conversions, apart from the temporary switch used for byte-array properties.
    manageAttributes = false;
    InputSource source = null;
    // Byte and File input are given to the parser as streams, so it determines the encoding from
    // the XML declaration. String and char[] input is already decoded text.
    if (oxml instanceof String) {
      source = new InputSource(new StringReader((String)oxml));
    } else if (oxml instanceof byte[]) {
      source = new InputSource(new ByteArrayInputStream((byte[])oxml));
    } else if (oxml instanceof char[]) {
      source = new InputSource(new CharArrayReader((char[])oxml));
    } else if (oxml instanceof File) {
      try {
        source = new InputSource(new FileInputStream((File)oxml));
      } catch (FileNotFoundException e) {
        // A missing file yields null instead of an exception.
        return null;
      }
    } else {
      // Any other input type is rejected, with its class name as the message.
      throw new IllegalArgumentException(oxml.getClass().getName());
    }
    return parseInternal(source);
  }

  // The DocumentBuilder is built once per converter and then reused, so the factory flags,
  // including setIgnoringComments from ignoreComments, are fixed at that first call. Coalescing
  // folds CDATA into adjacent text, so getValue normally sees a single text node per leaf element.
  Document parseInternal(InputSource source) {
    if (parser == null) {
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringElementContentWhitespace(true);
        factory.setNamespaceAware(true);
        factory.setIgnoringComments(ignoreComments);
        factory.setCoalescing(true);
        parser = factory.newDocumentBuilder();
        // fatalError does nothing here. Recoverable errors are always printed to stderr and
        // parsing continues. Warnings print with a stack trace unless errors are ignored.
        parser.setErrorHandler(new DefaultHandler() {
          @Override
          public void fatalError(SAXParseException exception) throws SAXException {
          }

          @Override
          public void error(SAXParseException e) throws SAXException {
            System.err.println("RECOVERABLE ERROR:" + e);
          }

          @Override
          public void warning(SAXParseException e) throws SAXException {
            if (!isIgnoreErrors()) {
              System.err.println("WARNING:" + e);
              e.printStackTrace();
            }
          }
        });
        parser.setEntityResolver(new LocalEntityResolver());

      } catch (ParserConfigurationException e) {
        throw new IllegalArgumentException(e.toString());
      }
    } else {
      // Drops the previous result before reusing the parser, so a failed parse does not leave the
      // last document visible through getDoctype.
      document = null;
    }
    try {
      document = parser.parse(source);
    } catch (SAXException e) {
      String msg = null;
      if (e instanceof SAXParseException) {
        SAXParseException pe = (SAXParseException)e;
        msg = new String(e.toString() + " at " + pe.getLineNumber() + "," + pe.getColumnNumber());
      } else {
        msg = e.toString();
      }
      throw new IllegalArgumentException(msg);
    } catch (IOException e) {
      throw new IllegalArgumentException(e.toString());
    }
    return document;
  }

  /**
   * Organize parsed document.
   *
   * @param doc
   *          the DOM parsed document.
   * @param oo
   *          the object to fill (can be null).
   * @return JavaBean/NDList.
   */
  Object doConversion(Document doc, String mi, Object oo, String mimeout) {
    // The root object is chosen in this order: oo if given; the class parameter of mimeout; a
    // JavaClass comment on the root; the root tag capitalized as a class name; that name in each
    // configured package; a java.lang wrapper built from the root text; finally an NDList. After
    // that, any throwable is logged unless ignored, and the partly filled object is returned.
    Object   jo = null;
    Element root = doc.getDocumentElement();
    mimeOut = mimeout;
    try {
      if (oo == null) {
        // get name of class from mime parameters
        String cl = null;
        if (mimeout != null) {
          try {
            // Any failure here, such as no class parameter, an unknown class or no no-arg
            // constructor, is swallowed and the next rule is tried.
            cl = new MimeType(mimeout).getParameter("class");
            jo = Class.forName(cl).getDeclaredConstructor().newInstance();
          } catch (Throwable t) {
          }
        }
        if (jo == null) {
          try {
            Class jc = getJavaClass(root);
            if (jc != null) {
              jo = jc.getDeclaredConstructor().newInstance();
            }
          } catch (Throwable t) {
          }
        }
        if (jo == null) {
          // element is java name
          cl = root.getTagName();
          // For example a root <my-bean> becomes MyBean, looked up with no package prefix. Only
          // ClassNotFoundException is caught here, so a class that exists but cannot be
          // instantiated goes to the outer handler and null is returned.
          cl = toJavaEncodingName(cl, true);
          try {
            jo = Class.forName(cl).getDeclaredConstructor().newInstance();
          } catch (ClassNotFoundException e) {
          }
        }
        // cl still holds the capitalized tag, so package p is tried as p.MyBean. The first package
        // that resolves wins.
        if (jo == null && packages != null) {
          Iterator        it = packages.iterator();
          StringBuffer    sb = new StringBuffer();
          while (it.hasNext()) {
            sb.setLength(0);
            sb.append((String)it.next());
            sb.append('.').append(cl);
            try {
              jo = Class.forName(sb.toString()).getDeclaredConstructor().newInstance();
              break;
            } catch (ClassNotFoundException e) {
            }
          }
        }
        if (jo == null) {
          // test for java.lang object
          cl = new String("java.lang." + cl);
          // For example <integer>42</integer> gives java.lang.Integer, and Integer 42 is returned
          // directly, without introspection. A root with no child (getFirstChild is null) or with
          // unparsable text falls through to NDList.
          if (finalVals.get(cl) != null) {
            try {
              Node te = root.getFirstChild();
              // test for no encoding of element
              short t = te.getNodeType();
              if ((t == org.w3c.dom.Node.CDATA_SECTION_NODE)
                  || (t == org.w3c.dom.Node.TEXT_NODE)) {
                String txt = te.getNodeValue();
                oo = javaLangVal(txt, cl);
                if (oo != null) {
                  return oo;
                }
              }
            } catch (Throwable e) {
            }
          }
        }
        if (jo == null) {
          jo = new NDList();
        }
      } else {
        jo = oo;
      }
      // An NDList takes the root tag as its name and, for the rest of this conversion, receives
      // element attributes as Properties.
      if (jo instanceof NDList) {
        ((NDList)jo).setName(root.getTagName());
        manageAttributes = true;
      }
      BeanInfo bi = Introspector.getBeanInfo(jo.getClass());
      // spec version of dispatcher
      getSpecVersion(root, jo);
      generateObject(root, jo, bi);
      return jo;
    } catch (Throwable t) {
      if (!isIgnoreErrors()) {
        if (jo != null) {
          System.err.println("class-name" + jo.getClass().getName());
        } else {
          System.err.println("class-name NULL");
        }
        t.printStackTrace();
      }
      return jo;
    }
  }

  // True when every child is text or CDATA, including when there are no children. A comment child
  // makes the node count as structured.
  boolean isValue(Node node) {
    NodeList nl = node.getChildNodes();
    int      len = nl.getLength();
    String   nm = node.getNodeName();
    for (int i = 0; i < len; i++) {
      Node ch = nl.item(i);
      switch (ch.getNodeType()) {
      case org.w3c.dom.Node.CDATA_SECTION_NODE:
      case org.w3c.dom.Node.TEXT_NODE:
        continue;
      default:
        return false;
      }
    }
    return true;
  }

  // Returns null as soon as a non-text child (an element or a comment) is found. Otherwise it
  // returns the text of the last text child, or an empty string for an element with no children:
  // <a/> gives "" and <a><b/></a> gives null.
  String getValue(Node node) {
    String  txt   = null;
    boolean empty = true;
    try {
      NodeList nl = node.getChildNodes();
      if (nl != null) {
        int len = nl.getLength();
        for (int i = 0; i < len; i++) {
          Node ch = nl.item(i);
          switch (ch.getNodeType()) {
          case org.w3c.dom.Node.CDATA_SECTION_NODE:
          case org.w3c.dom.Node.TEXT_NODE:
            txt   = ch.getNodeValue();
            empty = false;
            continue;
          default:
            return null;
          }
        }
      }
    } catch (NullPointerException e) {
    }
    if (empty) {
      txt = new String();
    }
    if (isDebug()) {
      System.err.println("getValue TEXT [" + txt + "]");
    }
    return txt;
  }

  // Fills jo from node's children. bi may be null, as for NDList targets; then no setters are
  // found and values go into jo as a list, set or map entry. The done map records property names
  // already filled from a whole group of same-named siblings, so later siblings with that name are
  // skipped. Any throwable escaping a child aborts the remaining children and is stored in errors.
  void generateObject(Node node, Object jo, BeanInfo bi) {
    String currentProperty = null;
    try {
      if (isDebug()) {
        System.err.println("BEGIN GENERATE for:" + node.getNodeName() + " on "
                           + jo.getClass().getName() + ":" + jo);
      }
      HashMap            done = new HashMap();
      Properties p;
      p = getAttributes(node);
      if (p != null) {
        setAttributes(jo, bi, p);
      }
      NodeList nl = node.getChildNodes();
      String   nm = node.getNodeName();
      org.w3c.dom.Node ch = null;
      int      numNodes = nl.getLength();

      for (int iter = 0; iter < numNodes; iter++) {
        ch = nl.item(iter);
        if (ch.getParentNode() != node) {
          continue;
        }
        String mappedName = null;

        switch (ch.getNodeType()) {
        case org.w3c.dom.Node.ELEMENT_NODE: {
          Element el = (Element)ch;
          String  ename = el.getTagName();
          mappedName  = ename;
          currentProperty  = mappedName;
          boolean allMapped = false;
          // A map. entry renames the tag outright. A map-all. entry renames it and sets allMapped,
          // so the values of every tag mapped to the same property are gathered together. The
          // original tag stays in mappedName, which setObject and getList use.
          if (maps != null && maps.get(ename) != null) {
            ename = (String)maps.get(ename);
          } else if (allMaps != null) {
            String wrk = (String)allMaps.get(ename);
            if (wrk != null) {
              ename     = wrk;
              allMapped = true;
            }
          }
          // Skips a sibling whose property was already filled by a group read of same-named
          // elements.
          if (done.get(ename) != null) {
            continue;
          }
          if (isDebug()) {
            System.err.println("TAG\t" + el.getTagName() + " ename " + ename + ":"
                               + node.getNodeName() + " parent:" + ch.getParentNode());
          }
          Class javaClass = null;
          BeanInfo nbi        = null;
          boolean arrayArg = false;
          boolean primArg  = false;
          boolean vectArg  = false;
          boolean mapArg   = false;
          boolean setArg   = false;
          boolean base64   = false;
          Class argClass   = null;
          // find a method corresponding to this tag
          Method wmet      = null;
          // With a map-all rename, the mapped property's setter is tried first. If it is missing,
          // the original tag's setter is used and the tag is then handled as unmapped.
          if (allMapped) {
            wmet = getWriteMethod(ename, bi);
          }
          if (!allMapped || wmet == null) {
            wmet = getWriteMethod(mappedName, bi);
            if (wmet != null) {
              allMapped = false;
            }
          }
          if (wmet != null) {
            Class[] par = wmet.getParameterTypes();
            argClass = par[0];
            // A JavaClass comment may narrow the parameter type to a subclass, for example a List
            // parameter with JavaClass java.util.LinkedList. A class not assignable to the
            // parameter is ignored.
            Class specJavaClass = getJavaClass(el);
            if (specJavaClass != null) {
              if (argClass.isAssignableFrom(specJavaClass)) {
                argClass = specJavaClass;
              }
            }
            // test arrays
            char type     = ' ';
            if (argClass.isArray()) {
              arrayArg = true;
              String argClassName = argClass.getName();
              Class  component    = argClass.getComponentType();
              type = argClassName.charAt(1);
              if (type == 'L') {
                // get base class
                argClass     = component;
                argClassName = argClass.getName();
              } else if (type == 'B') {
                // A byte[] property whose element carries a content-type attribute is treated as
                // one base64 value, decoded further down. Without that attribute, the text's bytes
                // are used through getPrimArray. Attributes are read with manageAttributes forced
                // on, then it is switched off again.
                manageAttributes = true;
                p = getAttributes(el);
                manageAttributes = false;
                if (p != null && p.getProperty("content-type") != null) {
                  arrayArg = false;
                  p.remove("content-type");
                  base64 = true;
                } else {
                  primArg = true;
                }
              } else {
                primArg = true;
              }
            } else {
              primArg = argClass.isPrimitive();
              if (!primArg) {
                // IndexedRecord extends List and MappedRecord extends Map, so both are excluded
                // here. They are built by the Record branch below instead of as plain collections.
                vectArg = List.class.isAssignableFrom(argClass)
                          && !argClass.getName().equals("java.lang.Object") 
                          && !IndexedRecord.class.isAssignableFrom(argClass);
                mapArg = Map.class.isAssignableFrom(argClass)
                          && !argClass.getName().equals("java.lang.Object")
                          && !MappedRecord.class.isAssignableFrom(argClass);
                setArg = Set.class.isAssignableFrom(argClass) && !argClass.getName()
                                                                   .equals("java.lang.Object");
                nbi     = Introspector.getBeanInfo(argClass);
              }
            }
            javaClass = argClass;
            if (isDebug()) {
              System.err.println("Class for " + ename + ":" + argClass + " primArg:" + primArg+" array:" + arrayArg +" list:" + vectArg+" map:" + mapArg+" set:"
                                 + setArg
                                 + " specJavaClass:" + specJavaClass);
            }
            // Lists, sets and arrays consume all their matching elements at once. An array
            // property repeats its own tag under the parent, so the parent is searched for
            // mappedName. A list or set property wraps its items, which are searched as mappedName
            // plus -e inside the element, as in
            // <items><items-e>a</items-e><items-e>b</items-e></items>.
            if (arrayArg ||  vectArg || setArg) {
              done.put(ename, "");
              // When the getter already returns a collection, that same collection is filled and
              // then passed back to the setter.
              Collection vals = getList(jo, mappedName, bi);
              Node          rightNode = node;
              String        rightName = mappedName;
              if (vectArg || setArg) {
                rightNode = ch;
                rightName = mappedName + "-e";
              }
              if (allMapped) {
                getMappedValList((List)vals, rightNode, ename, javaClass);
              } else {
                getValList(vals, rightNode, rightName, javaClass, wmet);
              }
              if (vectArg || setArg) {
                setObject(jo, mappedName, wmet, vals, p);
              } else {
                // Primitive arrays are parsed from the collected strings by type code; object
                // arrays are typed from the component class.
                Object oa = null;
                if (primArg) {
                  oa = getPrimArray((List)vals, type);
                } else {
                  oa = getTypedArray((List)vals, javaClass);
                }
                setObject(jo, mappedName, wmet, oa, p);
              }
              continue;
            }
            // Each child of the map element becomes one entry, keyed by its tag name.
            if (mapArg) {
              done.put(ename, "");
              HashMap vals = new HashMap();
              getValMap(vals, ch, javaClass);
              setObject(jo, mappedName, wmet, vals, p);
              continue;
            }
          } else {
            // With no setter, a JavaClass comment decides the type. When there is none,
            // getJavaClass returns null, the isArray call throws, and the catch falls back to
            // NDList. So unknown structured elements become NDLists.
            try {
              javaClass = getJavaClass(el);
              if (isDebug() && javaClass != null) {
                System.err.println("JAVA-CLASS=" + javaClass.getName() + " array "
                                   + javaClass.isArray());
              }
              if (javaClass.isArray()) {
                String jca = javaClass.getName();
                primArg = true;
                // For example [Ljava.lang.String; is cut to java.lang.String. For a primitive
                // array such as [I, jca keeps its full name, and charAt(1) later gives the type
                // code.
                if (jca.charAt(1) == 'L') {
                  primArg = false;
                  int    index = jca.indexOf((int)';');
                  if (index > 0) {
                    jca = jca.substring(2, index);
                  } else {
                    jca = jca.substring(2);
                  }
                  javaClass = Class.forName(jca);
                }
                ArrayList vals = new ArrayList();
                // With no tag, every element child is an item. getValList returns the name of the
                // first item element it met, and that name is what gets marked done.
                done.put(getValList(vals, el, null, javaClass), "");
                Object oa = null;
                if (primArg) {
                  oa = getPrimArray(vals, jca.charAt(1));
                } else {
                  oa = getTypedArray(vals, javaClass);
                }
                // The array is stored only when jo is an NDList, Map or List; a bean with no
                // matching setter receives nothing.
                if (jo instanceof NDList) {
                  p = getAttributes(el);
                  ((NDList)jo).add(new NDEntry(mappedName, oa, p));
                } else if (jo instanceof Map) {
                  ((Map)jo).put(mappedName, oa);
                } else if (jo instanceof List) {
                  ((List)jo).add(oa);
                }
                continue;
              }
              if (!javaClass.isPrimitive()) {
                nbi = Introspector.getBeanInfo(javaClass);
              }
            } catch (Throwable tc) {
              try {
                javaClass = Class.forName("zenvizo.data.NDList");
              } catch (ClassNotFoundException e) {
              }
            }
          } // there's not a setter
          // do realization of properties
          String value = getValue(el);
          p = getAttributes(el);
          if (value != null) {
            // A content-type attribute marks the text as base64 for any property, not only byte
            // arrays. It is removed so that it is not passed on with the remaining attributes.
            // Attributes exist here only while manageAttributes is on.
            if (p != null && p.getProperty("content-type") != null) {
              base64 = true;
              p.remove("content-type");
            }
            if (isDebug()) {
              System.err.println("generateObject:val:[" + value + "]");
            }
            if (base64) {
              // An empty base64 element sets a null byte array rather than an empty one.
              if (value.length() == 0) {
                setObject(jo, mappedName, wmet, (byte[])null, p);
              } else {
                Base64Decoder b64 = new Base64Decoder(value);
                try {
                  setObject(jo, mappedName, wmet, b64.processString().getBytes(), p);
                } catch (Base64FormatException be) {
                  System.err.println(be);
                }
              }
            } else {
              setValue(jo, mappedName, wmet, value, argClass, p);
            }
            continue;
          }
          try {
            Object   njo = null;
            // Connector records are built through DelegateRec from the first element child of ch.
            // The created record is cloned and given metadata derived from itself before it is
            // set.
            if (argClass != null && Record.class.isAssignableFrom(argClass)) {
              NodeList cnl = ch.getChildNodes();
              org.w3c.dom.Node   chch = null;
              for (int loop = 0; loop < cnl.getLength(); loop++) {
                chch = cnl.item(loop);
                if (chch.getParentNode() == ch) {
                  if (chch.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    break;
                  }
                }
              }
              if (IndexedRecord.class.isAssignableFrom(argClass)) {
                DomRecordImpl rec = (DomRecordImpl)DelegateRec.createIndexedRecord(chch);
                rec = (DomRecordImpl)rec.clone();
                rec.setMetaData(DelegateRec.createMetaData(rec));
                njo = rec;
              } else if (MappedRecord.class.isAssignableFrom(argClass)) {
                DomRecordImpl rec = (DomRecordImpl)DelegateRec.createMappedRecord(chch);
                rec = (DomRecordImpl)rec.clone();
                rec.setMetaData(DelegateRec.createMetaData(rec));
                njo = rec;
              }
            } else {
              // Other structured elements are created with their no-arg constructor and filled
              // recursively with the BeanInfo found earlier. The filled object is handed to
              // setObject only after the recursion completes.
              njo = javaClass.getDeclaredConstructor().newInstance();
              if (isDebug()) {
                System.err.println("NEW OBJECT:" + njo.getClass());
              }
              generateObject(el, njo, nbi);
            }
            setObject(jo, mappedName, wmet, njo, p);
          } catch (Throwable iex) {
            // A failure on one child is logged and the loop moves on to the next sibling. For
            // SimpleTimeZone only the message is printed, without a stack trace.
            if (!isIgnoreErrors()) {
              if (javaClass == java.util.SimpleTimeZone.class) {
                System.err.println("javaClass=" + javaClass + " : " + iex.toString());
              } else {
                System.err.println("javaClass=" + javaClass);
                iex.printStackTrace();
              }
            }
          }
          // Leaves the switch, not the loop.
          break;
        }
        case org.w3c.dom.Node.CDATA_SECTION_NODE: // ignore
        // Text between elements is ignored: the text case falls through to the comment case's
        // break. Any other node type, such as a processing instruction, throws and ends processing
        // of this node's children.
        case org.w3c.dom.Node.TEXT_NODE: {
          String val = ch.getNodeValue();
          if (val.length() == 0) {
            continue;
          }
          if (isDebug()) {
            System.err.println("TEXT [" + val + "]");
          }
        }
        case org.w3c.dom.Node.COMMENT_NODE: // ignore
          break;
        case org.w3c.dom.Node.DOCUMENT_TYPE_NODE:
        case org.w3c.dom.Node.DOCUMENT_NODE:
        default: {
          System.err.println("Node type non-supporte:" + ch.getNodeType());
          throw new IllegalArgumentException(ch.getNodeName());
        }
        }
      }
    } catch (Throwable bigt) {
      // Printed even when errors are ignored, together with the tag being processed; only the
      // stack trace is suppressed.
      System.err.println(bigt + " : " + currentProperty );
      if (!isIgnoreErrors())
        bigt.printStackTrace();
      if (errors == null) {
        errors = new ArrayList();
      }
      errors.add(bigt);
    }
    if (isDebug()) {
      System.err.println("END GENERATE for:" + node.getNodeName());
    }
  }

  // An NDList takes the Properties wholesale. A bean gets them through every setter whose
  // parameter is exactly java.util.Properties, and invocation failures are ignored.
  void setAttributes(Object obj, BeanInfo bi, Properties p) {
    if (p == null) {
      return;
    }
    if (obj instanceof NDList) {
      ((NDList)obj).setProperties(p);
      return;
    }
    if (bi == null) {
      return;
    }
    PropertyDescriptor[] pd = bi.getPropertyDescriptors();
    for (int i = 0; i < pd.length; i++) {
      Method m = pd[i].getWriteMethod();
      if (m != null) {
        // test parameter
        Class[] pa = m.getParameterTypes();
        if (pa[0].getName().equals("java.util.Properties")) {
          Object[] pars = new Object[1];
          pars[0] = p;

          try {
            m.invoke(obj, pars);
          } catch (Throwable e) {
          }
        }
      }
    }
  }

  // Turns element text into a setter argument. Primitive parameters are parsed by type name, and
  // blank text leaves the property at its current value. Parse errors from valueOf are not caught
  // here; they propagate to generateObject, which then stops handling the remaining siblings.
  void setValue(Object obj, String name, java.lang.reflect.Method write, String val, Class arg, Properties p) {
    if (isDebug()) {
      System.err.println("SET VAL " + obj.getClass().getName() + ":" + val + ":arg:" + arg+ " method:" + write);
    }
    if (arg != null && arg.isPrimitive()) {
      String   type = arg.getName();
      Object[] pa   = new Object[1];
      if (val.trim().length() == 0) {
        return;
      }
      if (type.equals("boolean")) {
        // Boolean.valueOf is true only for true in any letter case; for example 1 or yes gives
        // false.
        pa[0] = Boolean.valueOf(val);
      }
      ;
      if (type.equals("byte")) {
        pa[0] = Byte.valueOf(val);
      }
      ;
      if (type.equals("char")) {
        // Only the first character is used, so yes gives y.
        pa[0] = val.charAt(0);
      }
      ;
      if (type.equals("short")) {
        pa[0] = Short.valueOf(val);
      }
      ;
      if (type.equals("int")) {
        pa[0] = Integer.valueOf(val);
      }
      ;
      if (type.equals("long")) {
        pa[0] = Long.valueOf(val);
      }
      ;
      if (type.equals("float")) {
        pa[0] = Float.valueOf(val);
      }
      ;
      if (type.equals("double")) {
        pa[0] = Double.valueOf(val);
      }
      ;
      if (isDebug()) {
        System.err.println("SET primitive:" + type + " to:" + pa[0]);
      }
      try {
        write.invoke(obj, pa);
      } catch (Throwable t) {
        if (!isIgnoreErrors())
          t.printStackTrace();
      }
      return;
    }

    // Without a setter the value goes into the container. Empty text becomes null for an NDList or
    // List, but a Map always receives a String, "" in that case.
    if (write == null) {
      if (val.length() == 0) {
        val = null;
      }
      if (obj instanceof NDList) {
        if (name.equals("N-u-l-l")) {
        }
        ((NDList)obj).add(new NDEntry(name, val, p));
      } else if (obj instanceof List) {
        ((List)obj).add(val);
      } else if (obj instanceof Map) {
        if (val == null) {
          val = new String("");
        }
        ((Map)obj).put(name, val);
      }
    } else {

      // For an object parameter, javaLangVal converts the text. If it comes back as the very same
      // empty string, a no-arg instance of the parameter type is passed instead; for example
      // <address/> with setAddress(Address) passes new Address(). For an Integer parameter, text
      // that does not parse makes javaLangVal return null, and the setter receives null.
      Object[] pa = new Object[1];
      if (arg != null) {
        pa[0] = javaLangVal(val, arg.getName());
        if ((pa[0] == val) && (val != null) && (val.length() == 0)) {
          if (!arg.equals(Object.class)) {
            try {
              pa[0] = arg.getDeclaredConstructor().newInstance();
            } catch (Exception x) {
              if (!isIgnoreErrors()) {
                x.printStackTrace();
              }
              pa[0] = null;
            }
          }
        }
      } else {
        pa[0] = val;
      }

      try {
        write.invoke(obj, pa);
      } catch (Throwable e) {
        Throwable t = e;
        // A failure on a property named description-bundle is printed only in debug mode; other
        // failures print unless errors are ignored. The underlying cause's stack trace needs both
        // debug on and errors not ignored.
        if (isDebug() || !"description-bundle".equals(name))
        if (!isIgnoreErrors()) {
          System.err.println("XMLJava failed for field '" + name + "' - param is " +  (pa[0] == null ? "null" : pa[0].getClass().getName()) +" : [ " + pa[0] + " ] - object is " + (obj == null ? "null" : obj.getClass().getName()) + " : " + t.toString());
        }
        if (t instanceof InvocationTargetException) {
          t = ((InvocationTargetException)t).getTargetException();
        }
        if (isDebug() && !isIgnoreErrors()) {
          t.printStackTrace();
        }
      }
    }
  }

  // Works like setValue for values that are already built. Without a setter, an empty String
  // becomes null except in a Map, which gets "". A Set container is handled here, whereas setValue
  // has no Set branch.
  void setObject(Object obj, String name, java.lang.reflect.Method write, Object val, Properties p) {
    if (isDebug()) {
      System.err.println("SET-OBJECT on " + obj.getClass().getName() + ":" + obj + " name " + name + " wmet " + write + " val " + val);
    }
    if (write == null) {
      if (val instanceof String && ((String)val).length() == 0) {
        val = null;
      }
      if (obj instanceof NDList) {
        ((NDList)obj).add(new NDEntry(name, val, p));
      } else if (obj instanceof List) {
        ((List)obj).add(val);
      } else if (obj instanceof Set) {
        ((Set)obj).add(val);
      } else if (obj instanceof Map) {
        if (val == null) {
          val = new String("");
        }
        ((Map)obj).put(name, val);
      }
    } else {
      Object[] pa = new Object[1];
      pa[0] = val;
      try {
        write.invoke(obj, pa);
      } catch (IllegalArgumentException t) {
        // A single value offered to an array setter is wrapped in a one-element array of the
        // value's runtime class and retried. For example a String given to setNames(String[])
        // becomes a String array holding that value. The retry depends on the reflection message
        // being argument type mismatch.
        if ("argument type mismatch".equalsIgnoreCase(t.getMessage())) {
          Class[] pars = write.getParameterTypes();
          if (pars[0].isArray()) {
            try {
              Object array = Array.newInstance(val.getClass(), 1);
              Array.set(array, 0, val);
              pa[0] = array;
              write.invoke(obj, new Object[] { pa[0] });
            } catch (Exception ex) {
              if (!isIgnoreErrors()) {
                ex.printStackTrace();
              }
            }
          }
        } else {
          if (!isIgnoreErrors()) {
            t.printStackTrace();
          }
        }
      } catch (Throwable t) {
        if (!isIgnoreErrors()) {
          System.err.println(val.getClass().getName());
          t.printStackTrace();
        }
      }
    }
  }

  // Gathers, for a map-all property, the items of every source tag mapped to it, in allMaps
  // iteration order. For example with socialSecurity and insc both mapped to instance-identifier,
  // the socialSecurity elements under node are added, then the insc ones, or the reverse. A
  // JavaClass comment on the first element of each source tag overrides the item class for that
  // tag.
  String getMappedValList(List vals, org.w3c.dom.Node node, String tag, Class javaClass) {
    // look each element for good match
    Iterator it = allMaps.entrySet().iterator();

    while (it.hasNext()) {
      Map.Entry ent = (Map.Entry)it.next();
      if (tag.equals(ent.getValue())) {
        String      mtag = (String)ent.getKey();
        NodeList nit  = ((Element)node).getElementsByTagName(mtag);
        if (isDebug()) {
          System.err.println("GET_MAPPED_VAL_LIST  node " + node.getNodeName() + " tag " + tag + " mtag " + mtag + " size " + nit.getLength());
        }
        if (nit.getLength() == 0) {
          continue;
        }
        org.w3c.dom.Node nd = nit.item(0);
        Class            specJavaClass = getJavaClass(nd);
        if (specJavaClass != null) {
          javaClass = specJavaClass;
        }
        // get values
        getValList(vals, node, mtag, javaClass);
      }
    }
    return tag;
  }

  String getValList(Collection vals, org.w3c.dom.Node node, String tag, Class javaClass) {
    return getValList(vals, node, tag, javaClass, null);
  }

  // Adds one item per matching direct child element of node: leaf text as a String, the literal
  // N-u-l-l as null, and structured elements as objects. A null tag means every element child
  // counts; tag is then taken from the first one and returned. If nothing matches, node's own name
  // is searched under node and then under its parent, where items are matched by name instead of
  // by parent.
  String getValList(Collection vals, org.w3c.dom.Node node, String tag, Class javaClass, java.lang.reflect.Method met) {
    if (isDebug()) {
      System.err.println(	"GET_VAL_LIST  node " + node.getNodeName() + " tag " + tag	+ " class " + javaClass	+ " collection "+ vals.getClass().getName());
    }
    NodeList nit  = null;

    if (tag != null) {
      nit  = ((Element)node).getElementsByTagName(tag);
    } else {
      nit = node.getChildNodes();
    }

    int      aSize = nit.getLength();
    boolean  parentUsed = false;
    if (aSize == 0 ) {
      if (isDebug()) {
        System.err.println("\ttry search with "+ node.getNodeName());
      }
      nit  = ((Element)node).getElementsByTagName(node.getNodeName());
      aSize = nit.getLength();
      if (aSize == 0 ) {
        if (isDebug()) {
          System.err.println("\ttry search on parent "+ node.getParentNode().getNodeName() + " with "+ node.getNodeName());
        }
        nit  = ((Element)node.getParentNode()).getElementsByTagName(node.getNodeName());
        aSize = nit.getLength();
        parentUsed = true;
      }
    }
    // For Object, List or Set item types, the class is chosen per item from its JavaClass comment,
    // with NDList as the default.
    boolean objList = javaClass.getName().equals("java.lang.Object") ||
        List.class.isAssignableFrom(javaClass) || Set.class.isAssignableFrom(javaClass);
    if (isDebug()) {
      System.err.println("GET_VAL_LIST - objList:" + objList + " node " + node.getNodeName() + " tag " + tag + " children " + aSize);
    }
    for (int i = 0; i < aSize; i++) {
      org.w3c.dom.Node nd = nit.item(i);
      if ((parentUsed) ? nd.getNodeName().equals(node.getNodeName()) : (nd.getParentNode() == node) ) {
        int t = nd.getNodeType();
        if (isDebug()) {
          System.err.println("GET_VAL_LIST " + tag+" name:"+nd.getNodeName()+" type "+t);
        }
        // jump comments and blanks
        if ((t != org.w3c.dom.Node.COMMENT_NODE) && (t !=
                                     org.w3c.dom.Node.CDATA_SECTION_NODE) && (t !=
                                     org.w3c.dom.Node.TEXT_NODE)) {
          if (tag == null) {
            tag = nd.getNodeName();
          }
          String val = getValue(nd);
          if (val != null) {
            if (val.equals("N-u-l-l")) {
              vals.add(null);
            } else {
              vals.add(val);
            }
          } else {
            try {
              Class jc = javaClass;
              boolean foundClass = false;
              // A JavaElementTypeMeta annotation on the collection setter names the item class and
              // takes precedence over per-item comments. A class name in it that cannot be loaded
              // is ignored.
              if (met != null && Collection.class.isAssignableFrom(jc) && !ignoreAnnotations) {
                JavaElementTypeMeta jt = met.getAnnotation(JavaElementTypeMeta.class);
                try {
                if (jt != null) {
                  getClass();
                  jc = Class.forName(jt.value());
                  foundClass = true;
                }
                } catch (Throwable e) {
                }
              }
              if (isDebug()) {
                System.err.println("GET_VAL_LIST - javaClass:"+jc+" foundClass "+foundClass);
              }

              if (objList && !foundClass) {
                jc = getJavaClass(nd);
                if (isDebug()) {
                  System.err.println("GET_VAL_LIST - getJavaClass:"+jc);
                }

                if (jc == null) {
                  Object o = new NDList();
                  generateObject(nd, o, null);
                  vals.add(o);
                  continue;
                }
                boolean vectArg = List.class.isAssignableFrom(jc);
                boolean setArg = Set.class.isAssignableFrom(jc);
                // An item that is itself an array, List or Set is built from its own children. A
                // List class is instantiated, a plain Set interface becomes a HashSet, and arrays
                // go through getPrimArray or getTypedArray.
                if (jc.isArray() || vectArg || setArg) {
                  boolean primArg = true;
                  // object array: load the component class
                  String  jcn = jc.getName();
                  if (jcn.charAt(1) == 'L') {
                    primArg = false;
                    int    index = jcn.indexOf((int)';');
                    if (index > 0) {
                      jcn = jcn.substring(2, index);
                    } else {
                      jcn = jcn.substring(2);
                    }
                    jc = Class.forName(jcn);
                  }
                  ArrayList subvals = new ArrayList();
                  getValList(subvals, nd, null, jc);
                  if (vectArg) {
                    List lst = (List)jc.getDeclaredConstructor().newInstance();
                    lst.addAll(subvals);
                    vals.add(lst);
                    continue;
                  }
                  if (setArg) {
                    Set lst = null;
                    if (jc.equals(Set.class)) {
                      lst = new HashSet<>();
                    } else {
                      lst = (Set)jc.getDeclaredConstructor().newInstance();
                    }
                    lst.addAll(subvals);
                    vals.add(lst);
                    continue;
                  }
                  Object oa = null;
                  if (primArg) {
                    oa = getPrimArray(subvals, jcn.charAt(1));
                  } else {
                    oa = getTypedArray(subvals, jc);
                  }
                  vals.add(oa);
                  continue;
                }
              }
              Object   njo = jc.getDeclaredConstructor().newInstance();
              BeanInfo nbi = Introspector.getBeanInfo(jc);
              generateObject(nd, njo, nbi);
              vals.add(njo);
            } catch (Exception iex) {
              if (!isIgnoreErrors()) {
                iex.printStackTrace();
              }
              // A failing item is recorded as null, so later items keep their positions.
              vals.add(null);
            }
          }
        }
      }
    }
    return tag;
  }

  // Builds a map from node's children, keyed by tag name; a later child with the same tag replaces
  // an earlier one. Leaf text is stored as a String. When javaClass is Object, each structured
  // child's class comes from its JavaClass comment, or NDList if there is none. Otherwise the
  // child is built as an instance of javaClass itself, which, when called from generateObject, is
  // the map property's type. Failures store null under the tag.
  void getValMap(Map vals, org.w3c.dom.Node node, Class javaClass) {
    NodeList nit   = node.getChildNodes();
    int      aSize = nit.getLength();
    boolean  objList = javaClass.getName().equals("java.lang.Object");
    for (int i = 0; i < aSize; i++) {
      org.w3c.dom.Node nd = nit.item(i);
      if (nd.getParentNode() == node) {
        // jump comments and blanks
        int t = nd.getNodeType();
        if (
            (t != org.w3c.dom.Node.COMMENT_NODE) &&
            (t != org.w3c.dom.Node.CDATA_SECTION_NODE) &&
            (t != org.w3c.dom.Node.TEXT_NODE)) {
          String tag = nd.getNodeName();
          String val = getValue(nd);
          if (val != null) {
            vals.put(tag,val);
          } else {
            try {
              Class jc = javaClass;
              if (objList) {
                jc = getJavaClass(nd);
                if (jc == null) {
                  Object o = new NDList();
                  generateObject(nd, o, null);
                  vals.put(tag,o);
                  continue;
                }
                boolean vectArg  = List.class.isAssignableFrom(jc);
                if (jc.isArray() || vectArg) {
                  boolean primArg  = true;
                  // object array: load the component class
                  String  jcn      = jc.getName();
                  if (jcn.charAt(1) == 'L') {
                    primArg   = false;
                    int    index = jcn.indexOf((int)';');
                    if (index > 0) {
                      jcn = jcn.substring(2, index);
                    } else {
                      jcn = jcn.substring(2);
                    }
                    jc = Class.forName(jcn);
                  }
                  ArrayList subvals = new ArrayList();
                  getValList(subvals, nd, null, jc);
                  if (vectArg) {
                    List lst = (List)jc.getDeclaredConstructor().newInstance();
                    lst.addAll(subvals);
                    vals.put(tag,lst);
                    continue;
                  }
                  Object oa = null;
                  if (primArg) {
                    oa = getPrimArray(subvals, jcn.charAt(1));
                  } else {
                    oa = getTypedArray(subvals, jc);
                  }
                  vals.put(tag,oa);
                  continue;
                }
              }
              Object   njo = jc.getDeclaredConstructor().newInstance();
              BeanInfo nbi = Introspector.getBeanInfo(jc);
              generateObject(nd, njo, nbi);
              vals.put(tag,njo);
            } catch (Exception iex) {
              vals.put(tag,null);
            }
          }
        }
      }
    }
  }

  Object getPrimArray(List vals, char type) {
    int sz = vals.size();
    if (isDebug()) {
      System.err.println("getPrimArray():" + sz + " type:" + type + " " + vals);
    }
    switch (type) {
    case 'S': {
      short[] sa = new short[sz];
      for (int j = 0; j < sz; j++) {
        sa[j] = Short.parseShort((String)vals.get(j));
      }
      return sa;
    }
    case 'I': {
      int[] ia = new int[sz];
      for (int j = 0; j < sz; j++) {
        ia[j] = Integer.parseInt((String)vals.get(j));
      }
      return ia;
    }
    case 'J': {
      long[] la = new long[sz];
      for (int j = 0; j < sz; j++) {
        la[j] = Long.parseLong((String)vals.get(j));
      }
      return la;
    }
    case 'F': {
      float[] fa = new float[sz];
      for (int j = 0; j < sz; j++) {
        fa[j] = Float.valueOf((String)vals.get(j));
      }
      return fa;
    }
    case 'D': {
      double[] da = new double[sz];
      for (int j = 0; j < sz; j++) {
        da[j] = Double.valueOf((String)vals.get(j));
      }
      return da;
    }
    case 'C': {
      char[] ca = new char[sz];
      for (int j = 0; j < sz; j++) {
        ca[j] = ((String)vals.get(j)).charAt(0);
      }
      return ca;
    }
    case 'B': {
      String text = (String)vals.get(0);
      byte[] bytes = null;
      if (text.length() > 0) {
        bytes = text.getBytes();
      }
      return bytes;
    }
    case 'Z': {
      boolean[] ba = new boolean[sz];
      for (int j = 0; j < sz; j++) {
        // As with the wrappers, only true in any letter case is true; an entry of 1 gives false.
        ba[j] = Boolean.valueOf((String)vals.get(j));
        if (isDebug()) {
          System.err.println("\t[" + vals.get(j) + "]->" + ba[j] + " equals " + "true".equals(vals.get(j)));
        }
      }
      return ba;
    }

    default:
      return null;
    }
  }

  // Builds a jclass array from the collected items, which must hold at least one element because
  // the first one is inspected. That first item decides whether any array is built at all and
  // whether String entries are parsed. String and wrapper classes are filled entry by entry, and
  // any cast or parse failure returns null. Other classes are copied with toArray into a new
  // jclass array.
  Object getTypedArray(List val, Class jclass) {
    if (isDebug()) {
      System.err.println("getTypedArray class " + jclass.getName() + " from ["+val+"] size "+val.size());
    }
    // returning null if the expected array content is not the same as the container list
    if (!jclass.isAssignableFrom(val.get(0).getClass())) {
      if (isDebug()) {
        System.err.println("getTypedArray array element class:" + val.get(0).getClass().getName() + " and expected class:" + jclass.getName() + " are not the same, returning null");
      }
      return null;
    }
    String className  = null;
    String storedClass = val.get(0).getClass().getName();
    boolean asString = false;
    if (storedClass.equals("java.lang.String")) {
      asString = true;
    }
    if (jclass != null) {
      className	= jclass.getName();
    } else {
      className = storedClass;
    }
    int size;
    size = val.size();
    if (finalVals.get(className) != null) {
      try {
        if (className.equals("java.lang.String")) {
          String[] o = new String[size];
          for (int i = 0; i < size; i++) {
            o[i] = (String)val.get(i);
          }
          return o;
        }
        if (className.equals("java.lang.Double")) {
          Double[] o = new Double[size];
          for (int i = 0; i < size; i++) {
            if (asString) {
              o[i] = Double.valueOf((String)val.get(i));
            } else {
              o[i] = (Double)val.get(i);
            }
          }
          return o;
        }
        if (className.equals("java.lang.Float")) {
          Float[] o = new Float[size];
          for (int i = 0; i < size; i++) {
            if (asString) {
              o[i] = Float.valueOf((String)val.get(i));
            } else {
              o[i] = (Float)val.get(i);
            }
          }
          return o;
        }
        if (className.equals("java.lang.Integer")) {
          Integer[] o = new Integer[size];
          for (int i = 0; i < size; i++) {
            if (asString) {
              o[i] = Integer.valueOf((String)val.get(i));
            } else {
              o[i] = (Integer)val.get(i);
            }
          }
          return o;
        }
        if (className.equals("java.lang.Long")) {
          Long[] o = new Long[size];
          for (int i = 0; i < size; i++) {
            if (asString) {
              o[i] = Long.valueOf((String)val.get(i));
            } else {
              o[i] = (Long)val.get(i);
            }
          }
          return o;
        }
        if (className.equals("java.lang.Boolean")) {
          Boolean[] o = new Boolean[size];
          for (int i = 0; i < size; i++) {
            if (asString) {
              o[i] = Boolean.valueOf((String)val.get(i));
            } else {
              o[i] = (Boolean)val.get(i);
            }
          }
          return o;
        }
        if (className.equals("java.lang.Byte")) {
          Byte[] o = new Byte[size];
          for (int i = 0; i < size; i++) {
            if (asString) {
              o[i] = Byte.valueOf((String)val.get(i));
            } else {
              o[i] = (Byte)val.get(i);
            }
          }
          return o;
        }
        if (className.equals("java.lang.Character")) {
          Character[] o = new Character[size];
          for (int i = 0; i < size; i++) {
            if (asString) {
              o[i] = (Character)((String)val.get(i)).charAt(0);
            } else {
              o[i] = (Character)val.get(i);
            }
          }
          return o;
        }
        if (className.equals("java.lang.Short")) {
          Short[] o = new Short[size];
          for (int i = 0; i < size; i++) {
            if (asString) {
              o[i] = Short.valueOf((String)val.get(i));
            } else {
              o[i] = (Short)val.get(i);
            }
          }
          return o;
        }
      } catch (Throwable t) {
        return null;
      }
    }
    Object o = java.lang.reflect.Array.newInstance(jclass, size);
    return (Object)val.toArray((Object[])o);
  }

  // Converts text to className when it is one of the finalVals classes, and returns null if
  // parsing fails: (abc, java.lang.Integer) gives null, (7, java.lang.Short) gives Short 7.
  // java.util.Date goes through ISOTime, and java.io.File wraps the path. Every other class, and a
  // Date that ISOTime cannot read, gets the text back unchanged, which setValue detects by
  // identity.
  Object javaLangVal(String val, String className) {
    if (isDebug()) {
      System.err.println("javaLangVal(" + val + "," + className+")");
    }
    if (finalVals.get(className) != null) {
      try {
        if (className.equals("java.lang.String")) {
          return val;
        }
        if (className.equals("java.lang.Double")) {
          return Double.valueOf(val);
        }
        if (className.equals("java.lang.Float")) {
          return Float.valueOf(val);
        }
        if (className.equals("java.lang.Integer")) {
          return Integer.valueOf(val);
        }
        if (className.equals("java.lang.Long")) {
          return Long.valueOf(val);
        }
        if (className.equals("java.lang.Boolean")) {
          return Boolean.valueOf(val);
        }
        if (className.equals("java.lang.Byte")) {
          return Byte.valueOf(val);
        }
        if (className.equals("java.lang.Character")) {
          return val.charAt(0);
        }
        if (className.equals("java.lang.Short")) {
          return Short.valueOf(val);
        }
        if (className.equals("java.lang.Class")) {
          // Accepts Class.toString output, such as class java.lang.String or interface
          // java.util.List, by stripping the prefix before loading.
          if (val.startsWith("class ")) {
            val = val.substring(6);
          } else if (val.startsWith("interface ")) {
            val = val.substring(10);
          }
          return Class.forName(val);
        }
        return val;
      } catch (Throwable t) {
        return null;
      }
    } else {
      if (className.equals("java.util.Date")) {
        Object ret;
        if ((ret = (new ISOTime()).convert(val)) != null) {
          return ret;
        }
      } else if (className.equals("java.io.File")) {
        return new File(val);
      }
    }
    return val;
  }
  
  // Gate for getAttributes. It is set by parse, by doConversion and briefly by generateObject for
  // byte arrays, so it is per-conversion state shared by every recursion level.
  boolean manageAttributes = false;
  // With the default true, the parser drops comments, and with them any JavaClass markers, unless
  // ignore-comments=false is set before the first parse.
  boolean ignoreComments = true;

  // Returns every attribute of node as name/value Properties, or null when attribute handling is
  // off or the node has no attributes.
  Properties getAttributes(org.w3c.dom.Node node) {
    if (!manageAttributes) {
      return null;
    }
    NamedNodeMap attrs = node.getAttributes();
    int          len = (attrs != null) ? attrs.getLength() : 0;
    if (len != 0) {
      Properties p = new Properties();
      for (int i = 0; i < len; i++) {
        Attr at = (Attr)attrs.item(i);
        p.put(at.getName(), at.getValue());
      }
      return p;
    }
    return null;
  }

  Class getJavaClass(org.w3c.dom.Node node) {
    NodeList nl   = node.getChildNodes();
    int      len  = nl.getLength();
    org.w3c.dom.Node ch;
    for (int i = 0; i < len; i++) {
      ch = nl.item(i);
      if (isDebug()) {
        System.err.println("\tget-java-class node " + ch.getNodeName()+ " mark "+javaClassMark);
      }
      try {
        if (ch  == null)
          continue;
        if ((ch instanceof Comment)) {
          // special for java array
          String cm = ((Comment)ch).getData();
          if (isDebug()) {
            System.err.println("\t\tget-java-class " + cm+" startsWith "+cm.startsWith(javaClassMark));
          }
          if (cm.startsWith(javaClassMark)) {
            cm = cm.substring(javaClassMark.length());
            // Only one array level is handled; a second [ reaches the default case and returns
            // null.
            if (cm.charAt(0) == '[') {
              switch (cm.charAt(1)) {
              case 'B':
                return new byte[0].getClass();
              case 'C':
                return new char[0].getClass();
              case 'S':
                return new short[0].getClass();
              case 'I':
                return new int[0].getClass();
              case 'J':
                return new long[0].getClass();
              case 'F':
                return new float[0].getClass();
              case 'D':
                return new double[0].getClass();
              case 'Z':
                return new boolean[0].getClass();
              case 'L': {
                int    index = cm.indexOf((int)';');
                if (index > 0) {
                  cm = cm.substring(2, index);
                } else {
                  cm = cm.substring(2);
                }
                return java.lang.reflect.Array.newInstance(Class.forName(cm),0).getClass();
              }
              default :
                return null;
              }
            }
            return Class.forName(cm);
          }
        }
      } catch (ClassNotFoundException e) {
        System.err.println("get-java-class " + e);
        return null;
      } catch (ClassCastException e) {
        System.err.println("get-java-class " + e);
      }
    }
    return null;
  }

  // Converts the tag to a property name, for example first-name to firstName, and returns that
  // property's setter. A read-only or unknown property gives null, as does a null bi, whose
  // exception is swallowed.
  java.lang.reflect.Method getWriteMethod(String name, BeanInfo bi) {
    String jname = toJavaEncodingName(name, false);
    try {
      PropertyDescriptor[] pd = bi.getPropertyDescriptors();
      for (int i = 0; i < pd.length; i++) {
        if (pd[i].getName().equals(jname)) {
          java.lang.reflect.Method mt = pd[i].getWriteMethod();
          if (isDebug()) {
            System.err.println("WriteMethod for:" + jname + ":" + mt);
          }
          return mt;
        }
      }
    } catch (Throwable e) {}
    if (isDebug()) {
      System.err.println("WriteMethod for:" + jname + ":null");
    }
    return null;
  }

  // Returns the collection a list-valued property should be filled into. For an ordinary bean this
  // is the getter's current collection if it is not null, or else a new instance of the declared
  // property type. When that type cannot be instantiated, as with an interface like List, or no
  // property matches, a new ArrayList is used. If the PojoBase class cannot be loaded, the whole
  // lookup is skipped and an ArrayList returned.
  Collection getList(Object bean, String name, BeanInfo bi) {
    Collection                list = null;
    String                    jname = toJavaEncodingName(name, false);
    if (isDebug()) {
      System.err.println("getList on " + bean + " name " + name);
    }
    try {
      getClass();
      Class pojo = Class.forName("zenvizo.im.pojo.PojoBase");
      if (!pojo.isAssignableFrom(bean.getClass())) {
        // find a getter
        PropertyDescriptor[] pd = bi.getPropertyDescriptors();
        for (int i = 0; i < pd.length; i++) {
          if (pd[i].getName().equals(jname)) {
            java.lang.reflect.Method mt = pd[i].getReadMethod();
            if (isDebug()) {
              System.err.println("GetList ReadMethod for:" + jname + ":" + mt);
            }
            Object         ol = mt.invoke(bean, (Object[])null);
            if (isDebug()) {
              System.err.print("GetList found:" + ol);
              if (ol != null) {
                System.err.println(" class " + ol.getClass().getName());
              } else {
                System.err.println();
              }
            }
            if ((ol != null) && (ol instanceof Collection)) {
              return (Collection)ol;
            }
            // A null or non-collection getter result is replaced by a fresh instance of the
            // declared type. For an interface type this throws, and the outer catch returns an
            // ArrayList.
            return (Collection)pd[i].getPropertyType().getDeclaredConstructor().newInstance();
          }
        }
        return (Collection)new ArrayList();
      }
    } catch (Throwable x) {
      return (Collection)new ArrayList();
    }
    try {
      // PojoBase bean: find a getter
      PropertyDescriptor[] pd = bi.getPropertyDescriptors();
      for (int i = 0; i < pd.length; i++) {
        if (pd[i].getName().equals(jname)) {
          java.lang.reflect.Method mt = pd[i].getReadMethod();
          if (isDebug()) {
            System.err.println("ReadMethod for:" + jname + ":" + mt);
          }
          Object ol = mt.invoke(bean, (Object[])null);
          if (ol == null || !(ol instanceof Collection)) {
            return (Collection)pd[i].getPropertyType().getDeclaredConstructor().newInstance();
          }
          list = (Collection)ol;
          if (list != null) {
            return list;
          }
          // null list, try with a bidirectional one
          String cn = bean.getClass().getName();
          int    dot = cn.lastIndexOf(".");
          cn = cn.substring(dot + 1);
          // lower case first letter
          cn = Character.toLowerCase(cn.charAt(0)) + cn.substring(1);
          getClass();
          Class clazz = Class.forName("zenvizo.im.util.BidirectionalList");
          Class[]       args = { Object.class, String.class };
          Constructor   con = clazz.getDeclaredConstructor(args);
          Object[]      pars = { bean, cn };
          list = (List)con.newInstance(pars);
        }
      }
    } catch (Throwable t) {
      if (!isIgnoreErrors()) {
        t.printStackTrace();
      }
    }
    if (list == null) {
      if (isDebug()) {
        System.err.println("List for:" + bean.getClass().getName() + " " + jname + ":null");
      }
      return (Collection)new ArrayList();
    }
    return list;
  }

  Set getSet(Object bean, String name, BeanInfo bi) {
    return (Set)new HashSet();
  }

  // Removes each hyphen and upper-cases the character after it; with className true the first
  // character is upper-cased too. For example (first-name, false) gives firstName and (order-item,
  // true) gives OrderItem. A trailing hyphen is simply dropped.
  String toJavaEncodingName(String tag, boolean className) {
    int            len = tag.length();
    StringBuffer   sb = new StringBuffer(len);
    boolean        changed = false;
    for (int i = 0; i < len; i++) {
      if ((i == 0) && (className)) {
        sb.append(Character.toUpperCase(tag.charAt(i)));
      } else if (changed) {
        changed = false;
        sb.append(Character.toUpperCase(tag.charAt(i)));
      } else if (tag.charAt(i) == '-') {
        changed = true;
        continue;
      } else {
        sb.append(tag.charAt(i));
      }
    }
    return sb.toString();
  }

  Document    xmlDocument;
  DocumentBuilder parser;

  // Result of the last parse, read by getDoctype.
  Document    document;
  // information interface about result

  /**
   * Gets the document type declaration.
   *
   * @return the public and system ids or null if not specified.
   */
  public String getDoctype() {
    // Formats the DOCTYPE ids as they appear in a declaration: both ids give PUBLIC "pub" "sys",
    // and only a system id gives "sys". Returns null when there is no DOCTYPE, no ids, or no
    // parsed document.
    try {
      DocumentType   dtd = document.getDoctype();
      String         sys = dtd.getSystemId();
      String         pub = dtd.getPublicId();
      if (sys == null && pub == null) {
        return null;
      }
      StringBuffer   sb = new StringBuffer();
      if (pub != null) {
        sb.append("PUBLIC \"");
        sb.append(pub).append('"');
        if (sys != null) {
          sb.append(' ');
        }
      }
      if (sys != null) {
        sb.append('"').append(sys).append('"');
      }
      return sb.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Gets the validation errors.
   *
   * @return the specification errors iterator from validation or parse.
   */
  public Iterator errors() {
    // Returns null when no error has ever been recorded, since the list is created lazily.
    try {
      return errors.iterator();
    } catch (Exception e) {
      return null;
    }
  }

  // Copies the root's version attribute into a specificationVersion property before the children
  // are processed. An empty attribute, a missing or read-only property, or an invocation failure
  // leaves the target unchanged.
  void getSpecVersion(Element root, Object target) {
    String sv = root.getAttribute("version");
    if (sv == null || sv.length() == 0) {
      return;
    }
    try {
      BeanInfo bi = Introspector.getBeanInfo(target.getClass());
      PropertyDescriptor[] pd = bi.getPropertyDescriptors();
      for (int i = 0; i < pd.length; i++) {
        if (pd[i].getName().equals("specificationVersion")) {
          java.lang.reflect.Method mt = pd[i].getWriteMethod();
          if (mt == null) {
            return;
          }
          Object[] pars = new Object[1];
          pars[0] = sv;
          mt.invoke(target, pars);
          return;
        }
      }
    } catch (Throwable e) {
      return;
    }
  }

  /**
   * Testing: XMLJava xmlfile [beanclass]
   *  converts the xml file (into the given bean class if any) and prints it back as xml.
   *
   */
  public static void main(String[] args) throws Exception {
    // Manual test driver. It turns debug on, sets the package search list, keeps comments so
    // JavaClass markers survive, and maps the socialSecurity and insc tags onto one
    // instance-identifier property before converting.
    XMLJava conv = new XMLJava();
    conv._debug_ = true;
    conv.setFormat("package.1=zenvizo.server.deploy");
    conv.setFormat("package.2=zenvizo.server.deploy.runtime");
    conv.setFormat("package.3=zenvizo.adt");
    conv.setFormat("package.4=zenvizo.adt.assembler");
    conv.setFormat("package.5=zenvizo.im.pojo");
    conv.setFormat("package.6=zenvizo.port.dmp");
    conv.setFormat("ignore-comments=false");
    conv.setFormat("map-all.socialSecurity=instance-identifier");
    conv.setFormat("map-all.insc=instance-identifier");
    if (args.length == 1) {
      // simple test
      Object out = conv.convert(FileContent.getContent(args[0]));
      System.err.println("Parse ok in "+out);
      System.err.println(out);

      conv._debug_ = false;
      // Prints the result converted back to XML by JavaXML, so it can be compared with the input
      // file.
      System.err.println(new JavaXML().convert(out));

    } else {
      // two files test
      // parse example
      // example dest
      Object output = Class.forName(args[1]).getDeclaredConstructor().newInstance();
      Object out    = conv.convert(FileContent.getContent(args[0]), output);

      System.err.println(out);

      System.err.println(new JavaXML().convert(out));
    }
  }
}
