/*
 * Runs the Find command line over a temporary tree and checks both its printed list and its zip
 * output. run() swaps System.out for a buffer and restores it even if main throws.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FindTest {
	@TempDir
	Path tmp;

	static String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Find.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	void listsRecentFilesIntoZipSkippingOldAndExcluded() throws Exception {
		File dir = tmp.resolve("d").toFile();
		new File(dir, "sub").mkdirs();
		new File(dir, "skip").mkdirs();
		Files.writeString(new File(dir, "new.txt").toPath(), "x");
		Files.writeString(new File(dir, "sub/new.log").toPath(), "y");
		Files.writeString(new File(dir, "skip/a.txt").toPath(), "z");
		File old = new File(dir, "old.txt");
		Files.writeString(old.toPath(), "o");
		// Dated three days back, beyond the one-day window given by -t 1, so the file must be left
		// out.
		old.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		File zip = tmp.resolve("out.zip").toFile();

		// -e skip excludes the skip directory. Printed paths and zip entries carry the searched
		// directory's name, hence the d/ prefix, and only new.txt and sub/new.log are expected,
		// making 2 zip entries.
		String out = run("-d", dir.getAbsolutePath(), "-t", "1", "-e", "skip", "-z", zip.getAbsolutePath());
		assertTrue(out.contains("d/new.txt"), out);
		assertTrue(out.contains("d/sub/new.log"), out);
		assertFalse(out.contains("old.txt"), out);
		assertFalse(out.contains("skip"), out);
		try (ZipFile z = new ZipFile(zip)) {
			assertNotNull(z.getEntry("d/sub/new.log"));
			assertEquals(2, z.size());
		}
		// -s keeps names ending in .log, so the last printed line is expected to be d/sub/new.log.
		assertTrue(run("-d", dir.getAbsolutePath(), "-t", "1", "-s", ".log").trim().endsWith("d/sub/new.log"));
	}
}
