/*
 * Turns each supported input into a DOM node and makes it the record's raw element. A node is used
 * directly. Anything else is wrapped in an InputSource and parsed by a namespace-aware builder
 * that resolves external entities through LocalEntityResolver. Parse failures surface as
 * ParseException and an unsupported or null input as IllegalArgumentException.
 */
package zenvizo.record;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import zenvizo.convert.LocalEntityResolver;
import zenvizo.record.cci.DomRecord;
import zenvizo.record.cci.RecordParser;
import zenvizo.util.ClassVersion;

/**
 * Lit un document XML (String, byte[], char[], File, InputStream ou n&#339;ud DOM) dans un
 * enregistrement DOM, dont il devient la racine. Les DTD sont cherch&#233;es en local.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class XmlParser implements RecordParser {

	@Override
	public boolean parse(Object data, DomRecord record, Properties props) throws ParseException {
		Node root;
		if (data instanceof Node) {
			// The node is adopted as is, so the record and the caller work on the same tree.
			root = (Node) data;
		} else {
			InputSource source;
			if (data instanceof String)
				source = new InputSource(new StringReader((String) data));
			else if (data instanceof byte[])
				source = new InputSource(new ByteArrayInputStream((byte[]) data));
			else if (data instanceof char[])
				source = new InputSource(new CharArrayReader((char[]) data));
			else if (data instanceof File)
				source = new InputSource(((File) data).toURI().toString());
			else if (data instanceof InputStream)
				source = new InputSource((InputStream) data);
			else
				throw new IllegalArgumentException(data == null ? "null" : data.getClass().getName());
			root = parse(source);
		}
		((DomRecordImpl) record).setRaw(root);
		// Always true on return; failure shows only as an exception.
		return true;
	}

	Document parse(InputSource source) throws ParseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder parser = factory.newDocumentBuilder();
			parser.setEntityResolver(new LocalEntityResolver());
			// Fatal errors are rethrown so they reach the catch below; DefaultHandler ignores
			// recoverable errors and warnings.
			parser.setErrorHandler(new DefaultHandler() {
				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			return parser.parse(source);
		} catch (SAXParseException e) {
			throw new ParseException(e.getMessage() + " at " + e.getLineNumber() + "," + e.getColumnNumber(),
					e.getColumnNumber());
		} catch (SAXException | IOException | ParserConfigurationException e) {
			// Other failures have no position and report offset 0.
			throw new ParseException(e.toString(), 0);
		}
	}
}
