/*
 * File helpers. Beans go to and from XML through XMLJava and JavaXML, with files decoded and
 * written as UTF-8. Copies, directory removal and line-ending conversion work on the file system
 * directly. The copy methods report failure by returning null, while ToUnix and the XML reads let
 * IOException through.
 */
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
		// Read as UTF-8 whatever the platform default is, which matches what WriteFile writes.
		return FromXml(FileContent.getContentAsString(file, "UTF-8"), bean);
	}

	/** @return bean rempli avec le XML (un bean neuf si bean est null) */
	public static Object FromXml(String xml, Object bean) {
		XMLJava conv = new XMLJava();
		// Comments are kept while parsing, because the JavaClass comments that name bean classes
		// live in them.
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
		// A directory dest receives the copy under src's own name, so a.txt copied into out gives
		// out/a.txt.
		File target = dest.isDirectory() ? new File(dest, src.getName()) : dest;
		try {
			Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return target;
		} catch (IOException e) {
			// The error goes to standard error and null is returned, so callers must check the
			// result rather than catch.
			System.err.println("CopyFile " + src + " -> " + target + ": " + e);
			return null;
		}
	}

	/**
	 * @param overwrite replaces an existing target, else the copy is not made
	 * @return le fichier &#233;crit, null si la copie n'a pas &#233;t&#233; faite
	 */
	public static File CopyFile(File src, File dest, boolean overwrite) {
		File target = dest.isDirectory() ? new File(dest, src.getName()) : dest;
		// The target is resolved here too, so the existence test looks at the same file that
		// CopyFile will write.
		return !overwrite && target.exists() ? null : CopyFile(src, target);
	}

	/**
	 * Vide le r&#233;pertoire dir de ses fichiers, et de ses sous-r&#233;pertoires si recursive, puis le retire
	 * sauf si keepDirectory.
	 * @return true si tout a &#233;t&#233; retir&#233;
	 */
	public static boolean RemoveDirectory(File dir, boolean keepDirectory, boolean recursive) {
		boolean ok = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Without recursive, a subdirectory is left in place and makes the result false.
				// The && skips the recursive call entirely.
				if (f.isDirectory())
					ok &= recursive && RemoveDirectory(f, false, true);
				else
					ok &= f.delete();
			}
		}
		// dir.delete() runs before ok is read, so removal is still attempted after an earlier
		// failure. It fails while the directory is not empty.
		return keepDirectory ? ok : dir.delete() && ok;
	}

	/**
	 * Remplace les fins de ligne CRLF par LF.
	 * @param dest le fichier &#233;crit, ou null pour convertir src sur place
	 * @param overwrite sinon, un dest qui existe d&#233;j&#224; est laiss&#233; tel quel
	 * @return le fichier &#233;crit, ou null s'il n'a pas &#233;t&#233; &#233;crit
	 */
	public static File ToUnix(File src, File dest, boolean overwrite) throws IOException {
		File target = dest == null ? src : dest;
		// Tested before reading, so a dest that may not be overwritten is left untouched. With
		// dest null, src is rewritten in place whatever overwrite says.
		if (dest != null && dest.exists() && !overwrite) return null;
		// ISO-8859-1 maps each byte to one char and back. Every byte except CR LF pairs is
		// therefore written unchanged, whatever the file's real encoding.
		String s = new String(Files.readAllBytes(src.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
		Files.write(target.toPath(), s.replace("\r\n", "\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		return target;
	}
}
