package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import zenvizo.util.Base64Coder;
import zenvizo.util.ClassVersion;
import zenvizo.util.MailSender;
import zenvizo.util.StringUtility;

/**
 * Client SMTP : sends a mail file (as spooled by SmtpServer, smtp_*.eml) or a text mail to an SMTP
 * server, with AUTH PLAIN when a user is set. As the MTA agent of an SmtpServer it relays the
 * received mails to its smtp host and writes the postmaster notifications (MDN).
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
	String fromMapping;
	boolean mtaAgentMode;
	boolean debug;

	public SmtpClient() {
	}

	public SmtpClient(String name) {
		super(name);
	}

	/**
	 * Groups a comma list of addresses by domain (lower case); null gives an empty map.
	 */
	public static HashMap<String, ArrayList<String>> getDomains(String addresses) {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		String[] t = StringUtility.toArray(addresses, ",", true);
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
		try (Socket s = new Socket(smtpHost, smtpPort)) {
			s.setSoTimeout(60000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), "ISO-8859-1"));
			reply(in, 220);
			command(out, in, "EHLO " + java.net.InetAddress.getLocalHost().getHostName(), 250);
			if (!StringUtility.isEmpty(smtpUser))
				command(out, in, "AUTH PLAIN " + Base64Coder.encode("\000" + smtpUser + "\000" + smtpPassword), 235);
			command(out, in, "MAIL FROM:<" + (from == null ? "" : from) + ">", 250);
			for (String rcpt : StringUtility.toArray(to, ",", true))
				command(out, in, "RCPT TO:<" + rcpt + ">", 250);
			command(out, in, "DATA", 354);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(file), "ISO-8859-1"))) {
				String line;
				while ((line = br.readLine()) != null)
					out.print((line.startsWith(".") ? "." : "") + line + "\r\n");
			}
			String ret = command(out, in, ".", 250);
			command(out, in, "QUIT", 221);
			return ret;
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
		do {
			line = in.readLine();
			if (debug)
				System.err.println("<-- " + line);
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
				while ((line = br.readLine()) != null && line.length() > 0) {
					headers.append(line).append("\r\n");
					if (line.toLowerCase().startsWith("subject:"))
						subject = line.substring(8).trim();
				}
			}
			File mdn = File.createTempFile("mdn_", ".eml");
			try (PrintWriter pw = new PrintWriter(mdn, "UTF-8")) {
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
				if (cc != null)
					h = "Cc: " + cc + "\r\n" + h;
				pw.print(h + body.replace("\r\n", "\n").replace("\n", "\r\n") + "\r\n");
			}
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
				if (eq > 0 && m.substring(0, eq).trim().equalsIgnoreCase(from))
					return m.substring(eq + 1).trim();
			}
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

	public static void main(String[] args) throws Exception {
		SmtpClient c = new SmtpClient();
		String from = null, to = null;
		ArrayList<File> files = new ArrayList<File>();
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
				while ((line = br.readLine()) != null && line.length() > 0) {
					String l = line.toUpperCase();
					if (mf == null && l.startsWith("X-") && l.contains("-MAIL-FROM:"))
						mf = line.substring(line.indexOf(':') + 1).trim();
					else if (rt == null && l.startsWith("X-") && l.contains("-RCPT-TO:"))
						rt = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			System.out.println(f.getName() + " : " + c.send(f, mf, rt));
		}
	}
}
