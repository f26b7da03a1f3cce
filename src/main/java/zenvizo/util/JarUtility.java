/*
 * Reads single entries out of a jar or zip file, and writes new jars from a list of files.
 */
package zenvizo.util;

import java.util.ArrayList;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lecture des entr&#233;es d'un jar.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class JarUtility {

	/**
	 * Contenu de l'entr&#233;e nomm&#233;e du jar; FileNotFoundException si le jar ne la contient pas.
	 */
	public static byte[] getContent(File jar, String entry) throws IOException {
		// try-with-resources closes both the zip and the entry stream, even when the entry is
		// missing.
		try (ZipFile zf = new ZipFile(jar)) {
			ZipEntry ze = zf.getEntry(entry);
			if (ze == null)
				throw new java.io.FileNotFoundException(jar + "!" + entry);
			try (InputStream is = zf.getInputStream(ze)) {
				return is.readAllBytes();
			}
		}
	}

	/**
	 * &#201;crit la jar jarName avec les fichiers donn&#233;s, nomm&#233;s par leur chemin sous baseDir.
	 */
	public static void CreateJar(String jarName, ArrayList<String> files, String baseDir) throws IOException {
		// Both paths are made absolute because relativize needs two paths of the same kind. A file
		// outside baseDir would get a name starting with "..".
		java.nio.file.Path base = new File(baseDir).getAbsoluteFile().toPath();
		java.util.jar.Manifest mf = new java.util.jar.Manifest();
		// Only the manifest version is set; no main class or class path is written.
		mf.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
		try (java.util.jar.JarOutputStream jos = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jarName), mf)) {
			for (String f : files) {
				File file = new File(f).getAbsoluteFile();
				// Entry names use '/' as the zip format requires. On Windows, base\a\b.txt becomes
				// a/b.txt.
				jos.putNextEntry(new ZipEntry(base.relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
				// Each file is read whole into memory before it is written.
				jos.write(java.nio.file.Files.readAllBytes(file.toPath()));
				jos.closeEntry();
			}
		}
	}
}
