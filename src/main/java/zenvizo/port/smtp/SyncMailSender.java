package zenvizo.port.smtp;

import zenvizo.util.ClassVersion;

/**
 * Port d'envoi SMTP synchrone. Le test de port ne fait que le charger par son nom : il lit lui-m&#234;me
 * ses propri&#233;t&#233;s (host, port, user, password, security, keystore, truststore, options) pour un
 * SmtpClient.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SyncMailSender {
}
