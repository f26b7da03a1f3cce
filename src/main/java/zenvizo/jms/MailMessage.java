/*
 * Builds a simple text mail and writes it to a file in RFC 822 form. The setters collect headers
 * and body. writeTo builds a JavaMail MimeMessage on a Session with empty properties, since
 * nothing is sent, and serializes it. When values are missing at write time, the sent date is now
 * and a null text gives an empty body; subject and text use UTF-8 unless textCharset is changed.
 */
package zenvizo.jms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import zenvizo.util.ClassVersion;

/**
 * Message texte simple, &#233;crit au format RFC 822 (en-t&#234;tes et corps) pour la file d'un MTA.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MailMessage {
	private String messageId;
	private String fromAddress;
	private String toAddress;
	private Date date;
	private String subject;
	private String text;
	private String textCharset = "UTF-8";

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTextCharset(String textCharset) {
		this.textCharset = textCharset;
	}

	/**
	 * Plusieurs destinataires sont s&#233;par&#233;s par des virgules.
	 */
	public void writeTo(File f) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			MimeMessage mm = new MimeMessage(Session.getInstance(new Properties())) {
				// MimeMessage.writeTo saves changes first, and that calls updateMessageID; this
				// override keeps a Message-ID supplied by the caller instead of a generated one.
				@Override
				protected void updateMessageID() throws MessagingException {
					if (messageId != null) setHeader("Message-ID", messageId);
					else super.updateMessageID();
				}
			};
			if (fromAddress != null) mm.setFrom(new InternetAddress(fromAddress));
			// toAddress may hold several comma-separated addresses; a malformed one throws
			// AddressException, which is reported as an IOException.
			mm.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(toAddress));
			mm.setSentDate(date != null ? date : new Date());
			mm.setSubject(subject, textCharset);
			mm.setText(text == null ? "" : text, textCharset);
			mm.writeTo(out);
		}
		catch(MessagingException e) {
			// Wrapping keeps the IOException-only signature. Because the file was opened first, a
			// failure here can leave a partly written file.
			throw new IOException(e);
		}
	}
}
