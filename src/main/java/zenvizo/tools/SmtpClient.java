package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.StringUtility;

/**
 * Agent MTA : les messages mis en file (queueMail) dans directory sont remis au serveur SMTP
 * smtpHost:smtpPort (security 0 : clair, 2 : STARTTLS, 3 : SSL ; authentification si smtpUser).
 * Chaque message est un fichier .eml avec son enveloppe (.env : exp&#233;diteur puis destinataires). Un
 * message non remis reste en file jusqu'&#224; maxDeliveryDelay, puis il est abandonn&#233; (avec un avis au
 * postmaster si sendMailerDaemonOnError). Le thread parcourt la file chaque minute, ou d&#232;s qu'on le
 * r&#233;veille (notifyAll).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SmtpClient extends Thread {
	private boolean running = true;
	private boolean mtaAgentMode;
	private boolean silentScan;
	private boolean ignoreQuitResponseError;
	private boolean sendMailerDaemonOnError;
	private String postmasterMtaServer;
	private String postmaster;
	private String postmasterFrom;
	private long maxDeliveryDelay = 30 * 60000l;
	private int jamWarningPoint;
	private long jamWarningPointAlertInterval = 3600000l;
	private long jamWarningPointScanPeriod = 4 * 3600000l;
	private long lastJamAlert;
	private String smtpHost = "127.0.0.1";
	private int smtpPort = 25;
	private String smtpUser;
	private String smtpPassword;
	private int security;
	private String sslSocketFactory;
	private File directory;

	public SmtpClient(String name) {
		super(name);
		setDaemon(true);
	}

	public void setMtaAgentMode(boolean mtaAgentMode) {
		this.mtaAgentMode = mtaAgentMode;
	}

	public void setSilentScan(boolean silentScan) {
		this.silentScan = silentScan;
	}

	public void setIgnoreQuitResponseError(boolean ignoreQuitResponseError) {
		this.ignoreQuitResponseError = ignoreQuitResponseError;
	}

	public void setSendMailerDaemonOnError(boolean sendMailerDaemonOnError) {
		this.sendMailerDaemonOnError = sendMailerDaemonOnError;
	}

	public void setPostmasterMtaServer(String postmasterMtaServer) {
		this.postmasterMtaServer = postmasterMtaServer;
	}

	public void setPostmaster(String postmaster) {
		this.postmaster = postmaster;
	}

	public void setPostmasterFrom(String postmasterFrom) {
		this.postmasterFrom = postmasterFrom;
	}

	public void setMaxDeliveryDelay(String maxDeliveryDelay) {
		this.maxDeliveryDelay = DateUtil.getDuration(maxDeliveryDelay);
	}

	public void setJamWarningPoint(int jamWarningPoint) {
		this.jamWarningPoint = jamWarningPoint;
	}

	public void setJamWarningPointAlertInterval(String interval) {
		this.jamWarningPointAlertInterval = DateUtil.getDuration(interval);
	}

	public void setJamWarningPointScanPeriod(String period) {
		this.jamWarningPointScanPeriod = DateUtil.getDuration(period);
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	/**
	 * Nom de classe d'une SSLSocketFactory ; "-" garde celle de la JVM.
	 */
	public void setSslSocketFactory(String sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	public void stopServer() {
		running = false;
	}

	/**
	 * Copie le message dans la file, avec son enveloppe ; to peut lister plusieurs adresses
	 * s&#233;par&#233;es par des virgules.
	 */
	public void queueMail(File message, String from, String to) throws IOException {
		String id = System.currentTimeMillis() + "_" + UUID.randomUUID();
		File env = new File(directory, id + ".env");
		Files.write(env.toPath(), ((from == null ? "" : from) + "\n" + to + "\n").getBytes(StandardCharsets.UTF_8));
		Files.copy(message.toPath(), new File(directory, id + ".eml").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public void run() {
		long lastScan = 0;
		while (running) {
			String[] list = directory.list((d, n) -> n.endsWith(".eml"));
			if (list == null) list = new String[0];
			Arrays.sort(list);
			if (!silentScan || list.length > 0) System.err.println(getName() + ": " + list.length + " mail(s) in queue " + directory);
			long now = System.currentTimeMillis();
			if (jamWarningPoint > 0 && list.length > jamWarningPoint && now - lastScan >= Math.min(jamWarningPointScanPeriod, jamWarningPointAlertInterval)
					&& now - lastJamAlert >= jamWarningPointAlertInterval) {
				lastJamAlert = now;
				System.err.println(getName() + " WARN: jam warning point reached (" + list.length + " mails in queue)");
			}
			lastScan = now;
			for (int i = 0; i < list.length && running; i++) {
				File eml = new File(directory, list[i]);
				File env = new File(directory, list[i].substring(0, list[i].length() - 4) + ".env");
				try {
					deliver(eml, env);
					eml.delete();
					env.delete();
				}
				catch(Exception e) {
					System.err.println(getName() + ": delivery of " + eml.getName() + " to " + smtpHost + ":" + smtpPort + " failed : " + e);
					if (now - eml.lastModified() > maxDeliveryDelay) {
						System.err.println(getName() + ": " + eml.getName() + " dropped after " + maxDeliveryDelay + " ms");
						if (sendMailerDaemonOnError && !StringUtility.isEmpty(postmaster) && !isMailerDaemon(env)) queueFailureNotice(eml, e);
						eml.delete();
						env.delete();
					}
				}
			}
			synchronized (this) {
				try {
					if (running) wait(60000l);
				}
				catch(InterruptedException e) {
					running = false;
				}
			}
		}
	}

	private boolean isMailerDaemon(File env) {
		try {
			return Files.readAllLines(env.toPath()).get(0).startsWith("MAILER-DAEMON");
		}
		catch(IOException e) {
			return false;
		}
	}

	private void queueFailureNotice(File eml, Exception cause) {
		try {
			File tmp = File.createTempFile("mailer_daemon_", ".eml");
			MimeMessage mm = new MimeMessage(Session.getInstance(new Properties()));
			mm.setFrom(new InternetAddress(!StringUtility.isEmpty(postmasterFrom) ? postmasterFrom : "MAILER-DAEMON"));
			mm.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(postmaster));
			mm.setSubject("Undelivered mail " + eml.getName());
			mm.setText("The mail " + eml.getName() + " could not be delivered to " + smtpHost + ":" + smtpPort + " : " + cause);
			try (java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
				mm.writeTo(out);
			}
			queueMail(tmp, "MAILER-DAEMON", postmaster);
			tmp.delete();
		}
		catch(Exception e) {
			System.err.println(getName() + ": can't queue failure notice : " + e);
		}
	}

	private void deliver(File eml, File env) throws Exception {
		java.util.List<String> lines = Files.readAllLines(env.toPath());
		String proto = security == 3 ? "smtps" : "smtp";
		Properties p = new Properties();
		p.put("mail." + proto + ".host", smtpHost);
		p.put("mail." + proto + ".port", String.valueOf(smtpPort));
		p.put("mail." + proto + ".from", lines.get(0).startsWith("MAILER-DAEMON") ? "" : lines.get(0));
		p.put("mail." + proto + ".connectiontimeout", "30000");
		p.put("mail." + proto + ".timeout", "60000");
		p.put("mail." + proto + ".quitwait", String.valueOf(!ignoreQuitResponseError));
		if (security == 2) p.put("mail.smtp.starttls.required", "true");
		if (!StringUtility.isEmpty(sslSocketFactory) && !"-".equals(sslSocketFactory)) p.put("mail." + proto + ".ssl.socketFactory.class", sslSocketFactory);
		boolean auth = !StringUtility.isEmpty(smtpUser);
		p.put("mail." + proto + ".auth", String.valueOf(auth));
		Session session = Session.getInstance(p);
		MimeMessage msg;
		try (InputStream in = new FileInputStream(eml)) {
			msg = new MimeMessage(session, in);
		}
		try (Transport t = session.getTransport(proto)) {
			if (auth) t.connect(smtpHost, smtpPort, smtpUser, smtpPassword);
			else t.connect();
			t.sendMessage(msg, InternetAddress.parse(lines.get(1)));
		}
	}
}
