/*
 * Runs XmlFormater with two sets of options and compares the written file with exact expected
 * text. It also runs XmlIndent on a well-formed file and on a broken one, capturing standard
 * output for both.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Input with a declaration, an external DOCTYPE, escaped quotes in an attribute, an accented
 * letter, an ampersand, an empty element and nested elements, so each option has something to act
 * on.
 */
class XmlFormaterTest {
	static final String IN = "<?xml version=\"1.0\"?>\n<!DOCTYPE r SYSTEM \"http://example.invalid/r.dtd\">"
			+ "<r a=\"&quot;1&quot;\"><x>Zoé &amp; co</x><e/><y><z>1</z></y></r>";

	@Test
	void reformatsWithOptions(@TempDir Path dir) throws Exception {
		Path in = Files.writeString(dir.resolve("in.xml"), IN);
		Path out = dir.resolve("out.xml");
		// With these options the expected output has four-space indentation and a UTF-8
		// declaration. It has no DOCTYPE, writes é as &#233; and leaves out the empty e element.
		XmlFormater.main(new String[] {"-f", in.toString(), "-o", out.toString(), "-t", "4", "-h", "-ga", "false"});
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r a=\"&quot;1&quot;\">\n    <x>Zo&#233; &amp; co</x>\n"
				+ "    <y>\n        <z>1</z>\n    </y>\n</r>\n", Files.readString(out));
		// The second run expects no indentation and no declaration, with é kept raw and the empty
		// element written as an opening and a closing tag.
		XmlFormater.main(new String[] {"-f", in.toString(), "-o", out.toString(), "-ni", "-accent", "-condensed", "false",
				"-cs", "UTF-8"});
		assertEquals("<r a=\"&quot;1&quot;\"><x>Zoé &amp; co</x><e></e><y><z>1</z></y></r>\n", Files.readString(out));
	}

	@Test
	void indentFallsBackOnBrokenXml(@TempDir Path dir) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true));
		try {
			// Each call prints one file, and the assertion expects both outputs one after the
			// other.
			XmlIndent.main(new String[] {Files.writeString(dir.resolve("ok.xml"), "<a><b>x</b></a>").toString()});
			XmlIndent.main(new String[] {Files.writeString(dir.resolve("bad.xml"), "<a><b>x</b><c>").toString()});
		} finally {
			System.setOut(stdout);
		}
		// The broken file's tags come out one a line without indentation. Carriage returns are
		// removed so the comparison also holds with Windows line endings.
		assertEquals("<a>\n  <b>x</b>\n</a>\n\n<a>\n<b>x</b>\n<c>", bo.toString().replace("\r", ""));
	}
}
