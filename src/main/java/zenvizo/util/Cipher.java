/*
 * Encrypts and decrypts stored passwords with AES through getCipher. crypt returns uppercase hex
 * and decrypt reverses it, so both calls must be given the same key name.
 */
package zenvizo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

/**
 * Chiffrement sym&#233;trique des mots de passe stock&#233;s : AES sur une cl&#233; d&#233;riv&#233;e (SHA-256)
 * du nom de cl&#233;, texte chiffr&#233; en hexad&#233;cimal.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Cipher {

	private static javax.crypto.Cipher getCipher(int mode, String key) throws Exception {
		// SHA-256 of the key name gives 32 bytes. Only the first 16 are used below, which makes a
		// 128-bit AES key.
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, 0, 16, "AES"));
		return c;
	}

	public static String crypt(String key, String text) throws Exception {
		// PKCS5 padding rounds up to whole 16-byte blocks. A 6-byte password therefore gives 16
		// bytes, or 32 hex characters.
		byte[] b = getCipher(javax.crypto.Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}

	/**
	 * @throws UnsupportedOperationException when hex is no text that crypt made (a plain password)
	 */
	public static String decrypt(String key, String hex) throws Exception {
		try {
			// Integer division drops the last character of an odd-length hex text.
			byte[] b = new byte[hex.length() / 2];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			return new String(getCipher(javax.crypto.Cipher.DECRYPT_MODE, key).doFinal(b), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | java.security.GeneralSecurityException e) {
			throw new UnsupportedOperationException("not an encrypted text", e);
		}
	}
}
