package zenvizo.tools;

import zenvizo.record.DelegateRec;
import zenvizo.record.cci.DomMetaData;
import zenvizo.record.cci.DomRecord;
import zenvizo.util.ClassVersion;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Order an xml document according to his xsd 
 * The xml document can have missing elements
 * In this case, the order will add the missing elements
 */
@ClassVersion(
		date = { "15/12/2017", "19/12/2017","30/04/2018" },
		reason = {
				"In order(), for the root the namespacePrefix was set even if it existed, so for schemas with qualified elements but without a prefix, the default computed prefix was set to null",
				"Added processExtension as in walkSchema the extension type was not managed",
				"processComplex() - the element was not added and all its content was added at the higher level. It occured for elements without name (ref or type), or when the element description was included in the complex type. Commented Jordan" 
				})
public class XSDOrderTool  {

	String schemaLocationURI;
	String xsdDirectory;
	String schemaAll;
	Document sourceDoc;
	XsdSchemaContainer container;
	boolean debug;
	boolean skipEmptyElements = true;
	boolean skipEmptyAttributs = true;
	String rootTag;
	boolean generateAll;
	int maxDepth = Integer.MAX_VALUE - 1;  //use only  with -generateAll
	int maxRecursive = 1;               	//use only  with -generateAll
	String[] skipXpath;


	/**
  	 * @param val xsd directory
     */
	public void setXsdDirectory(String val){xsdDirectory = val;}

	/**
  	 * @param val a string
     */
	public void setSchemaLocationURI(String val){
		schemaLocationURI = val;
		// A location URI and a schemas declaration exclude each other; setting a non-null URI
		// drops the declaration.
		if(null != val){
			schemaAll = null;
		}
		// Each setter stores the value and, once loadSchemas() has built the container, forwards
		// it too, so changes after loading still apply.
		if(null != container){
			container.setSchemaLocationURI(schemaLocationURI);
		}
	}

	/**
  	 * @param val true to activate debug mode
     */
	public void setDebug(boolean val){
		debug = val;
		if(null != container){
			container.setDebug(val);
		}
	}

	public void setGenerateAll(boolean val){
		generateAll = val;
		if(null != container){
			container.setGenerateAll(val);
		}
	}

	public void setSkipEmptyElements(boolean val){		
		skipEmptyElements = val;
		if(null != container){
			container.setSkipEmptyElements(val);
		}
	}

	public void setSkipEmptyAttributs(boolean val){
		skipEmptyAttributs = val;
		if(null != container){
			container.setSkipEmptyAttributs(val);
		}
	}

	public void setSkipXpath(String[] val){		
		skipXpath = val;
		if(null != container){
			container.setSkipXpath(val);
		}
	}

	public String[] getSkipXpath(){
		return skipXpath;
	}

	public void addSkipXpath(String val){		
		// The array grows by one copy: with 2 entries the new array has 3 and val goes to index 2;
		// an array returned earlier by getSkipXpath is left unchanged.
		int size = 1;
		if(skipXpath != null) {
			size = skipXpath.length + 1;
		}		
		String[] newSkip = new String[size];
		if(skipXpath != null){
			System.arraycopy(skipXpath, 0, newSkip, 0, skipXpath.length);
		}
		newSkip[size-1] = val;
		skipXpath = newSkip;
		if(null != container){
			container.setSkipXpath(skipXpath);
		}
	}

	public void setMaxDepth(int val){
		maxDepth = val;
		if(null != container){
			container.setMaxDepth(val);
		}
	}

	public void setMaxRecursive(int val){
		maxRecursive = val;
		if(null != container){
			container.setMaxRecursive(val);
		}
	}

	/**
	 * @param val String schema declaration: namespace1 schemaLocation1  namespace2 schemaLocation2 ....
	 **/
	public void setSchemasDeclaration(String val){
		// A declaration is ignored while a location URI is set, so it only takes effect when the
		// URI is null.
		if(null == schemaLocationURI){
			schemaAll = val;
		} else {
			schemaAll = null;
		}
	}

	public String getXmdSchema(){
		if(null != container){
			return container.getXmdSchema();
		} else {
			return null;
		}
	}

	/**
	 * @return String schema declaration: the concatenation of [namespace schemaLocation] separted by spaces
	 **/
	public String getSchemasDeclaration(){
		return schemaAll;
	}

	/**
 	 * @return the major schema url
 	 **/
	public String getSchemaLocationURI(){
		// This reads the container, not the field, so it returns null before loadSchemas() even if
		// a URI was set.
		if (null == container){
			return null;
		} else {
			return container.schemaLocationURI;
		}
	}
	/**
	* get the namespace prefix  used for major namespace
 	*/
	String getNamespacePrefix(){
		if(null != container){			
			return container.getNamespacePrefix();
		} else {
			return null;
		}
	}

	public String getNamespacePrefix(String namespace){
		if(null != container){			
			return container.getNamespacePrefix(namespace);
		} else {
			return null;
		}
	}

	public void loadSchemas() throws Exception{
		// Every call builds a new container and copies all settings into it before loadSchema(),
		// discarding any schema loaded earlier.
		container = new XsdSchemaContainer();
		container.setRootTag(rootTag);
		container.setGenerateAll(generateAll);
		container.setDebug(debug);
		container.setSkipEmptyElements(skipEmptyElements);
		container.setSkipEmptyAttributs(skipEmptyAttributs);
		container.setSkipXpath(skipXpath);		
		container.setXsdDirectory(xsdDirectory);
		container.setMaxDepth(maxDepth);
		container.setMaxRecursive(maxRecursive);
		if(null !=  schemaAll){
			container.setSchemasDeclaration(schemaAll);
		}
		if(null !=  schemaLocationURI){
			container.setSchemaLocationURI(schemaLocationURI);
		}
		container.loadSchema();
		if(debug){
			printConfiguration();
		}
	}

	public void setRootTag(String val){
		if(null != container){
			container.setRootTag(val);
		}
		rootTag = val;
	}

	/**
	 * Return the ordered document
	 * @param doc Document:the source document - If null only the document will be generated
	 * @return Document: the ordered document
	 **/
	public Document order(Document doc) throws Exception {
		// Schemas load lazily, on first use or when the container has no schema node.
		if(container == null || container.getSchemaNode() == null){
			loadSchemas();
		}
		return container.order(doc);
	}

	public Document generate() throws Exception {		
		if(container == null || container.getSchemaNode() == null){
			loadSchemas();
		}		
		return container.generate();
	}

	/**
	 * Return the ordered record
	 * @param rec a DomRecord: the source record - If null only the record will be generated
	 * @return a DomRecord: the ordered record
	 * @throws Exception : if parsing errors occurs
	 **/
	public DomRecord order(DomRecord rec) throws Exception {

		Document doc = null;
		if(null != rec){
			// The record's raw node is taken as the root element; its parent is cast to Document,
			// so rec must wrap a document root.
			Node node = DelegateRec.getRaw(rec);
			doc = (Document)node.getParentNode();
		}
		Document nd = order(doc);
		DomRecord ordered = ((DomRecord)DelegateRec.createMappedRecord(XsdSchemaContainer.getRootNode(nd)));

		if(rec != null && rec.getMetaData() != null){
			DomMetaData md = (DomMetaData)rec.getMetaData().clone();
			// Existing metadata is copied and only gains "schema" when it has none, so a schema
			// already on the record wins.
			if(null == md.get("schema") && null != container.schemaAll){
				md.put("schema",container.schemaAll);
			}
			ordered.setMetaData(md);
		} else {
			DomMetaData md = ordered.createMetaData();
			if(null != container.schemaAll){
				md.put("schema",container.schemaAll);
			}
			ordered.setMetaData(md);
		}
		return ordered;
	}

	public void printConfiguration(){
		if(null != container){
			container.printConfiguration();
		}else {
			System.err.println("XsdOrderTool was not configured with a schema!");
		}
	}
}
