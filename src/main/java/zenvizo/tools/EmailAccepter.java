/*
 * A single callback taking one recipient address and answering with an int code.
 */
package zenvizo.tools;

import zenvizo.util.ClassVersion;

/**
 * Filtre des destinataires du serveur SMTP : returns one of the SmtpConnection ADDR_* codes, or
 * ADDR_DONO when it takes no decision.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface EmailAccepter {
	int acceptRcpt(String email);
}
