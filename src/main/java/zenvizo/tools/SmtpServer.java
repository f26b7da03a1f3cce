package zenvizo.tools;

import zenvizo.util.ClassVersion;

/**
 * Serveur SMTP : suites de chiffrement exig&#233;es par MSSant&#233;.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SmtpServer {
	public static String mssanteCipherSuitesCommaSeparated = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"
			+ "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,TLS_DHE_RSA_WITH_AES_128_GCM_SHA256";
}
