package zenvizo.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import zenvizo.util.FileContent;
import zenvizo.util.URLParser;
import zenvizo.util.URLUtility;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class can be used for downloading schema files and stylesheets, that appear as URLs.
 */
public class SaveXmlUrl {
	String target;
	String []path, namespace, schemaUrl;
	ArrayList<String> pathList = new ArrayList<String>();
	ArrayList<String> namespaceList = new ArrayList<String>();
	ArrayList<String> urlList = new ArrayList<String>();
	String rootTag;
	boolean debug;
	boolean forceLocalSchema = true;
	int level = 0;
	String urlBase;
	String filePath;
	
	public void setDebug(boolean how) {
		debug = how;
	}
	
	/**
	 * Used to force saving of a schema, pointed by a schemaLocation and/or noNamespaceSchemaLocation.
	 * @param how true: always save, true by default.
	 */
	public void setForceLocalSchema(boolean how) {
		forceLocalSchema = how;
	}
	/**
	 * <p>Used to obtain the list of saved files, both schemas and stylesheets</p>
	 * @return the list of Strings with the file paths.
	 */
	public String[] getSavedPath() {
		return path;
	}
	/**
	 * <p>If there are included namespaces from other xml schema, here are written their names</p>
	 * @return the list of Strings with the namespaces
	 */
	public String[] getNamespace() {
		return namespace;
	}
	/**
	 * Used to obtain the URLs of saved schemas
	 * @return the list of Strings with the URLs of schemas that were saved
	 */
	public String[] getSchemaUrl() {
		return schemaUrl;
	}
	/**
	 * Used to obtain root xml tag for the top schema
	 * @return the name of the root tag
	 */
	public String getRootTag() {
		return rootTag;
	}
	
	/**
	 * <p>Saves a schema from a specified URL, including all other schemas that the specified schema refers to.</p>
	 * <p>Also, a list of namespaces included in the main schema that this schema refers to, and a list of saved paths is maintained.</p>
	 * <p>Returns the top schema's saved path</p>
	 * @param address - top level schema url to save
	 * @param where - path where to save the xml schemas and stylesheets
	 * @return the path to the saved top level schema
	 * @throws Exception
	 */
	public String save (String address, String where) throws Exception {
		System.err.println("SaveXmlUrl save u:["+address+"] where:["+where+"]");
		target = where;
		String file = null;
		URLParser up = null;
		// Tries the address as a URL first. If it does not parse, it is taken as a local path,
		// either as given or below the filePath set by an earlier call on this instance.
		try {
			up = new URLParser (address);
		} catch (MalformedURLException x) {
			// if the address does not parse as a valid URL, can be a file
			File f = new File(address);
			if (f.exists()) {
				file = address;
			} else {
				if (filePath != null) {
					f = new File(filePath+address);
					file = f.exists() ? address : null;
				} if (file == null) {
					// if we get here, address does not point to a valid file 
					// or does not fit in the filePath
					throw x;
				}
			}
		}
		 
		if (up != null && "file".equals(up.getProtocol())) {
			String f = address.substring(address.startsWith("file://") ? "file://".length() : "file:".length());
			if (!new File(f).exists()) {
				throw new FileNotFoundException(f);
			}
			file = address;
			file = f;
		}
		if (debug) {
			System.err.println("SaveXmlUrl.save "+address+" in "+where+" file "+file);
		}
		// The first local file fixes filePath as its directory, and later relative schema
		// locations are read from there. For example "/data/x/main.xsd" gives filePath "/data/x/"
		// and file "main.xsd". A bare name gives "./".
		if (file != null && filePath == null) {
			// this is the first time we encounter a file
			int sep = file.lastIndexOf("/");
			if (sep == -1) {
				sep = file.lastIndexOf(File.separator);
			}
			if (sep == -1) {
				filePath = "./";
			} else {
				filePath = file.substring(0, sep+1);
			}
			file = file.substring(sep+1);
		}
		// url case: base used to resolve relative schema locations
		if (file == null && urlBase == null) {
			StringBuilder buff = new StringBuilder (up.getProtocol());
			buff.append("://");
			if (up.getUser() != null) {
				buff.append(up.getUser()).append(":");
			}
			if (up.getPassword() != null) {
				buff.append(up.getPassword()).append("@");
			}
			buff.append(up.getHost());
			if (up.getPort() > 0) {
				buff.append(":").append(up.getPort());
			}
			String p = new URL(address).getPath();
			int s = p.lastIndexOf("/");
			buff.append(s == -1 ? "/" : p.substring(0, s+1));
			urlBase = buff.toString();
			if (debug) {
				System.err.println("SaveXmlUrl.save urlBase:"+urlBase);
			}
		}
		if (file != null) {
			file = saveFileTo (file, target);
		} else {
			URL url = new URL (address);
			file = URLUtility.SaveContent(url, target);
			urlList.add(address);
		}
		pathList.add(file);
		// level is the recursion depth. Only level 1, the top schema, may set rootTag.
		// DTD and compact RELAX NG schemas are not XML: they are saved as they are.
		String lc = file.toLowerCase();
		if (!lc.endsWith(".dtd") && !lc.endsWith(".rnc")) {
			level++;
			saveIncluded (file);
			level--;
		}
		// The arrays are rebuilt on every call, nested calls included, so the outermost call's
		// rebuild holds everything collected.
		path = pathList.toArray(new String[pathList.size()]);
		namespace = namespaceList.toArray(new String[namespaceList.size()]);
		// schemaUrl is only set when the address parsed as a URL. For a local top schema it stays
		// null.
		if (up != null) {
			schemaUrl = urlList.toArray(new String[urlList.size()]);
		}
		if (debug) {
			System.err.println ("SaveXmlUrl saved "+pathList);
			System.err.println ("SaveXmlUrl namespaces "+namespaceList);
			System.err.println ("SaveXmlUrl schemaUrl "+urlList);
		}
		File f = new File (file);
		return f.getAbsolutePath();
	}
	
	/**
	 * Parses a saved schema, records its target namespace and the root tag,
	 * and saves the schemas it includes or imports.
	 * @param fn the path of the saved schema
	 * @throws Exception
	 */
	
	private void saveIncluded (String fn) throws Exception {
		if (debug) {
			System.err.println("SaveXmlUrl.saveIncluded "+fn+" level "+level);
		}
		byte []xml = FileContent.getContent(fn);
		InputSource source=new InputSource(new InputStreamReader(new ByteArrayInputStream(xml)));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setXIncludeAware(false);
		factory.setIgnoringComments(false);
		factory.setCoalescing(true); // Convert CDATA to Text nodes
		// do not resolve external entities of downloaded schemas
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder parser = factory.newDocumentBuilder();
		// Only fatal errors stop the parse. Recoverable errors and warnings are just printed.
		parser.setErrorHandler(new DefaultHandler(){
			public void fatalError(SAXParseException exception) throws SAXException { throw exception; } 
			public void error(SAXParseException e) throws SAXException { System.err.println("RECOVERABLE ERROR:"+e); }
			public void warning(SAXParseException e) throws SAXException { System.err.println("WARNING:"+e); }
		});		
		boolean mustSave = false;
		Document doc = parser.parse( source );
		NodeList nl = doc.getChildNodes();
		Node n = null;
		// The first element child of the document is taken as the schema root.
		for (int i=0; i<nl.getLength(); i++) {
			n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				break;
			}
		}
		NamedNodeMap docAttr = n.getAttributes();
		for (int i = 0; i < docAttr.getLength(); i++) {
			Node attr = docAttr.item(i);
			if ("targetNamespace".equals(attr.getLocalName())) {
				String ns = attr.getTextContent();
				if (!namespaceList.contains(ns)) {
					namespaceList.add(ns);
				}
				break;
			}
		}
		nl = n.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			n = nl.item(i);
			// Text and comment nodes have no local name.
			if (n.getLocalName() == null) continue;
			if ("include".equals(n.getLocalName()) || "import".equals(n.getLocalName())) {
				NamedNodeMap at = n.getAttributes();
				for (int j = 0; j < at.getLength(); j++) {
					Node attr = at.item(j);
					if ("schemaLocation".equals(attr.getLocalName())) {
						String sl = attr.getTextContent();
						// Absolute http(s) locations are saved recursively. Relative ones are
						// resolved against urlBase, or otherwise copied from filePath.
						if (sl.startsWith ("http://") || sl.startsWith ("https://") ) {
							if (!urlList.contains(sl)) save (sl, target);
						} else {
							if (urlBase != null) {
								sl = urlBase+sl;
								if (!urlList.contains(sl)) save (sl, target);
							} else if (filePath != null && !pathList.contains(target + File.separator + sl)) {
								String sf = saveFileTo (sl, target);
								pathList.add (sf);
								level++;
								saveIncluded (sf);
								level--;
							}
						}
						if (forceLocalSchema) {
							mustSave = true;
						}
					}
				}
			} if (level == 1 && "element".equals(n.getLocalName()) && rootTag == null) {
				NamedNodeMap at = n.getAttributes();
				for (int j = 0; j < at.getLength(); j++) {
					Node attr = at.item(j);
					if ("name".equals(attr.getLocalName())) {
						rootTag = attr.getTextContent();
					}
				}				
			}
		}
	}
	
	/**
	 * Copies src, a path relative to filePath, to the same relative path under dest. Both ends
	 * must stay inside their base directory.
	 */
	private String saveFileTo (String src, String dest) throws Exception {
		String sf = filePath + src;
		String df = dest + File.separator + src;
		checkInside(filePath, sf);
		checkInside(dest, df);
		new File(df).getParentFile().mkdirs();
		FileContent.copyContent(sf, df);
		if (debug) {
			System.err.println("SaveXmlUrl file "+sf+" to "+df);
		}
		return df;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator stops base "/a/b"
	 * from accepting "/a/bc/x". Anything outside throws IOException.
	 */
	private static void checkInside (String base, String path) throws IOException {
		String dir = new File(base).getCanonicalFile().getPath();
		if (!dir.endsWith(File.separator)) {
			dir = dir + File.separator;
		}
		String f = new File(path).getCanonicalFile().getPath();
		if (!f.startsWith(dir)) {
			throw new IOException("Schema location " + path + " is outside of " + base);
		}
	}
	
	
}
