/*
 * Drives the XML2FL command-line tool through its main method, catching its standard output with
 * run. The command "create" turns the elements under /m/c of a sample XML into XML2FLTEST.jar in
 * the working folder, holding CL.ser and a key entry. The test copies CL.ser out of the jar and
 * passes it to the commands "view" and "rec". The command "xml" gets the sample XML itself.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.connector.data.MessageQualifier;

class XML2FLTest {
	@TempDir
	Path tmp;

	static String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			XML2FL.main(args);
		} finally {
			// System.out is restored even when main throws, so later output is not caught.
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	void createsTheDefinitionJarThenViewsIt() throws Exception {
		File xml = tmp.resolve("s.xml").toFile();
		Files.writeString(xml.toPath(), "<m><h length=\"2\">x</h><c><id length=\"3\"/><nom length=\"5\" type=\"Integer\" padding=\"0\" align=\"right\"/></c></m>");
		// The jar is written in the working folder under the -g name, so the finally block deletes
		// it.
		File jar = new File("XML2FLTEST.jar");
		try {
			run("-c", "create", "-f", xml.getPath(), "-n", "CL", "-g", "XML2FLTEST", "-xpath", "/m/c");
			File ser = tmp.resolve("CL.ser").toFile();
			try (ZipFile z = new ZipFile(jar);
					ObjectInputStream in = new ObjectInputStream(z.getInputStream(z.getEntry("XML2FLTEST/CL.ser")))) {
				assertNotNull(z.getEntry("XML2FLTEST/KEY_XML2FLTEST.ser"));
				MessageQualifier mq = (MessageQualifier) in.readObject();
				// 8 is id's 3 plus nom's 5; h lies outside /m/c and its length 2 is not counted.
				assertEquals(8, mq.getRecord().getMetaData().getLength());
				Files.write(ser.toPath(), z.getInputStream(z.getEntry("XML2FLTEST/CL.ser")).readAllBytes());
			}
			String view = run("-c", "view", "-f", ser.getPath());
			assertTrue(view.contains("id java.lang.String pos=0 len=3 pad=' ' justify=0"), view);
			// padding="0" and align="right" give pad '0' and justify=1. id has neither, so it
			// shows pad ' ' and justify=0, starting at pos 0 while nom starts at pos 3.
			assertTrue(view.contains("nom java.lang.Integer pos=3 len=5 pad='0' justify=1"), view);
			assertTrue(run("-c", "rec", "-f", ser.getPath(), "-g", "G2").startsWith("zenvizo.connector.MessageIndexedRecord"));
			// The xml command prints the file indented by two spaces.
			assertTrue(run("-c", "xml", "-f", xml.getPath()).contains("\n  <h length=\"2\">x</h>"));
		} finally {
			jar.delete();
		}
	}
}
