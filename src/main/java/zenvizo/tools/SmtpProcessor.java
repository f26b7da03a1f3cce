/*
 * Contract between an SMTP connection and whatever handles its mail; getProcessError() only makes
 * sense after process() on the same thread.
 */
package zenvizo.tools;

import java.io.File;

import zenvizo.util.ClassVersion;

/**
 * Traitement d'un mail re&#231;u par une SmtpConnection : file holds the message as received
 * (smtp_*.eml), to is a comma list of recipients. getProcessError() gives the error of the last
 * process() call in the calling thread, or null.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface SmtpProcessor {
	String process(File file, String from, String to, String ip, String domain);

	String getProcessError();
}
