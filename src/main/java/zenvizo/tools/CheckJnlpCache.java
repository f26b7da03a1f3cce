/*
 * Completes a compilation class path under JNLP by appending the local files behind the URLs of
 * the application class loader.
 */
package zenvizo.tools;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

import zenvizo.util.ClassVersion;

/**
 * Class path de compilation sous JNLP : les jars de l'application y sont dans le cache local du client,
 * hors du java.class.path.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class CheckJnlpCache {

	/**
	 * Hors JNLP, le class path est rendu tel quel. Sous JNLP, les fichiers locaux des jars du class-loader
	 * de l'application qui n'y sont pas encore y sont ajout&#233;s.
	 */
	public String checkURLClassPath(String cp) {
		if (!JnlpTools.isJnlpEnvironment() || !(getClass().getClassLoader() instanceof URLClassLoader))
			return cp;
		StringBuilder sb = new StringBuilder(cp == null ? "" : cp);
		for (URL url : ((URLClassLoader) getClass().getClassLoader()).getURLs()) {
			if (!"file".equals(url.getProtocol()))
				continue;
			String f;
			try {
				// toURI decodes escapes such as %20 in the file name; when the URL is not a valid
				// URI, its raw path is used as is.
				f = new File(url.toURI()).getPath();
			} catch (URISyntaxException | IllegalArgumentException e) {
				f = new File(url.getPath()).getPath();
			}
			// The test is a plain substring search, so a file already named anywhere in sb, even
			// inside a longer path, is not added again.
			if (sb.indexOf(f) < 0)
				sb.append(sb.length() > 0 ? File.pathSeparator : "").append(f);
		}
		return sb.toString();
	}
}
