/*
 * Checks Schema2Xml, which turns an XSD or DTD into a sample XML model named <name>Model.xml in
 * the output folder. It is run from local files and from URLs served by a JDK HttpServer. It also
 * checks XSDOrderTool, which reorders a document's children to follow the schema. The fixtures are
 * read from src/test/resources/schema2xml, relative to the working directory. USE_XSD is set by
 * the DTD test and cleared after every test, so it cannot affect the others.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

class Schema2XmlTest {
	@TempDir
	Path tmp;

	static File schema(String name) {
		// A relative path, resolved against the working directory the tests run in.
		return new File("src/test/resources/schema2xml/" + name);
	}

	@AfterEach
	void clear() {
		System.clearProperty("USE_XSD");
	}

	@Test
	void xsdWithIncludeGivesTheFullModelWithTypeNames() throws Exception {
		// order.xsd includes types.xsd; generate copies the include beside the model and returns
		// the model's path.
		String model = new Schema2Xml().generate(schema("order.xsd").getAbsolutePath(), tmp.toString(), "order");
		assertEquals(tmp.resolve("orderModel.xml").toString(), model);
		assertTrue(tmp.resolve("types.xsd").toFile().exists(), "include saved beside the schema");
		String xml = Files.readString(Path.of(model));
		assertTrue(xml.contains("<po:order xmlns:po=\"urn:po\" status=\"open\">"), xml);
		// Each leaf element holds the name of its schema type, for example qty holds
		// positiveInteger.
		assertTrue(xml.contains("<po:qty>positiveInteger</po:qty>"), xml);
		// Every branch of a choice appears in the model, not only the first one.
		assertTrue(xml.contains("<po:email>") && xml.contains("<po:phone>"), "every choice: " + xml);
		// Elements appear in the order of their schema sequence.
		assertTrue(xml.indexOf("<po:id>") < xml.indexOf("<po:customer>") && xml.indexOf("<po:line>") < xml.indexOf("<po:note>"), xml);
	}

	@Test
	void dtdIsConvertedForTheXmlBeansGenerator() throws Exception {
		// With USE_XSD false, the DTD is converted to a temporary note.xsd, which is gone once the
		// model has been written.
		System.setProperty("USE_XSD", "false");
		String model = new Schema2Xml().generate(schema("note.dtd").getAbsolutePath(), tmp.toString(), "note");
		String xml = Files.readString(Path.of(model));
		assertTrue(xml.contains("<to>string</to>") && xml.contains("<body>"), xml);
		assertFalse(tmp.resolve("note.xsd").toFile().exists(), "converted copy removed");
	}

	/** serves the test schemas under path */
	static HttpServer serve(String path) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext(path, ex -> {
			byte[] b = Files.readAllBytes(schema(ex.getRequestURI().getPath().substring(path.length())).toPath());
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		http.start();
		return http;
	}

	@Test
	void schemaFromUrlIsSavedWithItsIncludes() throws Exception {
		HttpServer http = serve("/");
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/order.xsd";
			Schema2Xml s2x = new Schema2Xml();
			s2x.generate(url, tmp.toString(), "order");
			// getSchemaUrl lists the main schema first and then each include, resolved against the
			// main schema's URL.
			assertArrayEquals(new String[] { url, url.replace("order.xsd", "types.xsd") }, s2x.getSchemaUrl());
			assertArrayEquals(new String[] { "urn:po" }, s2x.getNamespace());
			assertTrue(tmp.resolve("types.xsd").toFile().exists());
			assertTrue(Files.readString(tmp.resolve("orderModel.xml")).contains("<po:price>decimal</po:price>"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void orderFollowsTheSchemaAndAddsMissingMandatoryElements() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(("<order xmlns='urn:po'>"
				+ "<line><price>1</price><product>p</product></line><extra/><id>7</id></order>").getBytes()));
		XSDOrderTool tool = new XSDOrderTool();
		tool.setSchemaLocationURI(schema("order.xsd").getAbsolutePath());
		// With empty elements kept, the missing mandatory elements are inserted empty instead of
		// being skipped.
		tool.setSkipEmptyElements(false);
		tool.setRootTag("order");
		Document ordered = tool.order(doc);
		StringBuilder names = new StringBuilder();
		for (org.w3c.dom.Node n = ordered.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			names.append(n.getLocalName()).append(' ');
		// Children follow the schema order id, customer, line, and the unknown extra element is
		// kept at the end.
		assertEquals("id customer line extra ", names.toString());
		org.w3c.dom.Node line = ordered.getElementsByTagNameNS("urn:po", "line").item(0);
		assertEquals("product", line.getFirstChild().getLocalName());
		// Inside line, product moves ahead of price, and the missing qty is inserted right after
		// product.
		assertEquals("qty", line.getFirstChild().getNextSibling().getLocalName());
	}

	@Test
	void schemaFromUrlSubdirectoryGetsItsIncludesThere() throws Exception {
		// Serving under /xsd/ checks that the include is fetched from the same subdirectory rather
		// than from the server root.
		HttpServer http = serve("/xsd/");
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/xsd/order.xsd";
			Schema2Xml s2x = new Schema2Xml();
			s2x.generate(url, tmp.toString(), "order");
			assertArrayEquals(new String[] { url, url.replace("order.xsd", "types.xsd") }, s2x.getSchemaUrl());
		} finally {
			http.stop(0);
		}
	}
}
