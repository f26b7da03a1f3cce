/*
 * Tests ZenvizoVersion. GetJarVersion reads the main manifest attributes of a jar in the lib
 * directory of zenvizo.home and Base64-decodes Build-Comment. GetClassVersion returns a class's
 * version text, or ? for a missing class.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZenvizoVersionTest {
	@TempDir
	Path tmp;

	@Test
	void readsTheManifestOfALibJarAndAClassVersion() throws Exception {
		new File(tmp.toFile(), "lib").mkdirs();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Product-Version", "7.2");
		mf.getMainAttributes().putValue("Build-Comment", Base64.getEncoder().encodeToString("Correctifs de la version 7.2 : lecture des manifestes".getBytes()));
		// A JarOutputStream closed without entries still leaves a jar that holds the manifest.
		new JarOutputStream(new FileOutputStream(new File(tmp.toFile(), "lib/boot.jar")), mf).close();
		// zenvizo.home points at the temporary directory so that lib/boot.jar is found there.
		String old = System.setProperty("zenvizo.home", tmp.toString());
		try {
			Properties p = ZenvizoVersion.GetJarVersion("boot.jar");
			assertEquals("7.2", p.getProperty("Product-Version"));
			// The long comment is wrapped over two manifest lines, joined again before decoding.
			assertEquals("Correctifs de la version 7.2 : lecture des manifestes", p.getProperty("Build-Comment"));
			// A jar that does not exist gives empty Properties rather than an exception.
			assertTrue(ZenvizoVersion.GetJarVersion("none.jar").isEmpty());
		} finally {
			// setProperty rejects a null value, so an absent old value is restored by clearing the
			// property.
			if (old == null) System.clearProperty("zenvizo.home"); else System.setProperty("zenvizo.home", old);
		}
		assertEquals("v2 - 27/05/2022", ZenvizoVersion.GetClassVersion("zenvizo.util.UniqueId"));
		assertEquals("?", ZenvizoVersion.GetClassVersion("zenvizo.util.NoSuchClass"));
	}
}
