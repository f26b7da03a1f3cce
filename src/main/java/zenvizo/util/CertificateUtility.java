/*
 * Builds a readable summary of an X509 certificate: subject, issuer, serial number and validity
 * dates, joined by newlines or, in compact mode, all on one line with " ; " between them.
 */
package zenvizo.util;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * Affichage des certificats X509.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class CertificateUtility {

	/**
	 * Sujet, &#233;metteur, num&#233;ro de s&#233;rie et validit&#233; ; avec details, l'empreinte SHA-1 ; en mode
	 * compact, sur une ligne.
	 */
	public static String viewCertificate(X509Certificate cert, boolean compact, boolean details) {
		String sep = compact ? " ; " : "\n";
		StringBuilder sb = new StringBuilder();
		sb.append("Subject: ").append(cert.getSubjectX500Principal().getName()).append(sep);
		sb.append("Issuer: ").append(cert.getIssuerX500Principal().getName()).append(sep);
		// BigInteger.toString(16) writes the serial in lowercase hex with no leading zeros.
		sb.append("Serial: ").append(cert.getSerialNumber().toString(16)).append(sep);
		sb.append("Valid: ").append(cert.getNotBefore()).append(" - ").append(cert.getNotAfter());
		if (details) {
			try {
				// Any failure, whether encoding the certificate or getting the digest, is caught
				// below. The fingerprint then shows as "?" and the rest of the summary is still
				// returned.
				byte[] d = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
				sb.append(sep).append("SHA1: ");
				// Each of the 20 digest bytes becomes two uppercase hex digits, with a colon
				// before every byte but the first, giving 59 characters.
				for (int i = 0; i < d.length; i++) sb.append(i > 0 ? ":" : "").append(String.format("%02X", d[i] & 0xff));
			}
			catch(Exception e) {
				sb.append(sep).append("SHA1: ?");
			}
		}
		return sb.toString();
	}
}
