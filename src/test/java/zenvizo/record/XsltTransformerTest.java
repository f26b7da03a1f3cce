/*
 * Checks XsltTransformer in both of its configuration forms, a stylesheet string or a
 * ConfigProperty named Stylesheet, and checks the per-domain keys of TransformerCache. Input
 * records come from in(), which parses a small in/nom document; the stylesheet copies nom into
 * out/name.
 */
package zenvizo.record;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.record.cci.DomMappedRecord;
import zenvizo.server.Container;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.transform.TransformerDefinition;
import zenvizo.util.DynamicConfigProperties;

class XsltTransformerTest {
	@TempDir
	Path tmp;

	static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/in\"><out><name><xsl:value-of select=\"nom\"/></name></out></xsl:template>"
			+ "</xsl:stylesheet>";

	static DomMappedRecordImpl in() throws Exception {
		DomMappedRecordImpl r = new DomMappedRecordImpl();
		new XmlParser().parse("<in><nom>Dupont</nom></in>", r, null);
		return r;
	}

	@Test
	void transformsARecordIntoANewOneOrMergesIntoTheGivenOneWhateverTheConfiguration() throws Exception {
		TransformerDefinition def = new TransformerDefinition();
		def.setConfiguration(XSL);
		XsltTransformer t = new XsltTransformer();
		t.configure(def);
		// With no target record, a new record is returned, named after the stylesheet's output
		// root, out.
		DomMappedRecord out = (DomMappedRecord) t.transform(in(), null);
		assertEquals("out", out.getRecordName());
		assertEquals("Dupont", out.getFirstValue("name"));

		DomMappedRecordImpl dst = new DomMappedRecordImpl();
		new XmlParser().parse("<out><name>x</name><id>7</id></out>", dst, null);
		dst.setMetaData(new DomMetaDataImpl());
		// With a target, the same object is returned and only the fields the output carries are
		// replaced: name changes while id keeps 7.
		assertSame(dst, t.transform(in(), dst));
		assertEquals("Dupont", dst.getFirstValue("name"));
		assertEquals("7", dst.getFirstValue("id"));

		ConfigProperty cp = new ConfigProperty();
		cp.setConfigPropertyName("Stylesheet");
		cp.setConfigPropertyValue(XSL);
		def.setConfiguration(new ConfigProperty[] { cp });
		t = new XsltTransformer();
		t.configure(def);
		assertEquals("Dupont", ((DomMappedRecord) t.transform(in(), null)).getFirstValue("name"));

		// A malformed stylesheet is expected to surface in configure as an
		// IllegalArgumentException, before any transform is attempted.
		def.setConfiguration("<bad");
		assertThrows(IllegalArgumentException.class, () -> new XsltTransformer().configure(def));
	}

	@Test
	void cacheKeepsTransformersPerDomain() throws Exception {
		// Caching is switched on through a properties file under conf in a temporary zenvizo.base.
		// DynamicConfigProperties.close() around the property change is expected to make the next
		// read use this base.
		File conf = tmp.resolve("conf").toFile();
		conf.mkdirs();
		File f = new File(conf, DynamicConfigProperties.propertiesFileName);
		Files.writeString(f.toPath(), "repository.transformer.cache=true\n");
		String oldBase = System.setProperty("zenvizo.base", tmp.toString());
		try {
			DynamicConfigProperties.close();
			XsltTransformer t = new XsltTransformer();
			TransformerCache.addTransformer("p", "x", t);
			assertSame(t, TransformerCache.getTransformer("p", "x"));
			// Under thread domain d1, key p is expected to become d1@p: removing p finds nothing,
			// and the new transformer is stored under d1@p. Back on no domain, p still holds the
			// first transformer.
			Container.setThreadDomain("d1");
			assertNull(TransformerCache.removeTransformer("p", "x"));
			TransformerCache.addTransformer("p", "x", new XsltTransformer());
			assertNotSame(t, TransformerCache.getTransformer("d1@p", "x"));
			Container.setThreadDomain(null);
			assertSame(t, TransformerCache.removeTransformer("p", "x"));
			assertNull(TransformerCache.getTransformer("p", "x"));
		} finally {
			Container.setThreadDomain(null);
			DynamicConfigProperties.close();
			if (oldBase == null) System.clearProperty("zenvizo.base"); else System.setProperty("zenvizo.base", oldBase);
		}
	}
}
