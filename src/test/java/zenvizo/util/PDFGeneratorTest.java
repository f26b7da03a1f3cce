/*
 * Checks that PDFGenerator's command line writes PDFs that PDFBox reads back. -t writes the given
 * text alone. Repeated -p options must appear in a generated test document along with its fixed
 * heading.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFGeneratorTest {
	@TempDir
	Path tmp;

	static String text(File f) throws Exception {
		// Loads the file and extracts all its text, closing the document even if extraction
		// throws.
		try (PDDocument d = PDDocument.load(f)) {
			return new PDFTextStripper().getText(d);
		}
	}

	@Test
	void writesPdfsThatPdfboxReads() throws Exception {
		File t = tmp.resolve("t.pdf").toFile();
		PDFGenerator.main(new String[] { "-o", t.getPath(), "-t", "Texte de test" });
		assertEquals("Texte de test", text(t).trim());
		File r = tmp.resolve("r.pdf").toFile();
		PDFGenerator.main(new String[] { "-o", r.getPath(), "-p", "alpha", "-p", "beta" });
		String s = text(r);
		assertTrue(s.contains("Generation de PDF de test") && s.contains("alpha") && s.contains("beta"), s);
	}
}
