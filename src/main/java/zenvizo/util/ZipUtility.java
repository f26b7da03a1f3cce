package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Compression gzip / zip de fichiers.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ZipUtility {

	/**
	 * Writes the unpacked content of the gzip file in into out.
	 */
	public static void Gunzip(File in, File out) throws IOException {
		try (InputStream is = new GZIPInputStream(new FileInputStream(in)); OutputStream os = new FileOutputStream(out)) {
			is.transferTo(os);
		}
	}
}
