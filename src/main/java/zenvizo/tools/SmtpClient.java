/*
 * Sends mail to an SMTP server in three ways. send speaks the SMTP dialogue itself over a plain or
 * TLS socket, and sendMail and createPostmasterMail write a temporary file and pass it to send.
 * sendRemote and the queue thread go through JavaMail. As a thread, queueMail drops .env and .eml
 * pairs into directory, and run delivers each pair through deliver, deleting it on success or
 * dropping it once it is older than maxDeliveryDelay. Host, port, credentials and security
 * settings are shared by every path.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509CertSelector;
import java.util.EnumSet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.mail.smtp.SMTPTransport;
import zenvizo.util.Base64Coder;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.MailSender;
import zenvizo.util.StringUtility;

/**
 * Client SMTP : sends a mail file (as spooled by SmtpServer, smtp_*.eml) or a text mail to an SMTP
 * server, with AUTH PLAIN when a user is set. As the MTA agent of an SmtpServer it relays the
 * received mails to its smtp host and writes the postmaster notifications (MDN).
 * <p>
 * As a thread (the MTA agent of JeeboxHub), the messages put in queue (queueMail) in directory are
 * delivered to smtpHost:smtpPort (security 0 : clair, 2 : STARTTLS, 3 : SSL ; authentification si
 * smtpUser). Chaque message est un fichier .eml avec son enveloppe (.env : exp&#233;diteur puis
 * destinataires). Un message non remis reste en file jusqu'&#224; maxDeliveryDelay, puis il est abandonn&#233;
 * (avec un avis au postmaster si sendMailerDaemonOnError). Le thread parcourt la file chaque minute, ou
 * d&#232;s qu'on le r&#233;veille (notifyAll).
 *
 * <pre>java zenvizo.tools.SmtpClient -h host [-p port] [-u user -w password] [-f from] [-t to,to] file.eml...</pre>
 * Without -f / -t, the sender and recipients are read from the X-...-MAIL-FROM and X-...-RCPT-TO
 * headers that the server writes (addZenvizoSmtpHeaders).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SmtpClient extends Thread implements MailSender {
	String smtpHost = "127.0.0.1";
	int smtpPort = 25;
	String smtpUser;
	String smtpPassword;
	/**
	 * Semicolon list of "from=mapped" pairs that getMappedFromAddress reads.
	 */
	String fromMapping;
	boolean mtaAgentMode;
	boolean debug;
	/**
	 * Cleared by stopServer or by an interrupt; run checks it before each scan, between deliveries
	 * and before pausing.
	 */
	private boolean running = true;
	/**
	 * When true, the queue count is printed only when the queue is not empty.
	 */
	private boolean silentScan;
	private boolean ignoreQuitResponseError;
	private boolean sendMailerDaemonOnError;
	private String postmasterMtaServer;
	private String postmaster;
	private String postmasterFrom;
	/**
	 * Age in ms after which an undeliverable message is dropped; 30 minutes by default, and
	 * setMaxDeliveryDelay sets it from a duration text.
	 */
	private long maxDeliveryDelay = 30 * 60000l;
	/**
	 * Queue size above which run prints a jam warning; 0 turns the warning off.
	 */
	private int jamWarningPoint;
	/**
	 * Least time between two jam warnings; one hour by default.
	 */
	private long jamWarningPointAlertInterval = 3600000l;
	/**
	 * Four hours by default; run takes the smaller of this value and the alert interval as the
	 * least gap since the previous warning.
	 */
	private long jamWarningPointScanPeriod = 4 * 3600000l;
	/**
	 * Starts at 0, so the first jam warning is never held back by the interval.
	 */
	private long lastJamAlert;
	/**
	 * 0 for plain, 2 for STARTTLS, 3 for implicit TLS; send and deliver treat any other value as
	 * plain.
	 */
	private int security;
	private String sslSocketFactory;
	private File directory;
	private boolean verbose;
	private boolean clientMode;
	/**
	 * Holds the dialogue of the last sendRemote, which resets it at the start of each call.
	 */
	private ByteArrayOutputStream traces = new ByteArrayOutputStream();
	private boolean internalTrace;
	private String keystore;
	private String keystorePassword;
	private String truststore;
	private String truststorePassword;
	private String options;
	private String securityMode;
	private String tlsProtocol;
	private String enabledCipherSuites;
	private boolean checkCertDate;
	private String ocspUrl;
	private boolean needClientAuth;
	/**
	 * Connect and read timeout in ms, used only by sendRemote.
	 */
	private int smtpTimeout = 30000;
	private boolean fake;
	private String from;
	private String rcptTo;


	public SmtpClient() {
	}

	public SmtpClient(String name) {
		super(name);
		// A daemon thread, so a running queue does not keep the JVM alive once the other threads
		// end.
		setDaemon(true);
	}

	/**
	 * Groups a comma list of addresses by domain (lower case); null gives an empty map.
	 */
	public static HashMap<String, ArrayList<String>> getDomains(String addresses) {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		String[] t = StringUtility.toArray(addresses, ",", true);
		// A null array from toArray ends here with the empty map.
		if (t == null)
			return map;
		for (String a : t) {
			String dom = a.substring(a.indexOf('@') + 1).toLowerCase();
			map.computeIfAbsent(dom, k -> new ArrayList<String>()).add(a);
		}
		return map;
	}

	/**
	 * Sends the mail file to the smtp host for the comma list of recipients (null or empty from
	 * gives the null sender &lt;&gt;).
	 *
	 * @return the server's reply to the end of DATA
	 * @throws IOException with the server's reply when a command is refused
	 */
	public String send(File file, String from, String to) throws IOException {
		// Security 3 starts in TLS; otherwise the socket is plain and is upgraded after STARTTLS
		// when security is 2. The try closes the socket on every exit.
		try (Socket s = security == 3 ? tlsSocketFactory().createSocket(smtpHost, smtpPort) : new Socket(smtpHost, smtpPort)) {
			// Each read waits at most 60 seconds, so a silent server ends in a
			// SocketTimeoutException instead of a hang.
			s.setSoTimeout(60000);
			// ISO-8859-1 maps each byte to one char and back, so message bytes pass through
			// readLine and print unchanged.
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), "ISO-8859-1"));
			reply(in, 220);
			command(out, in, "EHLO " + java.net.InetAddress.getLocalHost().getHostName(), 250);
			if (security == 2) {
				command(out, in, "STARTTLS", 220);
				// The TLS socket wraps the connected one with autoClose true; readers and writers
				// are rebuilt on it, and EHLO is sent again because the server drops the earlier
				// EHLO state after STARTTLS.
				Socket ts = tlsSocketFactory().createSocket(s, smtpHost, smtpPort, true);
				in = new BufferedReader(new InputStreamReader(ts.getInputStream(), "ISO-8859-1"));
				out = new PrintWriter(new java.io.OutputStreamWriter(ts.getOutputStream(), "ISO-8859-1"));
				command(out, in, "EHLO " + java.net.InetAddress.getLocalHost().getHostName(), 250);
			}
			if (!StringUtility.isEmpty(smtpUser))
				command(out, in, "AUTH PLAIN " + Base64Coder.encode("\000" + smtpUser + "\000" + smtpPassword), 235);
			command(out, in, "MAIL FROM:<" + (from == null ? "" : from) + ">", 250);
			// Each recipient gets its own RCPT TO and must be accepted with 250, so one refused
			// address aborts the whole send.
			for (String rcpt : StringUtility.toArray(to, ",", true))
				command(out, in, "RCPT TO:<" + rcpt + ">", 250);
			command(out, in, "DATA", 354);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(file), "ISO-8859-1"))) {
				String line;
				while ((line = br.readLine()) != null)
					out.print((line.startsWith(".") ? "." : "") + line + "\r\n");
			}
			// The lone dot ends DATA, and its 250 reply is what send returns.
			String ret = command(out, in, ".", 250);
			// QUIT must also get 221, or send throws even though the server has already accepted
			// the message.
			command(out, in, "QUIT", 221);
			return ret;
		}
	}

	/**
	 * Turns checked exceptions from createSSLContext into IOException so that send keeps its
	 * signature.
	 */
	private javax.net.ssl.SSLSocketFactory tlsSocketFactory() throws IOException {
		try {
			return createSSLContext().getSocketFactory();
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(e);
		}
	}

	private String command(PrintWriter out, BufferedReader in, String cmd, int expected) throws IOException {
		if (debug)
			System.err.println("--> " + (cmd.startsWith("AUTH") ? "AUTH PLAIN ***" : cmd));
		out.print(cmd + "\r\n");
		out.flush();
		return reply(in, expected);
	}

	private String reply(BufferedReader in, int expected) throws IOException {
		String line;
		// Reads a reply that may span several lines: a '-' after the three-digit code means more
		// lines follow, as in "250-SIZE" then "250 OK". The last line must begin with expected, or
		// it becomes the exception message.
		do {
			line = in.readLine();
			if (debug)
				System.err.println("<-- " + line);
			// A closed stream gives null, and this check inside the loop stops before
			// line.length() is reached.
			if (line == null)
				throw new IOException("connection closed by " + smtpHost + ":" + smtpPort);
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith("" + expected))
			throw new IOException(line);
		return line;
	}

	/**
	 * Sends to `to` a notification from `from` (empty: the null sender) telling `text` about the
	 * mail file, whose headers are quoted.
	 */
	public String createPostmasterMail(File file, String from, String to, String text) {
		try {
			StringBuilder headers = new StringBuilder();
			String subject = "";
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;
				// Reads only the header block, stopping at the first empty line; a folded subject
				// keeps just its first line, and substring(8) drops the "subject:" prefix in any
				// case.
				while ((line = br.readLine()) != null && line.length() > 0) {
					headers.append(line).append("\r\n");
					if (line.toLowerCase().startsWith("subject:"))
						subject = line.substring(8).trim();
				}
			}
			// The notice goes through a temporary file because send only takes files; finally
			// deletes it whether send succeeds or not.
			File mdn = File.createTempFile("mdn_", ".eml");
			try (PrintWriter pw = new PrintWriter(mdn, "UTF-8")) {
				// An empty from shows MAILER-DAEMON in the From header, while send uses the null
				// sender <> for the envelope.
				pw.print(header(StringUtility.isEmpty(from) ? "MAILER-DAEMON" : from, to, "Non remis : " + subject));
				pw.print(text + "\r\n\r\n--- en-tetes du message d'origine ---\r\n" + headers);
			}
			try {
				return send(mdn, from, to);
			} finally {
				mdn.delete();
			}
		} catch (Exception e) {
			System.err.println("SmtpClient.createPostmasterMail to " + to + " : " + e);
			return null;
		}
	}

	private static String header(String from, String to, String subject) {
		// Day and month names are fixed to US English whatever the JVM locale; the final empty
		// line separates the headers from the body.
		return "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject + "\r\nDate: "
				+ new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()) + "\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n";
	}

	@Override
	public String sendMail(String from, String fromName, String to, String cc, String bcc, String subject, String body) throws Exception {
		if (from == null)
			from = "postmaster@" + java.net.InetAddress.getLocalHost().getHostName();
		File f = File.createTempFile("mail_", ".eml");
		try {
			try (PrintWriter pw = new PrintWriter(f, "UTF-8")) {
				String h = header(fromName == null ? from : fromName + " <" + from + ">", to, subject);
				// Cc is written into the headers and Bcc never is; both still join the envelope
				// below, so Bcc recipients get the mail without being listed.
				if (cc != null)
					h = "Cc: " + cc + "\r\n" + h;
				// Normalizes line endings: CRLF first becomes LF, then every LF becomes CRLF, so
				// "a\r\nb\nc" ends up as "a\r\nb\r\nc".
				pw.print(h + body.replace("\r\n", "\n").replace("\n", "\r\n") + "\r\n");
			}
			// Envelope recipients are to, then cc, then bcc, joined by commas; for example, to "a"
			// and cc "b" give "a,b".
			String rcpt = to + (cc == null ? "" : "," + cc) + (bcc == null ? "" : "," + bcc);
			return send(f, from, rcpt);
		} finally {
			f.delete();
		}
	}

	/**
	 * Address used as the sender for `from` on the smtp host: its value in fromMapping
	 * ("from=mapped;..."), else from.
	 */
	public String getMappedFromAddress(String from) {
		String[] t = StringUtility.toArray(fromMapping, ";", true);
		if (t != null && from != null)
			for (String m : t) {
				int eq = m.indexOf('=');
				// Keys are trimmed and compared without regard to case, and eq > 0 skips entries
				// with no key; with "a@x=b@y;c@x=d@y", "A@X" maps to "b@y".
				if (eq > 0 && m.substring(0, eq).trim().equalsIgnoreCase(from))
					return m.substring(eq + 1).trim();
			}
		// With no mapping, no match or a null from, from is returned unchanged.
		return from;
	}

	public String getSmtpHost() { return smtpHost; }
	public void setSmtpHost(String smtpHost) { this.smtpHost = smtpHost; }
	public int getSmtpPort() { return smtpPort; }
	public void setSmtpPort(int smtpPort) { this.smtpPort = smtpPort; }
	public void setSmtpUser(String smtpUser) { this.smtpUser = smtpUser; }
	public void setSmtpPassword(String smtpPassword) { this.smtpPassword = smtpPassword; }
	public void setFromMapping(String fromMapping) { this.fromMapping = fromMapping; }
	public boolean isMtaAgentMode() { return mtaAgentMode; }
	public void setMtaAgentMode(boolean mtaAgentMode) { this.mtaAgentMode = mtaAgentMode; }
	public void setDebug(boolean debug) { this.debug = debug; }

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
		// The text is parsed by DateUtil.getDuration, and run reads the result as milliseconds.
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

	public void setSecurity(int security) {
		// Numeric form of the setting; unlike setSecurityMode, it leaves the securityMode text
		// unchanged.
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
		// Only clears the flag; the loop stops after the current delivery, or at the end of the
		// current pause, which lasts up to a minute unless the thread is notified.
		running = false;
	}

	/**
	 * Copie le message dans la file, avec son enveloppe ; to peut lister plusieurs adresses
	 * s&#233;par&#233;es par des virgules.
	 */
	public void queueMail(File message, String from, String to) throws IOException {
		// The id starts with the time in ms, so the sorted scan in run delivers older messages
		// first; the UUID keeps ids distinct within the same millisecond.
		String id = System.currentTimeMillis() + "_" + UUID.randomUUID();
		File env = new File(directory, id + ".env");
		// The envelope is written before the message, and run lists only .eml files, so it never
		// sees a message without its .env; a null from is stored as an empty first line.
		Files.write(env.toPath(), ((from == null ? "" : from) + "\n" + to + "\n").getBytes(StandardCharsets.UTF_8));
		// Copies under a .tmp name and then renames atomically, so the scan never picks up a
		// half-written .eml.
		File tmp = new File(directory, id + ".eml.tmp");
		Files.copy(message.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.move(tmp.toPath(), new File(directory, id + ".eml").toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	@Override
	public void run() {
		long lastScan = 0;
		while (running) {
			// Lists only finished .eml files; .env and .eml.tmp files are ignored.
			String[] list = directory.list((d, n) -> n.endsWith(".eml"));
			// list returns null when the folder is missing or unreadable; an empty array keeps the
			// loop running.
			if (list == null) list = new String[0];
			Arrays.sort(list);
			if (!silentScan || list.length > 0) System.err.println(getName() + ": " + list.length + " mail(s) in queue " + directory);
			long now = System.currentTimeMillis();
			// A warning needs a queue longer than jamWarningPoint, at least min(scan period, alert
			// interval) since lastScan, and at least the alert interval since the last alert. With
			// the defaults of 4 h and 1 h, both gaps are one hour, so a stuck queue warns at most
			// hourly.
			if (jamWarningPoint > 0 && list.length > jamWarningPoint && now - lastScan >= Math.min(jamWarningPointScanPeriod, jamWarningPointAlertInterval)
					&& now - lastJamAlert >= jamWarningPointAlertInterval) {
				lastJamAlert = now;
				System.err.println(getName() + " WARN: jam warning point reached (" + list.length + " mails in queue)");
				lastScan = now;
			}
			for (int i = 0; i < list.length && running; i++) {
				File eml = new File(directory, list[i]);
				// Replaces the trailing ".eml" (4 characters) with ".env", so id.eml pairs with
				// id.env.
				File env = new File(directory, list[i].substring(0, list[i].length() - 4) + ".env");
				try {
					deliver(eml, env);
					// Both files are removed only after a successful delivery; a failure leaves
					// them for the next scan.
					eml.delete();
					env.delete();
				}
				catch(Exception e) {
					System.err.println(getName() + ": delivery of " + eml.getName() + " to " + smtpHost + ":" + smtpPort + " failed : " + e);
					// Age is counted from the .eml modification time, which is when queueMail
					// copied it; with the default 30 minutes, a message still failing after that
					// is dropped.
					if (now - eml.lastModified() > maxDeliveryDelay) {
						System.err.println(getName() + ": " + eml.getName() + " dropped after " + maxDeliveryDelay + " ms");
						// A notice is queued only when enabled, when a postmaster is set and when
						// the failed mail is not itself from MAILER-DAEMON, so failing notices
						// never spawn further notices.
						if (sendMailerDaemonOnError && !StringUtility.isEmpty(postmaster) && !isMailerDaemon(env)) queueFailureNotice(eml, e);
						eml.delete();
						env.delete();
					}
				}
			}
			synchronized (this) {
				try {
					// Checking running inside the lock skips the pause when stopServer ran during
					// the scan; an interrupt also ends the loop.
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
			// The envelope's first line is the sender; an unreadable envelope counts as not a
			// daemon mail.
			return Files.readAllLines(env.toPath()).get(0).startsWith("MAILER-DAEMON");
		}
		catch(IOException e) {
			return false;
		}
	}

	private void queueFailureNotice(File eml, Exception cause) {
		// Builds a plain-text notice to postmaster and puts it back into the same queue with
		// envelope sender MAILER-DAEMON; errors are only printed.
		try {
			File tmp = File.createTempFile("mailer_daemon_", ".eml");
			MimeMessage mm = new MimeMessage(Session.getInstance(new Properties()));
			// postmasterFrom, when set, replaces MAILER-DAEMON in the From header only; the
			// envelope sender stays MAILER-DAEMON.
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
		// The envelope's first line is the sender and its second is the comma list of recipients,
		// so delivery follows the envelope, not the message headers.
		java.util.List<String> lines = Files.readAllLines(env.toPath());
		String proto = security == 3 ? "smtps" : "smtp";
		Properties p = new Properties();
		p.put("mail." + proto + ".host", smtpHost);
		p.put("mail." + proto + ".port", String.valueOf(smtpPort));
		// A MAILER-DAEMON envelope sender is replaced by an empty value for mail.<proto>.from.
		p.put("mail." + proto + ".from", lines.get(0).startsWith("MAILER-DAEMON") ? "" : lines.get(0));
		p.put("mail." + proto + ".connectiontimeout", "30000");
		p.put("mail." + proto + ".timeout", "60000");
		// With quitwait false, close does not wait for the QUIT reply, so ignoreQuitResponseError
		// keeps a bad reply there from failing the delivery.
		p.put("mail." + proto + ".quitwait", String.valueOf(!ignoreQuitResponseError));
		// Security 2 always gives proto "smtp", so this fixed key name matches the other keys.
		if (security == 2) p.put("mail.smtp.starttls.required", "true");
		// A name other than "-" is instantiated through BeanProperties.GetInitializedObject for
		// each delivery and given to JavaMail as the socket factory object.
		if (!StringUtility.isEmpty(sslSocketFactory) && !"-".equals(sslSocketFactory)) p.put("mail." + proto + ".ssl.socketFactory", BeanProperties.GetInitializedObject(sslSocketFactory));
		boolean auth = !StringUtility.isEmpty(smtpUser);
		p.put("mail." + proto + ".auth", String.valueOf(auth));
		Session session = Session.getInstance(p);
		MimeMessage msg;
		try (InputStream in = new FileInputStream(eml)) {
			msg = new MimeMessage(session, in);
		}
		// try-with-resources closes the transport whether sending succeeded or not.
		try (Transport t = session.getTransport(proto)) {
			if (auth) t.connect(smtpHost, smtpPort, smtpUser, smtpPassword);
			else t.connect();
			// With JavaMail's default settings, a refused recipient throws, and run counts that as
			// a failed delivery for the whole message.
			t.sendMessage(msg, InternetAddress.parse(lines.get(1)));
		}
	}

	public static void main(String[] args) throws Exception {
		SmtpClient c = new SmtpClient();
		String from = null, to = null;
		ArrayList<File> files = new ArrayList<File>();
		// An option that takes a value is honoured only when a value follows it; anything else,
		// including an unknown option or a trailing -h, is taken as a file name.
		for (int i = 0; i < args.length; i++) {
			if ("-h".equals(args[i]) && i < args.length - 1)
				c.setSmtpHost(args[++i]);
			else if ("-p".equals(args[i]) && i < args.length - 1)
				c.setSmtpPort(Integer.parseInt(args[++i]));
			else if ("-u".equals(args[i]) && i < args.length - 1)
				c.setSmtpUser(args[++i]);
			else if ("-w".equals(args[i]) && i < args.length - 1)
				c.setSmtpPassword(args[++i]);
			else if ("-f".equals(args[i]) && i < args.length - 1)
				from = args[++i];
			else if ("-t".equals(args[i]) && i < args.length - 1)
				to = args[++i];
			else if ("-d".equals(args[i]))
				c.setDebug(true);
			else
				files.add(new File(args[i]));
		}
		if (files.isEmpty()) {
			System.err.println("usage: SmtpClient -h host [-p port] [-u user -w password] [-f from] [-t to,to] [-d] file.eml...");
			return;
		}
		for (File f : files) {
			String mf = from, rt = to;
			try (BufferedReader br = new BufferedReader(new FileReader(f))) {
				String line;
				// Without -f or -t, the header block is searched (in any case) for X-...-MAIL-FROM
				// and X-...-RCPT-TO; the first match of each wins, and the text after the first
				// colon is used.
				while ((line = br.readLine()) != null && line.length() > 0) {
					String l = line.toUpperCase();
					if (mf == null && l.startsWith("X-") && l.contains("-MAIL-FROM:"))
						mf = line.substring(line.indexOf(':') + 1).trim();
					else if (rt == null && l.startsWith("X-") && l.contains("-RCPT-TO:"))
						rt = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			// Each file gets its own connection and the server's final reply is printed; an
			// exception stops the remaining files.
			System.out.println(f.getName() + " : " + c.send(f, mf, rt));
		}
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Le dialogue de sendRemote n'est que gard&#233; pour getTraces, sans &#234;tre aussi &#233;crit sur stderr.
	 */
	public void setInternalTrace() {
		internalTrace = true;
	}

	/**
	 * Dialogue du dernier sendRemote.
	 */
	public String getTraces() {
		return new String(traces.toByteArray(), StandardCharsets.UTF_8);
	}

	public boolean isClientMode() {
		return clientMode;
	}

	public void setClientMode(boolean clientMode) {
		this.clientMode = clientMode;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getTruststore() {
		return truststore;
	}

	public void setTruststore(String truststore) {
		this.truststore = truststore;
	}

	public String getTruststorePassword() {
		return truststorePassword;
	}

	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getSecurityMode() {
		return securityMode;
	}

	/**
	 * "ssl", "smtps" ou "3" : TLS implicite ; "starttls", "tls" ou "2" : STARTTLS ; sinon clair.
	 */
	public void setSecurityMode(String securityMode) {
		this.securityMode = securityMode;
		// Case and surrounding spaces are ignored, so " STARTTLS " gives 2, "smtps" gives 3, and
		// null or "none" gives 0; the raw text is kept for getSecurityMode.
		String m = securityMode == null ? "" : securityMode.trim().toLowerCase();
		security = m.equals("ssl") || m.equals("smtps") || m.equals("3") ? 3 : m.equals("starttls") || m.equals("tls") || m.equals("2") ? 2 : 0;
	}

	public String getTlsProtocol() {
		return tlsProtocol;
	}

	public void setTlsProtocol(String tlsProtocol) {
		this.tlsProtocol = tlsProtocol;
	}

	public String getEnabledCipherSuites() {
		return enabledCipherSuites;
	}

	public void setEnabledCipherSuites(String enabledCipherSuites) {
		this.enabledCipherSuites = enabledCipherSuites;
	}

	public boolean isCheckCertDate() {
		return checkCertDate;
	}

	public void setCheckCertDate(boolean checkCertDate) {
		this.checkCertDate = checkCertDate;
	}

	public String getOcspUrl() {
		return ocspUrl;
	}

	public void setOcspUrl(String ocspUrl) {
		this.ocspUrl = ocspUrl;
	}

	public boolean isNeedClientAuth() {
		return needClientAuth;
	}

	public void setNeedClientAuth(boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
	}

	public int getSmtpTimeout() {
		return smtpTimeout;
	}

	public void setSmtpTimeout(int smtpTimeout) {
		this.smtpTimeout = smtpTimeout;
	}

	public boolean isFake() {
		return fake;
	}

	/**
	 * Dialogue jusqu'&#224; RCPT TO puis RSET, sans envoyer de message.
	 */
	public void setFake(boolean fake) {
		this.fake = fake;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getRcptTo() {
		return rcptTo;
	}

	public void setRcptTo(String rcptTo) {
		this.rcptTo = rcptTo;
	}

	/**
	 * Remet le message file de from &#224; rcptTo (liste s&#233;par&#233;e par des virgules) au serveur ; en mode
	 * fake ou sans fichier, s'arr&#234;te apr&#232;s RCPT TO. Le dialogue va dans les traces.
	 * @return false si la connexion &#233;choue ou si le serveur refuse (la cause est dans les traces)
	 */
	public boolean sendRemote(File file) throws Exception {
		// The trace starts empty on each call, so getTraces shows only this dialogue.
		traces.reset();
		PrintStream out = new PrintStream(traces, true, "UTF-8");
		String proto = security == 3 ? "smtps" : "smtp";
		SMTPTransport t = null;
		try {
			Properties p = new Properties();
			p.put("mail." + proto + ".connectiontimeout", String.valueOf(smtpTimeout));
			p.put("mail." + proto + ".timeout", String.valueOf(smtpTimeout));
			if (security == 2) {
				// STARTTLS is both enabled and required, so a server that lacks it fails the call
				// instead of sending in clear.
				p.put("mail.smtp.starttls.enable", "true");
				p.put("mail.smtp.starttls.required", "true");
			}
			if (security != 0) {
				// Both TLS modes take their socket factory from createSSLContext, so the keystore,
				// truststore and OCSP settings apply. Comma lists become the space lists JavaMail
				// expects, so "TLSv1.2,TLSv1.3" gives "TLSv1.2 TLSv1.3".
				p.put("mail." + proto + ".ssl.socketFactory", createSSLContext().getSocketFactory());
				if (!StringUtility.isEmpty(tlsProtocol)) p.put("mail." + proto + ".ssl.protocols", tlsProtocol.replace(',', ' '));
				// Cipher suite lists may be separated by commas or semicolons.
				if (!StringUtility.isEmpty(enabledCipherSuites)) p.put("mail." + proto + ".ssl.ciphersuites", enabledCipherSuites.replace(',', ' ').replace(';', ' '));
			}
			boolean auth = !StringUtility.isEmpty(smtpUser);
			p.put("mail." + proto + ".auth", String.valueOf(auth));
			p.put("mail." + proto + ".from", from == null ? "" : from);
			Session session = Session.getInstance(p);
			// The JavaMail protocol dialogue reaches traces only when debug or verbose is on;
			// otherwise traces hold only this method's own lines.
			session.setDebug(debug || verbose);
			session.setDebugOut(out);
			out.println("Connecting to " + proto + "://" + smtpHost + ":" + smtpPort + (auth ? " as " + smtpUser : ""));
			t = (SMTPTransport) session.getTransport(proto);
			// User and password are null when auth is off; with auth on, JavaMail logs in during
			// connect.
			t.connect(smtpHost, smtpPort, auth ? smtpUser : null, auth ? smtpPassword : null);
			// Fake or fileless runs check that the server accepts the sender and each recipient,
			// then RSET cancels the transaction so nothing is sent.
			if (fake || file == null) {
				t.issueCommand("MAIL FROM:<" + (from == null ? "" : from) + ">", 250);
				// Each recipient is trimmed before RCPT TO.
				for (String rcpt : StringUtility.toArray(rcptTo, ",", false))
					t.issueCommand("RCPT TO:<" + rcpt.trim() + ">", 250);
				t.issueCommand("RSET", 250);
			}
			else {
				try (InputStream in = new FileInputStream(file)) {
					MimeMessage msg = new MimeMessage(session, in);
					// Recipients come from rcptTo rather than from the message's own headers; the
					// envelope sender is the from property set above.
					t.sendMessage(msg, InternetAddress.parse(rcptTo));
				}
			}
			return true;
		}
		catch(Exception e) {
			// Failures are not rethrown: the cause is written to the trace and the call returns
			// false.
			out.println("ERROR " + e);
			return false;
		}
		finally {
			try {
				// Close errors are swallowed so they cannot replace the returned result.
				if (t != null) t.close();
			}
			catch(Exception ignore) {
			}
			out.flush();
			// Unless setInternalTrace was called, the whole trace is also copied to stderr.
			if (!internalTrace)
				System.err.print(getTraces());
		}
	}

	/**
	 * Contexte TLS : certificat client du keystore (exig&#233; si needClientAuth), confiance dans le
	 * truststore (sinon celle de la JVM), avec contr&#244;le OCSP par ocspUrl s'il est donn&#233;.
	 */
	SSLContext createSSLContext() throws Exception {
		KeyManagerFactory kmf = null;
		// Client keys come only from a keystore; needClientAuth turns a missing keystore into an
		// error instead of connecting without a certificate.
		if (!StringUtility.isEmpty(keystore)) {
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password opens the store and unlocks its private keys.
			kmf.init(loadKeyStore(keystore, keystorePassword), keystorePassword == null ? null : keystorePassword.toCharArray());
		}
		else if (needClientAuth) {
			throw new IllegalStateException("a client certificate is needed : no keystore");
		}
		TrustManagerFactory tmf = null;
		// Without a truststore, tmf stays null and the context uses the platform's default trust
		// managers.
		if (!StringUtility.isEmpty(truststore)) {
			tmf = TrustManagerFactory.getInstance("PKIX");
			KeyStore ts = loadKeyStore(truststore, truststorePassword);
			if (!StringUtility.isEmpty(ocspUrl)) {
				// The truststore certificates become the trust anchors and the revocation checker
				// asks ocspUrl. NO_FALLBACK stops it from turning to CRLs when OCSP fails, so an
				// unreachable responder fails the handshake.
				PKIXBuilderParameters pbp = new PKIXBuilderParameters(ts, new X509CertSelector());
				PKIXRevocationChecker rc = (PKIXRevocationChecker) java.security.cert.CertPathBuilder.getInstance("PKIX").getRevocationChecker();
				rc.setOcspResponder(new URI(ocspUrl));
				rc.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));
				pbp.addCertPathChecker(rc);
				pbp.setRevocationEnabled(true);
				tmf.init(new CertPathTrustManagerParameters(pbp));
			}
			else {
				tmf.init(ts);
			}
		}
		// A single protocol name selects that context, such as "TLSv1.3"; an empty value or a
		// comma list falls back to "TLS", and sendRemote applies the list through ssl.protocols.
		SSLContext ctx = SSLContext.getInstance(StringUtility.isEmpty(tlsProtocol) || tlsProtocol.indexOf(',') >= 0 ? "TLS" : tlsProtocol);
		// Null managers let the context use its defaults, and the null SecureRandom picks the
		// default source.
		ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
		return ctx;
	}

	private static KeyStore loadKeyStore(String file, String password) throws Exception {
		// Uses the JVM's default keystore type, so the file must be in that format; a null
		// password loads the store without an integrity check.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password == null ? null : password.toCharArray());
		}
		return ks;
	}
}
