package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Classes d'un paquetage trouv&#233;es dans le class path (dossiers et jars) du class-loader du thread.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class PackageContent {

	/**
	 * Classes de premier niveau du paquetage (ni sous-paquetages, ni classes internes); tableau vide si
	 * le paquetage est absent.
	 */
	public static Class[] getClasses(String packageName) throws IOException, ClassNotFoundException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		String path = packageName.replace('.', '/');
		ArrayList<String> names = new ArrayList<String>();
		for (Enumeration<URL> en = cl.getResources(path); en.hasMoreElements();) {
			URL url = en.nextElement();
			if ("jar".equals(url.getProtocol())) {
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				for (Enumeration<JarEntry> je = jar.entries(); je.hasMoreElements();) {
					String n = je.nextElement().getName();
					if (n.startsWith(path + "/") && n.indexOf('/', path.length() + 1) < 0)
						names.add(n.substring(path.length() + 1));
				}
			} else {
				String[] l = new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8")).list();
				if (l != null)
					for (String n : l)
						names.add(n);
			}
		}
		ArrayList<Class> classes = new ArrayList<Class>();
		for (String n : names) {
			if (n.endsWith(".class") && n.indexOf('$') < 0)
				classes.add(Class.forName(packageName + "." + n.substring(0, n.length() - 6), false, cl));
		}
		return classes.toArray(new Class[0]);
	}
}
