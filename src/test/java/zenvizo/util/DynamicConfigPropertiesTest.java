/*
 * Checks DynamicConfigProperties, a static store read from conf under zenvizo.base. Its main reads
 * names from standard input and reports each one on standard error. A value with semicolons is
 * also listed item by item, and an unknown name prints as null. After the file is rewritten,
 * getProperty is polled until the new value shows, proving the store reloads a changed file.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamicConfigPropertiesTest {
	@TempDir
	Path tmp;

	@Test
	void looksNamesUpFromStdinAndRereadsTheChangedFile() throws Exception {
		File conf = new File(tmp.toFile(), "conf");
		conf.mkdirs();
		File f = new File(conf, DynamicConfigProperties.propertiesFileName);
		Files.writeString(f.toPath(), "a.b=un;deux\n");
		String oldBase = System.setProperty("zenvizo.base", tmp.toString());
		String oldStandalone = System.clearProperty("zenvizo.connector.standalone");
		InputStream oldIn = System.in;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		try {
			// close resets the static state so the next access loads from the temp base. It is
			// called again in finally so later tests start empty.
			DynamicConfigProperties.close();
			System.setIn(new ByteArrayInputStream("a.b\nnone\n".getBytes()));
			System.setErr(new PrintStream(err, true));
			DynamicConfigProperties.main(new String[0]);
			System.setErr(oldErr);
			assertEquals("a.b=un;deux\n\tun\n\tdeux\nnone=null\n", err.toString().replace("\r", ""));

			Files.writeString(f.toPath(), "a.b=trois\n");
			String v = null;
			// Polls up to 100 times at 100 ms, about ten seconds. A slow reload still passes,
			// while a store that never reloads ends with the old value and fails.
			for (int i = 0; i < 100 && !"trois".equals(v); i++) {
				Thread.sleep(100);
				v = DynamicConfigProperties.getProperty("a.b");
			}
			assertEquals("trois", v);
		} finally {
			System.setErr(oldErr);
			System.setIn(oldIn);
			DynamicConfigProperties.close();
			if (oldBase == null) System.clearProperty("zenvizo.base"); else System.setProperty("zenvizo.base", oldBase);
			if (oldStandalone != null) System.setProperty("zenvizo.connector.standalone", oldStandalone);
		}
	}
}
