package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * T&#233;l&#233;chargement d'URL.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class URLUtility {

	/**
	 * Saves the content of url under dir, at the url's path (so that relative includes keep their
	 * place), and returns the saved file's path.
	 */
	public static String SaveContent(URL url, String dir) throws IOException {
		File base = new File(dir).getCanonicalFile();
		File file = new File(base, url.getPath()).getCanonicalFile();
		if (!file.getPath().startsWith(base.getPath() + File.separator))
			throw new IOException(url + " would be saved outside of " + dir);
		file.getParentFile().mkdirs();
		try (InputStream in = url.openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file.getPath();
	}
}
