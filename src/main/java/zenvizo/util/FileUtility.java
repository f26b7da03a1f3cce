package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;

/**
 * Fichiers : beans lus et &#233;crits en XML (XMLJava / JavaXML, les commentaires JavaClass donnent les
 * classes), &#233;criture et copie.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class FileUtility {

	/** @return le bean d&#233;crit par le fichier */
	public static Object ReadFromXml(File file) throws IOException {
		return ReadFromXml(file, null);
	}

	/** @return bean rempli avec le fichier (un bean neuf si bean est null) */
	public static Object ReadFromXml(File file, Object bean) throws IOException {
		return FromXml(FileContent.getContentAsString(file, "UTF-8"), bean);
	}

	/** @return bean rempli avec le XML (un bean neuf si bean est null) */
	public static Object FromXml(String xml, Object bean) {
		XMLJava conv = new XMLJava();
		conv.setFormat("ignore-comments=false");
		return conv.convert(xml, bean);
	}

	public static String ToXml(Object bean) {
		return (String) new JavaXML().convert(bean);
	}

	/** &#201;crit content en UTF-8. */
	public static void WriteFile(File file, String content) throws IOException {
		FileContent.setContent(file.getPath(), content, "UTF-8");
	}

	/**
	 * @param dest le fichier cible, ou un r&#233;pertoire (la copie y garde le nom de src)
	 * @return le fichier &#233;crit, null si la copie a &#233;chou&#233;
	 */
	public static File CopyFile(File src, File dest) {
		File target = dest.isDirectory() ? new File(dest, src.getName()) : dest;
		try {
			Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return target;
		} catch (IOException e) {
			System.err.println("CopyFile " + src + " -> " + target + ": " + e);
			return null;
		}
	}
}
