/*
 * Feeds schemas to an XML validator: resolveResource wraps the stream returned by
 * getXSDInputStream in an LSInput. xsdDirectory and debug are static, so the last resolver
 * constructed sets the directory for every lookup, including direct calls to getXSDInputStream.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

import zenvizo.util.ClassVersion;

/**
 * Trouve les sch&#233;mas XSD (et leurs include / import) dans xsdDirectory sur disque, sinon dans le
 * class-path sous xsdDirectory, sinon dans le class-path tel quel.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ClassPathResourceResolver implements LSResourceResolver {
	public static String xsdDirectory;
	public static boolean debug;

	public ClassPathResourceResolver(String xsdDirectory) {
		ClassPathResourceResolver.xsdDirectory = xsdDirectory;
	}

	public static InputStream getXSDInputStream(String name) throws IOException {
		// Only the last name component, used as a fallback: for "common/types.xsd" a file or
		// resource named types.xsd directly in xsdDirectory is also tried.
		String file = new File(name).getName();
		if (xsdDirectory != null) {
			File f = new File(xsdDirectory, name);
			if (!f.exists())
				f = new File(xsdDirectory, file);
			if (f.exists()) {
				if (debug)
					System.err.println("ClassPathResourceResolver: " + name + " -> " + f);
				return new FileInputStream(f);
			}
		}
		ClassLoader cl = ClassPathResourceResolver.class.getClassLoader();
		InputStream in = null;
		if (xsdDirectory != null)
			in = cl.getResourceAsStream(xsdDirectory.replace('\\', '/') + "/" + file);
		if (in == null)
			in = cl.getResourceAsStream(name);
		if (in == null)
			throw new IOException("schema " + name + " not found in " + xsdDirectory + " nor in the class path");
		if (debug)
			System.err.println("ClassPathResourceResolver: " + name + " read from the class path");
		return in;
	}

	public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
		// Returning null lets the parser resolve the reference in its default way; the same
		// happens below when the schema is not found or any step fails.
		if (systemId == null)
			return null;
		try {
			DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.getDOMImplementation();
			LSInput input = ls.createLSInput();
			input.setByteStream(getXSDInputStream(systemId));
			input.setSystemId(systemId);
			input.setPublicId(publicId);
			return input;
		} catch (Exception e) {
			if (debug)
				System.err.println("ClassPathResourceResolver: " + e);
			return null;
		}
	}
}
