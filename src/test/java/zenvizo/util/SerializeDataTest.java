/*
 * Checks the SerializeData tool in three modes. -f turns an XML file into a serialized object
 * beside it, -r prints a serialized file back as XML, and -d serializes every file listed in a
 * data set's content.xml.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.connector.data.ScreenQualifier;

class SerializeDataTest {
	@Test
	void xmlToSerAndBack(@TempDir Path dir) throws Exception {
		Path xml = Files.writeString(dir.resolve("s.xml"), "<screen-qualifier><name>S1</name></screen-qualifier>");
		SerializeData.main(new String[] {"-f", xml.toString()});
		// The output file keeps the input's base name with the .ser extension, so s.xml gives
		// s.ser.
		assertEquals("S1", ((ScreenQualifier) Serialization.readObject(dir.resolve("s.ser").toString())).getName());

		PrintStream stdout = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true));
		try {
			SerializeData.main(new String[] {"-r", dir.resolve("s.ser").toString()});
		} finally {
			System.setOut(stdout);
		}
		// The captured output is also the failure message, to show what was actually printed.
		assertTrue(bo.toString().contains("<name>S1</name>"), bo.toString());
	}

	@Test
	void dataSetDirectory(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("content.xml"),
				"<data-list><execute-list><execute-list-e>a.xml</execute-list-e><execute-list-e>b.xml</execute-list-e>"
						+ "</execute-list></data-list>");
		Files.createDirectory(dir.resolve("execute"));
		Files.writeString(dir.resolve("execute/a.xml"), "<screen-qualifier><name>A</name></screen-qualifier>");
		Files.writeString(dir.resolve("execute/b.xml"), "<screen-qualifier><name>B</name></screen-qualifier>");
		SerializeData.main(new String[] {"-d", dir.toString()});
		Properties p = new Properties();
		p.load(Files.newInputStream(dir.resolve("dataManager.properties")));
		// Entries are numbered from 1 in content.xml order, with .xml replaced by .ser, so the
		// second entry b.xml gives execute.2=b.ser.
		assertEquals("b.ser", p.getProperty("execute.2"));
		// The .ser files are written into the execute subdirectory next to their XML.
		assertEquals("B", ((ScreenQualifier) Serialization.readObject(dir.resolve("execute/b.ser").toFile())).getName());
	}
}
