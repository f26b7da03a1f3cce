/*
 * Pluggable contract for sending one plain-text mail. Implementations send it and return the
 * server's reply, or throw.
 */
package zenvizo.util;

/**
 * Envoi d'un mail texte (fournisseur d'envoi d&#233;clar&#233; par une sp&#233;cification de bean).
 * Null from, fromName, cc or bcc take the sender's defaults or are left out.
 *
 * @return the server's reply
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface MailSender {
	String sendMail(String from, String fromName, String to, String cc, String bcc, String subject, String body) throws Exception;
}
