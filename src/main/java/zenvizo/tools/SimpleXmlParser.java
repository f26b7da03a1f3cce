/*
 * Parses an XML string into a namespace-aware DOM Document, creating a new factory on each call,
 * so instances keep no state. Loading of external DTDs and external entities is turned off and
 * secure processing is turned on before the builder is made. I/O and configuration errors come
 * back as SAXException.
 */
package zenvizo.tools;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import zenvizo.util.ClassVersion;

/**
 * Analyse un texte XML en Document DOM (espaces de noms pris en compte, sans DTD externe).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SimpleXmlParser {

	public Document parse(String xml) throws SAXException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (IOException | ParserConfigurationException e) {
			// Wraps IOException and ParserConfigurationException so that callers handle a single
			// exception type.
			throw new SAXException(e.toString(), e);
		}
	}
}
