/*
 * Converts a schema (XSD, DTD or RELAX NG) into a sample XML model file named after the root tag
 * in the target directory. generate reads the USE_XSD system property to choose between two
 * generators: useXsd, built on XSDOrderTool and XmlTransAssembler, and useXbeans, which converts
 * non-XSD input to XSD, compiles it with XMLBeans, builds a sample instance and strips its
 * namespace prefixes. Both generators first call save, which has SaveXmlUrl copy the schema and
 * everything it includes or imports into the target directory. save also fills the savedPath,
 * namespace, schemaUrl and rootTag fields that the getters return after generate finishes.
 */
package zenvizo.tools;

import com.thaiopensource.relaxng.edit.SchemaCollection;
import com.thaiopensource.relaxng.input.InputFormat;
import com.thaiopensource.relaxng.input.dtd.DtdInputFormat;
import com.thaiopensource.relaxng.input.parse.compact.CompactParseInputFormat;
import com.thaiopensource.relaxng.input.parse.sax.SAXParseInputFormat;
import com.thaiopensource.relaxng.input.xml.XmlInputFormat;
import com.thaiopensource.relaxng.output.LocalOutputDirectory;
import com.thaiopensource.relaxng.output.OutputDirectory;
import com.thaiopensource.relaxng.output.OutputFormat;
import com.thaiopensource.relaxng.output.xsd.XsdOutputFormat;
import com.thaiopensource.relaxng.translate.Driver;
import com.thaiopensource.util.Localizer;
import com.thaiopensource.util.UriOrFile;
import com.thaiopensource.xml.sax.ErrorHandlerImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.namespace.QName;

import zenvizo.record.DelegateRec;
import zenvizo.record.DomMetaDataImpl;
import zenvizo.record.XmlTransAssembler;
import zenvizo.record.XmlUtility;
import zenvizo.record.cci.DomMappedRecord;
import zenvizo.record.cci.DomMetaData;
import zenvizo.util.ClassVersion;
import zenvizo.util.URLParser;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@ClassVersion(date={"26/10/2016", "05/04/2017"},
	reason={"Using SaveXmlUrl to save the main schema and the included / imported",
			"new xml generator (flag useXsd)"})
public class Schema2Xml {
	private static final Localizer localizer
	= new Localizer(Driver.class);

	 	private String inputType;
	    private String outputType;
	    // One error handler is shared by the load and output steps of toXsd, so both report
	    // conversion problems the same way.
	    private final ErrorHandlerImpl eh = new ErrorHandlerImpl();


	    // These defaults configure the LocalOutputDirectory that toXsd writes the converted XSD
	    // through.
	    private static final String DEFAULT_OUTPUT_ENCODING = "UTF-8";
	    private static final int DEFAULT_LINE_LENGTH = 72;
	    private static final int DEFAULT_INDENT = 2;
	
	boolean	debug;
	boolean useXsd;
	// savedPath, namespace and schemaUrl are copied from SaveXmlUrl by save. prefix is filled only
	// by useXsd, holding one entry per namespace at the same index.
	String []savedPath, namespace, prefix, schemaUrl;
	// Set only by useXsd, from XSDOrderTool once generation completes.
	String xmdSchema;
	String rootTag;
	
	public void setDebug(boolean how) {
		debug = how;
	}
	
	public boolean getDebug() {
		return debug;
	}
	
	public String[] getSavedPath() {
		return savedPath;
	}
	
	public String[] getNamespace() {
		return namespace;
	}

	public String[] getPrefix() {
		return prefix;
	}

	public String[] getSchemaUrl() {
		return schemaUrl;
	}

	public String getRootTag() {
		return rootTag;
	}
	
	public String getXmdSchema() {
		return xmdSchema;
	}
	
	public void setUseXsd(boolean how) {
		useXsd = how;
	}
	
	public static boolean getDefinedUseXsd() {
		// USE_XSD is read from the JVM system properties, not from the environment.
		String t = System.getProperty( "USE_XSD" );
		// Any value other than "false" (compared ignoring case) selects the XSD generator, and so
		// does an unset property. For example, -DUSE_XSD=FALSE returns false and an unset property
		// returns true.
		return (t == null || !t.equalsIgnoreCase( "false" ) );
	}

	/**
	 * <p>Converts a XML schema (WXS or DTD) into a standard XML</p>
	 * @param schema - the path to the schema XML
	 * @param target - directory where the generated xml is stored.
	 * @param root the name of the root tag
	 * @return path to the generated XML file
	 * @throws Exception
	 */	
	public String generate (String schema, String target, String root) throws Exception {
		// useXsd is overwritten from the system property on every call, so the generator is chosen
		// by USE_XSD when generate runs.
		setUseXsd(getDefinedUseXsd());
		if (debug) {
			System.err.println ("Schema2Xml.generate() from "+schema+" in "+target+" root "+root);
		}
		String model = null;;
		if (!useXsd) {
			model =  useXbeans (schema, target, root);
		} else {
			model = useXsd (schema, target, root);
		}
		if (debug) {
			System.err.println ("savedPath : ");
			if (savedPath != null) {
				for (int i = 0; i < savedPath.length; i++) {
					System.err.println ("\t"+savedPath[i]);
				}
			}
			System.err.println ("namespace : ");
			if (namespace != null) {
				for (int i = 0; i < namespace.length; i++) {
					System.err.println ("\t"+namespace[i]);
				}
			}
			System.err.println ("schemaUrl : ");
			if (schemaUrl != null) {
				for (int i = 0; i < schemaUrl.length; i++) {
					System.err.println ("\t"+schemaUrl[i]);
				}
			}
		}
		return model;
	}
	
	private String useXsd(String schema, String target, String root) throws Exception {
		// XSDOrderTool builds the model from a named root element, so this path, unlike useXbeans,
		// cannot fall back to the rootTag found by save.
		if (root == null) {
			throw new IllegalArgumentException("Root tag is mandatory!");
		}
		XSDOrderTool tool = new XSDOrderTool();
		tool.setDebug(debug);
		tool.setGenerateAll(true);
		if (target == null) {
			target = System.getProperty("user.dir");
		}
		tool.setXsdDirectory(target);
		tool.setRootTag(root);
		// A string containing "schemaLocation" or "noNamespaceSchemaLocation" after its first
		// character is taken as an XML instance, and the schema URI is read from its location
		// attribute. Any other string is used directly as a path or URL.
		if (schema.indexOf("noNamespaceSchemaLocation") > 0 || schema.indexOf("schemaLocation") > 0) {
			String sl = XmlUtility.getSchemaLocationURI(schema);
			tool.setSchemaLocationURI(save (sl, target));
			tool.loadSchemas();
		} else {
			String fn = save(schema, target);
			tool.setSchemaLocationURI(fn);
			tool.loadSchemas();
		}
		Document doc = tool.generate();
		// Output goes to target + separator + root + "Model.xml". For example, target "/tmp" and
		// root "order" give "/tmp/orderModel.xml".
		StringBuilder sb = new StringBuilder(target);
		sb.append(File.separator).append(root);
		sb.append("Model.xml");
		XmlTransAssembler ass = new XmlTransAssembler();
		Node rn = null;
		NodeList nl = doc.getChildNodes();
		// Skips leading non-element children of the document, such as comments or processing
		// instructions, and stops at the first element.
		for (int i=0; i<nl.getLength(); i++) {
			rn = nl.item(i);
			if (rn.getNodeType() == Node.ELEMENT_NODE) {
				break;
			}
		}

		// The generated element is wrapped in a mapped record with fresh metadata so that the
		// assembler can serialize it as a string.
		DomMappedRecord rec = DelegateRec.createMappedRecord(rn);
		DomMetaData md = DelegateRec.createMetaData();
		rec.setMetaData(md);
		String xml = (String) ass.assemble(rec, null, null);
		FileWriter out = new FileWriter(sb.toString());
		out.write(xml);
		out.close();
		if (namespace != null) {
			prefix = new String [namespace.length];
			// The prefix is looked up in the same tool that loaded the schemas, so the entries
			// follow the namespace order produced by save.
			for (int i = 0; i < namespace.length; i++) {
				prefix[i] = tool.getNamespacePrefix(namespace[i]);
			}
		}
		xmdSchema = tool.getXmdSchema();
		return (sb.toString());
	}
	
	private String useXbeans (String schema, String target, String root) throws Exception {
		if (target == null) {
			target = System.getProperty("user.dir");
		}
		// The schema is first copied locally. A non-XSD result is converted to a temporary XSD,
		// which is deleted at the end because remove is set here.
		schema = save (schema, target);
		boolean isUrl = false;
		boolean remove = false;
		if (!schema.toLowerCase().endsWith(".xsd")) {
			schema = toXsd(schema, target);
			remove = true;
		}
		if (target != null) {
			File tf = new File(target);
			tf.mkdirs();
		}
		
		HashSet<String> mdefNamespaces = new HashSet<String>();
		// These are the namespaces in which XMLBeans tolerates multiple definitions of the same
		// name; "##local" stands for components with no namespace.
		mdefNamespaces.add("##local");
		mdefNamespaces.add("http://www.w3.org/2001/XMLSchema-instance");
		HashMap<String,String> prefixes = new HashMap<String,String>();
		if (namespace != null) {
			for (String s : namespace) {
			}
		}
		if (debug) {
			System.err.println ("NameSpaces : "+mdefNamespaces);
		}
		XmlOptions options = new XmlOptions();
		// Lets XMLBeans fetch remote schemas that the compiled schema references.
		options.setCompileDownloadUrls();
		options.setCompileMdefNamespaces(mdefNamespaces);
		// Compilation errors are collected into this list through the error listener instead of
		// being printed.
		ArrayList errors = new ArrayList();
		options.setErrorListener(errors);	
		if (debug) {
			System.err.println ("Errors : "+errors);
		}
		XmlObject[] schemas = new XmlObject[1];
        if (debug) {
        	System.err.println ("schema "+schema+" root "+rootTag);
        }
        // Without an explicit root, this uses the first global element name that SaveXmlUrl
        // recorded from the top schema.
        if (root == null) {
        	root = rootTag;
        }
        if (isUrl) {
        	URL url = new URL(schema);
        	schemas[0] = XmlObject.Factory.parse(url, (new XmlOptions()).setLoadLineNumbers().setLoadMessageDigest());
        } else {
            schemas[0] = XmlObject.Factory.parse(new File(schema), (new XmlOptions()).setLoadLineNumbers().setLoadMessageDigest());
        }
        SchemaTypeSystem sts = XmlBeans.compileXsd(schemas, XmlBeans.getBuiltinTypeSystem(), options);
        if (sts == null) {
            throw new IllegalArgumentException(schema+" No Schemas to process.");
        }
        SchemaType[] globalElems = sts.documentTypes();
        SchemaType elem = null;
        for (int i = 0; i < globalElems.length; i++) {
        	// Matching uses only the local part of the document element name, ignoring its
        	// namespace, and the first match wins.
        	String name = globalElems[i].getDocumentElementName().getLocalPart();
            if (root.equals(name)) {
                elem = globalElems[i];
                break;
            }
        }
        if (elem == null) {
            throw new IllegalArgumentException("Could not find a global element with name \"" + root + "\"");
        }
        if (debug) {
        	QName qn = elem.getDocumentElementName();
        	System.err.println("Root : local["+qn.getLocalPart()+"] prefix [] uri ["+qn.getNamespaceURI()+ "] prefix ["+qn.getPrefix()+"] " + qn.toString());
        }
        // Namespace-first ordering and suggested prefixes are applied only when at least one
        // prefix mapping exists.
        if (prefixes.size() > 0) {
		    options.setSaveNamespacesFirst();			    
		    options.setSaveSuggestedPrefixes(prefixes);
		    if (debug) {
		    	System.err.println("Prefixes : "+prefixes);
		    }
		}
        
		String result = PayloadXmlUtil.createSampleForType(elem, options);
		DomMappedRecord rec = DelegateRec.createMappedRecord();
		rec.parse(result); 
		Node node = DelegateRec.getRaw(rec);
		// The attributes belong to the sample's root element, not to the document node.
		NamedNodeMap attrs = node.getAttributes(); // atributos del root element
		int len = attrs != null ? attrs.getLength() : 0;
		for (int i = 0; i < len; i++) {
			Attr at = (Attr) attrs.item(i); 
			if (at != null) {
				String ana = at.getName();
				// Only the first "xmlns:"-prefixed declaration is removed, since the loop breaks
				// right after the removal.
				if (ana.startsWith("xmlns:")) {
					((Element)node).removeAttribute(ana);
					break; 
				}
			}
		}
		// The root element's parent is the Document, which renameNode needs in order to call
		// Document.renameNode.
		Document doc = (Document) node.getParentNode();
		renameNode (doc, node); 
		DomMetaDataImpl md = new DomMetaDataImpl();
		md.setProperty("indent","true");
		rec.setMetaData(md);
		result = (String) rec.assemble(); 
		String xmlName = target + File.separator + root + "Model.xml";
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(xmlName)));
		out.print(result.toString());
		out.close();
		if (debug) {
			System.err.println ("File "+xmlName);
		}
		// Deletes only the XSD created by toXsd, never a saved .xsd the caller supplied.
		if (remove) {
			new File(schema).delete();
		}
		return xmlName;
	}
	
	private String save (String schema, String target) throws Exception {
		URL url = null;
		boolean isUrl = false;
		try {
			// If parsing fails before isUrl is set, the exception is swallowed and schema is
			// treated as a local path. Once isUrl is true, a failing new URL is rethrown.
			URLParser up = new URLParser (schema);
			if ("file".equals(up.getProtocol())) {
				// For file: URLs, only the file part is kept, so SaveXmlUrl receives a plain path.
				schema = up.getFile();
			} else {
				isUrl = true;
				url = new URL (schema); // also to check validity
			}
		} catch (Exception x) {
			// could be a local file, record it.
			if (isUrl) {
				throw x;
			}
		}
		// Both branches copy SaveXmlUrl's results into the fields, but schemaUrl is recorded only
		// for remote URLs.
		if (isUrl) {
			SaveXmlUrl save = new SaveXmlUrl();
			save.setDebug(getDebug());
			schema = save.save(schema, target);
			savedPath = save.getSavedPath();
			namespace = save.getNamespace();
			schemaUrl = save.getSchemaUrl();
			rootTag = save.getRootTag();
			if (!schema.toLowerCase().endsWith(".xsd")) {
				isUrl = false;
			}
		} else {
			SaveXmlUrl save = new SaveXmlUrl();
			save.setDebug(getDebug());
			schema = save.save(schema, target);
			savedPath = save.getSavedPath();
			namespace = save.getNamespace();
			rootTag = save.getRootTag();
			if (!schema.toLowerCase().endsWith(".xsd")) {
				isUrl = false;
			}
		}
		return schema;
	}
	
	private String toXsd(String schema, String target) throws Exception {

        // The extension after the last dot selects the input format. For example, "/d/a.dtd" gives
        // inputType "dtd" and schemaName "a", and the output is target/a.xsd.
        int dot = schema.lastIndexOf(".");
        String inputType = schema.substring(dot+1);
        String schemaName = schema.substring(0,dot);
        schemaName = new File (schemaName).getName();
        
        InputFormat inFormat = null;
        Object format;
        if (inputType.equalsIgnoreCase("rng"))
		    format = new SAXParseInputFormat();
		else if (inputType.equalsIgnoreCase("rnc"))
		    format = new CompactParseInputFormat();
		else if (inputType.equalsIgnoreCase("dtd"))
		    format = new DtdInputFormat();
		else if (inputType.equalsIgnoreCase("xml"))
		    format = new XmlInputFormat();
		else if (inputType.equalsIgnoreCase("xsd")) {
			// An input that is already XSD is returned unchanged and no file is written.
			return schema;
		} else
		    throw new IllegalArgumentException("Unknown extension " + inputType);
		
        OutputFormat of = new XsdOutputFormat();
        
		String [] inputParamArray = new String[0];
	    String [] outputParamArray = new String[0];
	    
		// Loads the source schema, resolving the path to a URI first, into a RELAX NG schema
		// collection that the XSD output format can translate.
		SchemaCollection sc = (((InputFormat)format))
		    .load(UriOrFile.toUri(schema), inputParamArray, "xsd", eh, null);

	    String xsdFile = target + File.separator + schemaName + ".xsd";
		OutputDirectory od = new LocalOutputDirectory(sc.getMainUri(), new File (xsdFile),
			"xsd", DEFAULT_OUTPUT_ENCODING, DEFAULT_LINE_LENGTH, DEFAULT_INDENT);
		of.output(sc, od, outputParamArray, inputType.toLowerCase(), eh);
		return xsdFile;
	}
	
	// Recursively drops prefixes by renaming each element or attribute-free node to its local part
	// with a null namespace. For example, "ns:item" becomes "item", while a name with no colon
	// (idx -1) keeps its text but loses its namespace. Text, comment and CDATA nodes end the
	// recursion.
	private void renameNode (Document doc, Node node) throws Exception { 
		int type = node.getNodeType();
		if (type == Node.COMMENT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.TEXT_NODE) {
			return;
		}
		String name = node.getNodeName();
		int idx = name.indexOf(":");
		// A name starting with ":" (idx 0) is left as it is.
		if (idx != 0) {
			doc.renameNode(node, null, name.substring(idx+1));
		}
		NodeList chl = node.getChildNodes();
		if (chl == null) return;
		int nlen = chl.getLength();
		for (int i = 0; i < nlen; i++) {
			renameNode (doc, chl.item(i));
		}
	}
	
	/**
	 * Convert from XML schema to XML with tag datatypes
	 * @param args 1: the URL leading to the schema XML, 2: the directory where the XML will be generated to,
	 * 3: the root tag, 4: "xsd" to use the XSD generator.
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Arguments are the schema, then the optional target directory, root tag and generator
		// flag. Debug output is always on when run from the command line.
		Schema2Xml xsd2Xml = new Schema2Xml();
		xsd2Xml.setDebug(true);
		String target = null;
		String root = null;
		if (args.length > 1) {
			target = args[1];
		}
		if (args.length > 2) {
			root = args[2];
		}
		if (args.length > 3) {
			if ("xsd".equals(args[3])) {
				xsd2Xml.setUseXsd(true);
			}
		}
		String xml = xsd2Xml.generate(args[0], target, root);
		System.err.println ("File "+xml);
	}
	
}
