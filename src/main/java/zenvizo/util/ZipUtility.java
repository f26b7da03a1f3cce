package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Compression gzip et zip de fichiers.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ZipUtility {

	/**
	 * gzips src into dest
	 */
	public static void Gzip(File src, File dest) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new GZIPOutputStream(new FileOutputStream(dest))) {
			in.transferTo(out);
		}
	}

	/**
	 * adds the file as entry to the zip, created if missing; an entry of the same name is replaced
	 * @param deleteFile deletes the file once added
	 */
	public static void AddToZip(File file, String entry, File zip, boolean deleteFile) throws IOException {
		File tmp = new File(zip.getPath() + ".tmp");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
			if (zip.exists()) {
				try (ZipFile old = new ZipFile(zip)) {
					for (Enumeration<? extends ZipEntry> e = old.entries(); e.hasMoreElements();) {
						ZipEntry ze = e.nextElement();
						if (!ze.getName().equals(entry)) {
							out.putNextEntry(new ZipEntry(ze.getName()));
							old.getInputStream(ze).transferTo(out);
						}
					}
				}
			}
			out.putNextEntry(new ZipEntry(entry));
			Files.copy(file.toPath(), out);
		}
		Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (deleteFile) {
			file.delete();
		}
	}

	/**
	 * Writes the unpacked content of the gzip file in into out.
	 */
	public static void Gunzip(File in, File out) throws IOException {
		try (InputStream is = new GZIPInputStream(new FileInputStream(in)); OutputStream os = new FileOutputStream(out)) {
			is.transferTo(os);
		}
	}
}
