/*
 * Checks MD5Sum's command line forms: hex and Base64 digests of a text argument, and of a file
 * followed by its name. It also checks that the library methods agree across charsets, byte arrays
 * and streams. The run helper swaps System.out to capture what main prints, and restores it in
 * finally.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MD5SumTest {
	@TempDir
	Path tmp;

	static String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes sure every line main prints has reached the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			MD5Sum.main(args);
		} finally {
			System.setOut(old);
		}
		// trim drops the line ending main prints, so the comparisons do not depend on the platform
		// separator.
		return out.toString().trim();
	}

	@Test
	void textBase64AndFileGiveTheMd5sumDigests() throws Exception {
		assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", run("text", "hello world"));
		assertEquals("XrY7u+Ae7tCTyyK7j1rNww==", run("base64", "hello world"));
		File f = tmp.resolve("a.txt").toFile();
		Files.writeString(f.toPath(), "hello world\n");
		// The file ends with a newline, so its digest differs from the text form; only the file
		// name, not the full temp path, follows the two spaces.
		assertEquals("6f5902ac237024bdd0c176cb93063dc4  a.txt", run(f.getPath()));
		assertEquals("b1kCrCNwJL3QwXbLkwY9xA==  a.txt", run("fb64", f.getPath()));
	}

	@Test
	void libraryFormsAgreeAcrossCharsetsBytesAndStreams() throws Exception {
		// AuthenticationServlet's bearer token goes through md5Sum(String), which hashes UTF-8.
		assertEquals(MD5Sum.md5Sum("\u00e9t\u00e9", "UTF-8"), MD5Sum.md5Sum("\u00e9t\u00e9"));
		// ISO-8859-1 encodes the accented characters differently from UTF-8, so a different digest
		// shows that the one-argument form really uses UTF-8.
		assertNotEquals(MD5Sum.md5Sum("\u00e9t\u00e9", "ISO-8859-1"), MD5Sum.md5Sum("\u00e9t\u00e9"));
		byte[] big = new byte[100000];
		// The one non-zero byte sits at the very end, so the stream digest matches only if the
		// whole stream is read.
		big[99999] = 1;
		assertEquals(MD5Sum.md5Sum(big), MD5Sum.getFileMD5Sum(new java.io.ByteArrayInputStream(big)));
		assertThrows(java.io.FileNotFoundException.class, () -> MD5Sum.getFileMD5Sum(tmp.resolve("none").toFile()));
	}
}
