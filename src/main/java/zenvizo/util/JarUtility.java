package zenvizo.util;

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
		try (ZipFile zf = new ZipFile(jar)) {
			ZipEntry ze = zf.getEntry(entry);
			if (ze == null)
				throw new java.io.FileNotFoundException(jar + "!" + entry);
			try (InputStream is = zf.getInputStream(ze)) {
				return is.readAllBytes();
			}
		}
	}
}
