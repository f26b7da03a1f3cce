package zenvizo.mssante.smtp;

import java.io.File;

import zenvizo.util.ClassVersion;

/**
 * Stand-in for the MSSante SMTP proxy (a program this project lacks) that SshAdmin finds among the
 * running threads: a thread, started as an external of the SSH server, that holds its whitelist
 * file, its send folder, the port of its IMAP server and the times of its last received and sent connections
 * (never, here).
 */
@ClassVersion(date="15/12/2026", reason="stand-in")
public class SmtpProxy extends Thread {
	String listeBlancheMSSante;
	File smtpSendDirectory;
	int imapPort = 143;

	@Override
	public void run() {
		try {
			Thread.sleep(Long.MAX_VALUE);
		}
		catch (InterruptedException e) {
		}
	}

	public String getListeBlancheMSSante() {
		return listeBlancheMSSante;
	}

	public void setListeBlancheMSSante(String listeBlancheMSSante) {
		this.listeBlancheMSSante = listeBlancheMSSante;
	}

	public File getSmtpSendDirectory() {
		return smtpSendDirectory;
	}

	public void setSmtpSendDirectory(File smtpSendDirectory) {
		this.smtpSendDirectory = smtpSendDirectory;
	}

	public long getLastRcvCnxTime() {
		return 0;
	}

	public long getLastSndCnxTime() {
		return 0;
	}

	public int getImapPort() {
		return imapPort;
	}

	public void setImapPort(int imapPort) {
		this.imapPort = imapPort;
	}
}
