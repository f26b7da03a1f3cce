/*
 * Tests ClassFileUtility, which reads a compiled class file and gives its fully qualified class
 * name and package, and rejects a file that is not a class.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassFileUtilityTest {
	@TempDir
	Path tmp;

	@Test
	void readsTheNameOfAJava17ClassWithLambdas() throws Exception {
		// Built here by javac 17; its lambda puts MethodHandle, MethodType and InvokeDynamic
		// constants in the pool.
		File cf = new File("target/classes/zenvizo/server/ClassLoaderFactory.class");
		// Reads a class from target/classes, so the main sources must be compiled first. A dotted
		// name is expected, not the slash-separated internal form.
		ClassFileUtility cfu = new ClassFileUtility(cf);
		assertEquals("zenvizo.server.ClassLoaderFactory", cfu.getClassName());
		assertEquals("zenvizo.server", cfu.getPackage());
	}

	@Test
	void refusesAFileThatIsNoClass() throws Exception {
		File f = tmp.resolve("a.class").toFile();
		// Text without a class-file header is rejected in the constructor with
		// IllegalArgumentException.
		Files.writeString(f.toPath(), "not a class file");
		assertThrows(IllegalArgumentException.class, () -> new ClassFileUtility(f));
	}
}
