/*
 * Reads or writes a whole file in one call. The String overloads go through the File ones and
 * Files.readAllBytes, and the charset overloads decode those same bytes.
 */
package zenvizo.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Lecture et &#233;criture du contenu entier d'un fichier.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class FileContent {

	public static byte[] getContent(String fileName) throws IOException {
		return getContent(new File(fileName));
	}

	public static byte[] getContent(File file) throws IOException {
		// The whole file is held in memory as one array.
		return Files.readAllBytes(file.toPath());
	}

	/** Lu dans le jeu de caract&#232;res par d&#233;faut. */
	public static String getContentAsString(String fileName) throws IOException {
		return new String(getContent(fileName));
	}

	public static String getContentAsString(File file) throws IOException {
		return new String(getContent(file));
	}

	public static String getContentAsString(String fileName, String charset) throws IOException {
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		return new String(getContent(fileName), charset);
	}

	public static String getContentAsString(File file, String charset) throws IOException {
		return new String(getContent(file), charset);
	}

	/** &#201;crit content dans fileName, dans charset (null : le jeu par d&#233;faut). */
	public static void setContent(String fileName, String content, String charset) throws IOException {
		// Files.write creates the file or truncates an existing one. An unknown charset name here
		// throws the unchecked UnsupportedCharsetException, unlike the read overloads.
		Files.write(new File(fileName).toPath(),
				content.getBytes(charset == null ? Charset.defaultCharset() : Charset.forName(charset)));
	}

	/** Copie le fichier src sur dst (remplac&#233;). */
	public static void copyContent(String src, String dst) throws IOException {
		// Without REPLACE_EXISTING, an existing dst would raise FileAlreadyExistsException.
		Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
