/*
 * Tests DQAssembler's fixed-width Cp037 output. Its main writes a sample entry to a file whose
 * path it prints on standard output. assemble pads records, including array fields, to their
 * declared lengths.
 */
package zenvizo.record;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import zenvizo.record.cci.DomData;

class DQAssemblerTest {

	@Test
	void mainWritesTheSampleEntry() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			DQAssembler.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// main prints "DQ entry saved in file " followed by the path, so the path is whatever
		// remains after that prefix.
		File f = new File(out.toString().trim().substring("DQ entry saved in file ".length()));
		byte[] b = Files.readAllBytes(f.toPath());
		f.delete();
		// 7 + 20 + 20 text, age bin4, id01 6, neveux 5 x 10, notes 3 x bin4, float4, packed 13 digits
		assertEquals(7 + 20 + 20 + 4 + 6 + 50 + 12 + 4 + 7, b.length);
		assertEquals("0000001", new String(b, 0, 7, "Cp037"));
		// Offset 57 is 7 + 20 + 20 + 4 + 6, where the first 10-byte neveux element starts.
		assertEquals("riri______", new String(b, 57, 10, "Cp037"));
	}

	@Test
	void aRecordEndingWithAnArrayKeepsIt() throws Exception {
		DomIndexedRecordImpl r = new DomIndexedRecordImpl();
		for (String v : new String[] { "ab", "cd" }) {
			DomData d = r.addData("code");
			d.setAttribute(DQAssembler.TYPE_ATTRIBUTE, "String");
			d.setAttribute(DQAssembler.LENGTH_ATTRIBUTE, "2");
			d.setAttribute(DQAssembler.ARRAY_ATTRIBUTE, "true");
			d.setAttribute(DQAssembler.ARRAY_LENGTH_ATTRIBUTE, "3");
			d.setValue(v);
		}
		// A 2-byte field declared with 3 elements but given two values becomes "ab" + "cd" + two
		// blanks, 6 bytes in all.
		assertEquals("abcd  ", new String((byte[]) new DQAssembler().assemble(r, null, null), "Cp037"));
	}

	@Test
	void theSampleRecordWithoutValuesAssembles() throws Exception {
		byte[] b = (byte[]) new DQAssembler().assemble(DQAssembler.getTestRecord(false), null, null);
		assertEquals(7 + 20 + 20 + 4 + 6 + 50 + 12 + 4 + 7, b.length);
		assertEquals("0000000", new String(b, 0, 7, "Cp037"));
	}
}
