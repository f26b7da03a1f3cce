/*
 * Tests a POP3 or IMAP account through JavaMail. checkMailbox builds session properties from the
 * account and the setters, connects, opens the folder, logs its message count and closes
 * everything. The setters must be called before checkMailbox. The OAuth2 values are read only when
 * the IMAP mechanism is XOAUTH2 and the account carries no access token; getOauth2Token then asks
 * the tenant's token endpoint. Every call appends its dialogue and errors to one shared buffer,
 * which nothing clears.
 */
package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import com.eclipsesource.json.Json;

import zenvizo.util.ClassVersion;
import zenvizo.util.MailAccount;
import zenvizo.util.StringUtility;

/**
 * Lecture d'une bo&#238;te POP3/IMAP (javax.mail) d'un MailAccount ; en IMAP XOAUTH2, le jeton est demand&#233;
 * au tenant Azure AD (client credentials) quand le compte n'en a pas. getTrace rend le dialogue.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Mail {
	private boolean debug;
	private String imapAuthMechanisms;
	private String oauth2TenantId;
	private String oauth2ClientId;
	private String oauth2ClientSecret;
	private final ByteArrayOutputStream trace = new ByteArrayOutputStream();

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setImapAuthMechanisms(String imapAuthMechanisms) {
		this.imapAuthMechanisms = imapAuthMechanisms;
	}

	public void setOauth2TenantId(String oauth2TenantId) {
		this.oauth2TenantId = oauth2TenantId;
	}

	public void setOauth2ClientId(String oauth2ClientId) {
		this.oauth2ClientId = oauth2ClientId;
	}

	public void setOauth2ClientSecret(String oauth2ClientSecret) {
		this.oauth2ClientSecret = oauth2ClientSecret;
	}

	public String getTrace() {
		return new String(trace.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Se connecte au compte, ouvre sa bo&#238;te (INBOX en POP3) et compte ses messages ; toute erreur est
	 * &#233;crite dans la trace puis relanc&#233;e.
	 * @param timeout d&#233;lai de connexion et de lecture en ms
	 * @param readOnly ouvre la bo&#238;te en lecture seule
	 */
	public void checkMailbox(MailAccount account, int timeout, boolean readOnly) throws Exception {
		PrintStream out = new PrintStream(trace, true, "UTF-8");
		// The protocol name gets an "s" suffix for SSL, so "imap" becomes "imaps", and every
		// property key below must use that same name for JavaMail to read it.
		String proto = account.getProto() + (account.isSsl() ? "s" : "");
		Properties p = new Properties();
		p.put("mail." + proto + ".connectiontimeout", String.valueOf(timeout));
		p.put("mail." + proto + ".timeout", String.valueOf(timeout));
		// Both account flags lead to the same STARTTLS property, which is set only when one of
		// them is true.
		if (account.isStartTls() || account.isTls())
			p.put("mail." + proto + ".starttls.enable", "true");
		String password = account.getPassword();
		if (!StringUtility.isEmpty(imapAuthMechanisms) && proto.startsWith("imap")) {
			p.put("mail." + proto + ".auth.mechanisms", imapAuthMechanisms);
			// Only a mechanism text equal to "XOAUTH2" (any case) swaps the password for a token;
			// a text naming several mechanisms keeps the account password.
			if ("XOAUTH2".equalsIgnoreCase(imapAuthMechanisms))
				password = !StringUtility.isEmpty(account.getOauth2AccessToken()) ? account.getOauth2AccessToken() : getOauth2Token();
		}
		Session session = Session.getInstance(p);
		session.setDebug(debug);
		session.setDebugOut(out);
		out.println("Trying to connect to " + account.toString());
		Store store = session.getStore(proto);
		try {
			store.connect(account.getHost(), account.getPort(), account.getUser(), password);
			// POP3 always opens INBOX; IMAP uses the account's mbox and falls back to INBOX when
			// mbox is empty.
			Folder f = store.getFolder(proto.startsWith("pop3") || StringUtility.isEmpty(account.getMbox()) ? "INBOX" : account.getMbox());
			f.open(readOnly ? Folder.READ_ONLY : Folder.READ_WRITE);
			out.println(f.getMessageCount() + " message(s) in " + f.getFullName());
			// false: closing the folder does not expunge messages marked as deleted.
			f.close(false);
		} catch (Exception e) {
			out.println("ERROR " + e);
			// The error is written to the trace and then rethrown unchanged, so the caller gets
			// both the log and the exception.
			throw e;
		} finally {
			// Runs even when connect failed; an exception thrown by close here would replace the
			// one from the try block.
			store.close();
			out.flush();
		}
	}

	/**
	 * Jeton d'acc&#232;s IMAP du tenant (client credentials).
	 */
	String getOauth2Token() throws Exception {
		URL url = new URL("https://login.microsoftonline.com/" + oauth2TenantId + "/oauth2/v2.0/token");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		// Client-credentials form body; each value is URL-encoded, so a secret holding & or =
		// cannot split the form.
		String body = "grant_type=client_credentials&scope=" + URLEncoder.encode("https://outlook.office365.com/.default", "UTF-8")
				+ "&client_id=" + URLEncoder.encode(oauth2ClientId, "UTF-8") + "&client_secret=" + URLEncoder.encode(oauth2ClientSecret, "UTF-8");
		try (OutputStream os = con.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// A status of 400 or above reads the error stream instead, so the server's error text can
		// go into the exception message.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			String res = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (con.getResponseCode() >= 400)
				throw new Exception("OAuth2 token refused : " + res);
			// Returns null when the JSON reply has no access_token field.
			return Json.parse(res).asObject().getString("access_token", null);
		}
	}
}
