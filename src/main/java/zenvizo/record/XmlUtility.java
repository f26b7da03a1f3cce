/*
 * Two helpers. toXml serializes a node with an identity Transformer and no XML declaration.
 * getSchemaLocationURI turns a schema setting into a URI string, passing real URIs through and
 * converting file paths.
 */
package zenvizo.record;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Outils XML : un n&#339;ud en texte, l'URI d'un sch&#233;ma.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class XmlUtility {

	/** @return le n&#339;ud en XML, sans d&#233;claration */
	public static String toXml(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			// Transformer failures become unchecked, with only their text kept.
			throw new IllegalArgumentException(e.toString());
		}
	}

	/**
	 * @param schema une URI (avec sch&#233;ma file:, http:...) rendue telle quelle, ou un chemin de fichier
	 *        (${prop} remplac&#233;s)
	 * @return l'URI du sch&#233;ma
	 */
	public static String getSchemaLocationURI(String schema) {
		if (schema == null)
			return null;
		schema = StringUtility.parseSystemProperty(schema);
		try {
			URI u = new URI(schema);
			// A scheme of two or more letters marks a real URI. A one-letter scheme, as in
			// C:/schemas/a.xsd, is a drive letter and is treated as a path.
			if (u.getScheme() != null && u.getScheme().length() > 1)
				return schema;
		} catch (Exception e) {
		}
		// A string that is not a valid URI, such as one containing spaces, also ends here.
		// Relative paths resolve against the working directory, so x.xsd becomes an absolute file:
		// URI.
		return new File(schema).toURI().toString();
	}
}
