/*
 * Tests Pdf2ImageTransformer through its two entry points, both using one two-page PDF. The
 * command-line main renders every page and stacks the pages into one image beside the PDF. The
 * configured transformer renders only the pages chosen by its Pages setting into the file of an
 * output AttachmentBean. The PDF is built once in the static temp directory before any test runs,
 * so both tests read the same file.
 */
package zenvizo.transform;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.jms.AttachmentBean;
import zenvizo.process.BlobContainer;
import zenvizo.server.deploy.ConfigProperty;

class Pdf2ImageTransformerTest {
	@TempDir
	static Path tmp;
	static File pdf;

	@BeforeAll
	static void twoPagePdf() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// The file has no .pdf suffix. The first test expects the image to take its base name plus
		// the format, scan.png, in the same directory.
		pdf = tmp.resolve("scan").toFile();
		try (PDDocument d = new PDDocument()) {
			d.addPage(new PDPage());
			d.addPage(new PDPage());
			d.save(pdf);
		}
	}

	static ConfigProperty prop(String name, String value) {
		ConfigProperty cp = new ConfigProperty();
		cp.setConfigPropertyName(name);
		cp.setConfigPropertyValue(value);
		return cp;
	}

	@Test
	void stacksThePagesIntoOneImageNamedAfterThePdf() throws Exception {
		Pdf2ImageTransformer.main(new String[] { "-pdf", pdf.getPath(), "-f", "png" });
		BufferedImage all = ImageIO.read(new File(tmp.toFile(), "scan.png"));
		// Letter pages at 300 DPI, stacked with a 2 pixel gap.
		assertEquals(2 * 3299 + 2, all.getHeight());
	}

	@Test
	void runsAsATransformerConfiguredByItsDefinition() throws Exception {
		Pdf2ImageTransformer t = new Pdf2ImageTransformer();
		TransformerDefinition def = new TransformerDefinition();
		// An unknown property sits among the known ones, and configure must skip it without
		// failing. Pages 2-9 reaches past the two-page PDF, yet the output holds a single page,
		// 3299 pixels high.
		def.setConfiguration(new ConfigProperty[] { prop("Format", "png"), prop("unknown", "x"), prop("Pages", "2-9") });
		t.configure(def);
		assertEquals("png", t.getFormat());
		assertEquals("2-9", t.getPages());
		AttachmentBean out = new AttachmentBean();
		out.setFile(tmp.resolve("out/p2.png").toFile());
		new File(tmp.toFile(), "out").mkdirs();
		assertSame(out, t.transform(new BlobContainer(pdf), out));
		assertEquals(3299, ImageIO.read(out.getFile()).getHeight());
		// A null input gives null. An input that is neither null nor a BlobContainer, here an
		// Integer, is rejected with IllegalArgumentException.
		assertNull(t.transform(null, out));
		assertThrows(IllegalArgumentException.class, () -> t.transform(Integer.valueOf(1), out));
	}
}
