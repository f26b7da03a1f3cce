/*
 * Tests JsonUtil's command line and two static checks. With -c, main checks a JSON text; with -cl
 * and -2json it also binds the text to the named class and prints it back. With -o and -p it fills
 * the class from a properties file and prints the result. Both runs write into one captured
 * System.out, restored in finally.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.connector.data.ScreenQualifier;

class JsonUtilTest {
	@Test
	void checkAndConvert(@TempDir Path dir) throws Exception {
		// The formula value holds an equals sign itself. Only the first = splits the line, so the
		// value must come out as f=1.
		Path props = Files.writeString(dir.resolve("p.properties"), "name=N\nformula=f=1\n");
		PrintStream stdout = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true));
		try {
			JsonUtil.main(new String[] {"-c", "{\"name\":\"n1\"}", "-cl", ScreenQualifier.class.getName(), "-2json"});
			JsonUtil.main(new String[] {"-o", ScreenQualifier.class.getName(), "-p", props.toString()});
		} finally {
			System.setOut(stdout);
		}
		String out = bo.toString();
		assertTrue(out.startsWith("isJsonContent returns true"), out);
		assertTrue(out.contains("\"name\": \"n1\""), out);
		assertTrue(out.contains("\"formula\" : \"f=1\""), out);
	}

	@Test
	void nullAndBrokenContent() {
		// A null argument is wrapped under an argument key, not rejected. Truncated JSON and a
		// bare number do not count as JSON content.
		assertEquals("{\"argument\":null}", JsonUtil.toJsonObject((Object) null).toString());
		assertFalse(JsonUtil.isJsonContent("{\"a\":[1,2"));
		assertFalse(JsonUtil.isJsonContent("42"));
	}
}
