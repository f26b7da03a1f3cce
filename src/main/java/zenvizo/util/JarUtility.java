package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Acc&#232;s au contenu des archives jar.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class JarUtility {

	/**
	 * Contenu de l'entr&#233;e name de l'archive, ou null si elle n'y est pas.
	 */
	public static byte[] getContent(File jar, String name) throws IOException {
		try (JarFile jf = new JarFile(jar)) {
			ZipEntry e = jf.getEntry(name);
			if (e == null) return null;
			try (InputStream in = jf.getInputStream(e)) {
				return in.readAllBytes();
			}
		}
	}
}
