package zenvizo.util;

import java.io.File;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Lecture des entr&#233;es d'une archive jar.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class JarUtility {
	/**
	 * Contenu de l'entr&#233;e, ou null si l'archive ne l'a pas.
	 */
	public static byte[] getContent(File jar, String entry) throws Exception {
		JarFile jf = new JarFile(jar);
		try {
			ZipEntry ze = jf.getEntry(entry);
			return ze == null ? null : jf.getInputStream(ze).readAllBytes();
		} finally {
			jf.close();
		}
	}
}
