package zenvizo.util;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

/**
 * Affichage des certificats X509.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class CertificateUtility {

	/**
	 * Text view of a certificate: subject, issuer, serial number and validity; with details, also
	 * the key algorithm and the SHA-1 fingerprint; with pem, the encoded certificate.
	 */
	public static String viewCertificate(X509Certificate cert, boolean details, boolean pem) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append("subject=").append(cert.getSubjectX500Principal().getName()).append('\n');
		sb.append("issuer=").append(cert.getIssuerX500Principal().getName()).append('\n');
		sb.append("serial=").append(cert.getSerialNumber().toString(16)).append('\n');
		sb.append("not-before=").append(sdf.format(cert.getNotBefore()));
		sb.append(" not-after=").append(sdf.format(cert.getNotAfter())).append('\n');
		try {
			if (details) {
				sb.append("key=").append(cert.getPublicKey().getAlgorithm()).append(" sha1=");
				for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()))
					sb.append(String.format("%02X", b & 0xff));
				sb.append('\n');
			}
			if (pem) {
				sb.append("-----BEGIN CERTIFICATE-----\n");
				sb.append(java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cert.getEncoded()));
				sb.append("\n-----END CERTIFICATE-----\n");
			}
		} catch (Exception e) {
			sb.append(e).append('\n');
		}
		return sb.toString();
	}
}
