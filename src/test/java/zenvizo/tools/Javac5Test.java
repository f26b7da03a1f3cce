/*
 * Checks that Javac5 compiles single source files into a destination directory, checks its error
 * reporting, and checks how its option list changes when an option is cleared.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Javac5Test {
	@TempDir
	Path tmp;

	@Test
	void compilesAFileAndReportsTheErrorsOfABrokenOne() throws Exception {
		File good = tmp.resolve("Good.java").toFile();
		Files.writeString(good.toPath(), "public class Good { int f() { return 1; } }\n");
		File bad = tmp.resolve("Bad.java").toFile();
		Files.writeString(bad.toPath(), "public class Bad { int f() { return \"x\"; } }\n");
		File out = tmp.resolve("out").toFile();
		out.mkdirs();
		Javac5 j = new Javac5(true, false);
		j.setDestinationPath(out.getPath());
		// A successful compile is expected to write Good.class and record one written file. The
		// broken file returns false, and its first error starts with "Error: " and mentions
		// incompatible types.
		assertTrue(j.compile(good.getPath()));
		assertTrue(new File(out, "Good.class").exists());
		assertEquals(1, j.getWroteFiles().size());
		assertFalse(j.compile(bad.getPath()));
		assertTrue(j.getErrors()[0].startsWith("Error: ") && j.getErrors()[0].contains("incompatible types"), Arrays.toString(j.getErrors()));
	}

	@Test
	void removingAnOptionKeepsTheOthersAndTheirValues() {
		Javac5 j = new Javac5();
		j.setClassPath("lib.jar");
		j.setSourcePath("src");
		j.setDestinationPath("out");
		j.setNowarn(true);
		// Setting a path to null is expected to drop both -sourcepath and its value while the
		// other options keep their order. parameters may hold null slots, so they are filtered out
		// before comparing.
		j.setSourcePath(null);
		ArrayList<String> opts = new ArrayList<String>();
		for (String p : j.parameters)
			if (p != null)
				opts.add(p);
		assertEquals(Arrays.asList("-classpath", "lib.jar", "-d", "out", "-nowarn"), opts);
	}
}
