/*
 * Computes message digests and formats them as lowercase hex or Base64. String input is first
 * encoded with the given charset, and file and stream input goes through getSum, which reads in
 * blocks. Only the File overloads close what they open. Unknown algorithm or charset names become
 * IllegalStateException, so callers need no checked exception for them.
 */
package zenvizo.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;

/**
 * Empreintes {@link MessageDigest} (MD5, SHA-1, SHA-256...) de cha&#238;nes, d'octets, de fichiers et de flux,
 * en hexad&#233;cimal minuscule (comme md5sum) ou en Base64. Les flux sont lus par blocs.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DigestSum {

	static MessageDigest getDigest(String alg) {
		try {
			return MessageDigest.getInstance(alg);
		}
		catch (NoSuchAlgorithmException nsae) {
			throw new IllegalStateException(nsae.getMessage());
		}
	}

	static String toHex(byte[] sum) {
		StringBuilder sb = new StringBuilder(sum.length * 2);
		for (byte b : sum) {
			// Each byte gives two hex digits, and the & 0xF masks drop the sign extension of >> on
			// negative bytes: (byte)0xA5 is -91, -91 >> 4 is -6, and -6 & 0xF is 10, giving "a5".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	static byte[] getBytes(String str, String charset) {
		try {
			return str.getBytes(charset);
		}
		catch (UnsupportedEncodingException uee) {
			throw new IllegalStateException(uee.getMessage());
		}
	}

	public static String sum(String str, String charset, String alg) {
		return sum(getBytes(str, charset), alg);
	}

	public static String sum(byte[] input, String alg) {
		return toHex(getDigest(alg).digest(input));
	}

	public static String sumAsBase64(String str, String charset, String alg) {
		return sumAsBase64(getBytes(str, charset), alg);
	}

	public static String sumAsBase64(byte[] input, String alg) {
		return Base64Coder.encode(getDigest(alg).digest(input));
	}

	public static String getFileSum(File f, String alg) throws IOException {
		try (InputStream is = new FileInputStream(f)) {
			return getFileSum(is, alg);
		}
	}

	public static String getFileSumAsBase64(File f, String alg) throws IOException {
		try (InputStream is = new FileInputStream(f)) {
			return Base64Coder.encode(getSum(is, alg));
		}
	}

	public static String getFileSum(InputStream is, String alg) throws IOException {
		return toHex(getSum(is, alg));
	}

	/**
	 * Lit le flux jusqu'&#224; sa fin par blocs de 8 Ko, sans le fermer.
	 */
	public static byte[] getSum(InputStream is, String alg) throws IOException {
		MessageDigest md = getDigest(alg);
		// The buffering wrapper is never closed, so the caller's stream stays open after the sum.
		InputStream in = new BufferedInputStream(is);
		byte[] buf = new byte[8192];
		// read returns -1 only at end of stream; a read of 0 bytes adds nothing and loops again.
		for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
			md.update(buf, 0, n);
		}
		return md.digest();
	}
}
