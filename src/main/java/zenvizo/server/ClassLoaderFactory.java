/*
 * Builds the class loader for tools started outside the server, from the jar files found in the
 * lib folder under the zenvizo.home system property. When the property is unset, the folder is
 * missing or it holds no jar, callers get the class's own loader back.
 */
package zenvizo.server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import zenvizo.util.ClassVersion;

/**
 * Cr&#233;e les class-loaders des outils lanc&#233;s hors du Zenvizo Server.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ClassLoaderFactory {

	/**
	 * Loader over the jars of ${zenvizo.home}/lib when that folder exists, else the application's
	 * own loader.
	 */
	public static ClassLoader createClientClassLoader() throws MalformedURLException {
		ClassLoader parent = ClassLoaderFactory.class.getClassLoader();
		String home = System.getProperty("zenvizo.home");
		// listFiles returns null when the folder is missing or cannot be read, and the filter is
		// case-sensitive, so "a.JAR" is skipped.
		File[] jars = home == null ? null : new File(home, "lib").listFiles((d, n) -> n.endsWith(".jar"));
		if (jars == null || jars.length == 0)
			return parent;
		ArrayList<URL> urls = new ArrayList<URL>();
		for (File jar : jars)
			urls.add(jar.toURI().toURL());
		// The class's own loader is the parent, so classes it can already load win over copies in
		// the lib jars.
		return new URLClassLoader(urls.toArray(new URL[0]), parent);
	}
}
