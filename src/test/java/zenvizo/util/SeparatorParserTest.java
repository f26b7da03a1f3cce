/*
 * Runs the SeparatorParser command line on a small HL7 file and checks what it prints for field
 * extraction, value filtering, conditional selection and subfield replacement.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeparatorParserTest {
	@TempDir
	Path tmp;

	/**
	 * Swaps System.out for a buffer and restores it in finally, even if main throws. The \r
	 * characters are removed so the expected strings can use \n alone.
	 */
	static String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			SeparatorParser.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString().replace("\r", "");
	}

	@Test
	void extractsFiltersAndModifiesHl7Fields() throws Exception {
		File f = tmp.resolve("m.hl7").toFile();
		Files.writeString(f.toPath(), "MSH|^~\\&|APP\r\nPID|1||4711^^^H||DUPONT^JEAN\r\nOBX|1|TX|N||hello\r\n");
		String p = f.getPath();
		// Fields count from 1 with the segment name as field 1, so PID field 4 is 4711^^^H and
		// field 6 is DUPONT^JEAN. Subfields split on ^.
		assertEquals("field-value=[DUPONT]\n", run("-f", p, "-s", "PID", "-fn", "6", "-sfn", "1", "-fv"));
		assertEquals("accepted=[4711]\n", run("-f", p, "-s", "PID", "-fn", "4", "-sfn", "1", "-v", "1|4711"));
		assertEquals("accepted=[null]\n", run("-f", p, "-s", "PID", "-fn", "4", "-sfn", "1", "-v", "!"));
		// -cn 3 -cv TX keeps only OBX segments whose field 3 is TX.
		assertEquals("field-value=[hello]\n", run("-f", p, "-s", "OBX", "-fn", "6", "-cv", "TX", "-cn", "3", "-fv"));
		assertTrue(run("-f", p, "-s", "PID", "-fn", "6", "-sfn", "2", "-nv", "PIERRE").contains("PID|1||4711^^^H||DUPONT^PIERRE\n"));
	}
}
