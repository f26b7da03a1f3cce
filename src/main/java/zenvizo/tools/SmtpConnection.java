/*
 * Serves one SMTP session per thread. It reads client command lines, dispatches each to a handler
 * that checks session state and writes numbered replies, and on DATA spools the message to a
 * temporary file and hands it to a processor. Given a connected socket, it serves that socket
 * once. Given a server socket, it loops accepting clients and serving each in turn until shut
 * down. The handlers share mutable session state (sender, recipients, last command, auth and TLS
 * flags, deferred pipelined replies); resetCommands clears it per transaction or per connection,
 * and endConnection clears it after the socket closes. When a parent server is set, pausing, IP
 * filtering, recipient lookup, authentication and logging are delegated to it, and local defaults
 * apply otherwise.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.IDN;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.cert.CertificateException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import zenvizo.util.Base64Coder;
import zenvizo.util.BeanProperties;
import zenvizo.util.CertificateUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

import sun.security.provider.certpath.OCSP;

@ClassVersion(date = { "28/09/2011", "30/11/2012", "23/01/2013", "10/01/2014", "28/02/2014", "25/11/2014", "28/01/2015", "27/05/2016",
		"07/09/2017", "14/11/2017", "22/03/2018", "23/05/2019", "27/06/2019", "18/09/2020", "13/04/2021", "19/04/2021", "27/07/2021", "04/08/2021",
		"09/08/2021", "22/09/2021", "11/10/2021", "18/12/2021", "12/01/2022", "01/07/2022", "19/07/2022", "24/08/2022", "07/09/2022", "08/10/2022",
		"19/10/2022", "19/10/2022", "21/10/2022" }, reason = { "bug fixed : handling several RCPT-TO",
				"email address interdit@xxx is never allowed if usersTab is empty", "jdbc repository",
				"processor mode : accept done in run()", "smtp server refuse connection when paused", "addSmtpHeaders",
				"MAIL FROM resets previous RCPT", "MAX_RSET_WITHOUT_DATA", "enableIdn",
				"bug fixed in handleData : see RFC 821 section 4.5.2 - 2)", "handle username in auth-login parameter",
				"handleEhlo() : login disabled before starttls if security==SmtpClient.SECURITY_TLS",
				"handleMailFrom() : add SMTP Service Extension for Message Size Declaration (RFC1870) + handleData : add CRLF in msg size calculation",
				"using auth command if disabled in strict mode causes communication interuption with a 'i can break the rules to' message",
				"handleStartTLS : remove use of TLSv1 + -DSMTP_SERVER_TLS_PROTO can be used to force TLS protocol",
				"check email address format in mail-from and rcpt-to", "write subject header in log", "mandatory header",
				"sanitizeString for all incoming string", "dns (mail-from + rcpt-to)", "password removed from traces",
				"ADDR_NO_APICRYPT_REFUSED", "processPreData + useSecondaryMtaAgent", "processPreData can use file mapping",
				"useSecondaryMtaAgent : envoi MDN sur erreur (et mode black-hole)", "AUTH XOAUTH2",
				"tlsErrorOccured + sendStartTlsErrorResponse()", "remove auth plain parameter for security reason",
				"use postmasterFrom as sender on processPreDataErrorMessage MDN",
				"use of System.nanoTime() for thread name", "mss-proxy : hold message for mss when from is empty" })
public class SmtpConnection extends Thread {
	// Command-state codes stored in lastCommand. The handlers compare them with == and !=, so only
	// their distinctness matters. They are instance fields, and lastCommand can use NONE as its
	// initializer only because NONE is declared first.
	protected int NONE = 0;
	protected int HELO = 1;
	protected int MAIL_FROM = 2;
	protected int RCPT_TO = 3;
	protected int RSET = 4;
	protected int EHLO = 5;
	protected int QUIT = 6;

	// Recipient verdict codes returned by acceptEmailAddress and by the server's acceptRcpt.
	// ADDR_DONO (-1) means the server gave no verdict, so the local checks go on. In handleRcpt
	// only ADDR_ACCEPTED and ADDR_TEMPORARY_ACCEPTED take the accepting path.
	public static int ADDR_DONO = -1;
	public static int ADDR_REFUSED = 0;
	public static int ADDR_ACCEPTED = 1;
	public static int ADDR_RELAY_REFUSED = 2;
	public static int ADDR_NO_MSS_REFUSED = 3;
	public static int USER_QUOTA_EXCEEDED = 4;
	public static int ADDR_MSS_REFUSED = 5;
	public static int ADDR_TEMPORARY_ACCEPTED = 6;
	public static int ADDR_REFUSED_EXTERNAL = 7;
	public static int ADDR_NO_MSS_REFUSED_NOTIFICATION = 8;
	public static int ADDR_SUSPENDED = 9;
	public static int ADDR_DELETED = 10;
	public static int ADDR_NO_APICRYPT_REFUSED = 11;

	// STARTTLS replaces this with the SSLSocket, and out and in are rebuilt over it, so every
	// later read and write goes through TLS.
	protected Socket socket;
	protected PrintWriter out;
	protected BufferedReader in;

	protected String fromAddress;
	protected String fromDsn;
	protected String toAddress;
	protected ArrayList<String[]> rcptToAddresses = new ArrayList<String[]>();
	protected int lastCommand = NONE;

	protected String tlsProtocolUsed;
	protected String tlsCipherUsed;

	// When ignored is true at the end of DATA, the message is read in full and then deleted
	// instead of processed. backupIgnored additionally copies it into a HOLD directory first.
	protected boolean ignored;
	protected boolean backupIgnored;

	// isAuth is set by a successful AUTH and cleared only by a full reset. tlsStarted is set after
	// a completed handshake. tlsErrorOccured, when security is 2, makes most commands answer 554.
	protected boolean isAuth;
	protected boolean tlsStarted;
	protected boolean tlsErrorOccured;

	protected File directory;

	// A single fixed credential: when user is non-empty, authUser compares against it and
	// getUserPassword returns this password for any name.
	protected String user;
	protected String password;

	// A value above 0 makes EHLO offer STARTTLS until TLS starts. A value of 2 also requires TLS
	// before AUTH, MAIL, RCPT and DATA, and hides AUTH from EHLO until then.
	protected int security;

	protected boolean mustAuth;

	protected boolean enablePlain = true;
	protected boolean enableLogin = true;
	protected boolean enableCramMd5;
	protected boolean enableXoauth2;

	// Milliseconds slept before each command line is read; 0 or less skips the sleep.
	protected int pause;

	protected boolean debug;
	// The fallback log sink when no parent server is set. It is written only while debug is true.
	protected PrintWriter debugWriter = new PrintWriter(System.err, true);

	protected boolean useLog4j;

	// Maximum message size in bytes, counted as each line plus CRLF. 0 or less disables the SIZE
	// advertisement and both size checks.
	protected long maxSize;

	// Maximum number of recipients per transaction; 0 or less means no limit.
	protected int maxRcptTo;

	// VRFY behaviour: "try" answers 252, "check" looks the address up, and any other value answers
	// 502.
	protected String handleVrfy;
	protected String handleExpn;

	// Name sent in HELO/EHLO replies; when null, the local socket address is used.
	protected String myIdentity;

	protected String[] ipAuthTab;
	// When non-null, a recipient domain must equal one entry (case-insensitive), otherwise
	// acceptEmailAddress returns ADDR_RELAY_REFUSED.
	protected String[] domainAuthTab;

	// Domain to allowed local parts, where "*" accepts any local part. When non-empty, it alone
	// decides after the server's verdict and the later checks are skipped.
	protected HashMap<String, ArrayList<String>> usersTab;

	// When true and no fixed user is set, refused recipients get 250 anyway and the message is
	// marked ignored.
	protected boolean blackHole;

	protected SmtpProcessor processor;
	protected String clientIp;
	protected String clientDomainName;
	protected String welcomeMessage;

	// Set by the IPADDR: command. When set, these replace clientIp and clientDomainName in trace
	// headers and processor calls.
	protected String origClientIp;
	protected String origClientName;

	// Timestamp format for debug log lines only; processCertificates and handleData use their own
	// local formats.
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	protected SmtpServer smtpServer;

	// Together with trustManager, these select the socket factory built in getTLSSocketFactory.
	protected KeyManager[] keyManager = null;
	protected TrustManager[] trustManager = null;
	protected boolean clientMode;
	protected boolean needClientAuth;
	protected boolean wantClientAuth;

	// Trace-header switches used by handleData. addSmtpHeaders writes the standard-style names
	// below, and the other flag writes names built from smtpHeaderPrefix.
	protected boolean addSmtpHeaders;
	protected boolean addZenvizoSmtpHeaders;
	protected String smtpHeaderPrefix;
	protected String delivredToHeader = "Delivered-To";
	protected String returnPathHeader = "Return-Path";
	protected String receivedHeader = "Received";

	// When true, the server's own user store is not consulted for passwords. authUser still calls
	// the server when an "auth-plugin" option is set.
	protected boolean disableZenvizoUser;

	// Last-resort rule in authUser: when no other source decides, any credentials succeed.
	protected boolean acceptAllUsers;

	// A non-null serverSocket selects accept-loop mode in run; index is then used as the
	// thread-name suffix.
	protected ServerSocket serverSocket;
	protected int index;

	// Checked at the top of each accept-loop pass and when deciding whether to log errors;
	// shutdown clears it.
	protected boolean running;
	protected boolean connected;
	// True while a message body is read. It silences per-line logging in read and write (unless
	// verbose) and disables forcedResponse.
	protected boolean inData;
	// The current command line. Handlers parse it by fixed offsets, so it must still hold the line
	// that was dispatched.
	protected String inputString;

	// Credentials from the last AUTH attempt. A non-empty username also selects the
	// credential-forwarding processor call in handleData.
	protected String username;
	protected String userpassword;

	protected String tlsError;



	protected long connectionTime;

	// Error lines collected for the current transaction; both resets and endConnection clear them.
	protected ArrayList<String> smtpErrors = new ArrayList<String>();

	// Refused recipient address mapped to the reply it received.
	protected HashMap<String, String> refusedRcpt = new HashMap<String, String>();

	protected HashMap<String, ArrayList<String>> allRcpt = new HashMap<String, ArrayList<String>>();

	// Set once DATA ends with a 250 reply or with a processor error.
	protected boolean dataCommandProcessed;

	// In pipelining mode, MAIL and RCPT replies are not written at once. They are stored as
	// {command line, reply} pairs and flushed in order when DATA arrives.
	protected boolean pipeliningMode;

	protected ArrayList<String[]> pipeline = new ArrayList<String[]>();

	// When true, EHLO omits the AUTH line and every AUTH handler refuses (or, in strict mode, ends
	// the session).
	protected boolean authDisabled;

	protected String heloParameter;

	// The reply text used for ADDR_REFUSED_EXTERNAL. acceptEmailAddress fills it from the
	// forced-error configuration.
	protected String externalResponse;

	protected boolean dataCommandReceived;

	// The last DATA-related reply, kept for callers after the session.
	protected String dataCommandResponse;

	// When non-null, write replaces every outgoing reply with this text, except while in DATA or
	// after QUIT. handleCommand clears it at session start.
	protected String forcedResponse;

	protected String displayName;

	// Appended to AUTH failure replies, and names the offending command in strict-mode log lines.
	protected String errorCause;

	// Static, so one limit is shared by all connections. Each constructor overwrites it from the
	// MAX_RSET_WITHOUT_DATA system property, and 0 disables the limit.
	protected static int MAX_RSET_WITHOUT_DATA = 0;
	protected boolean dataCommandSent;
	// Counts RSET commands over the whole connection; only endConnection resets it.
	protected int numberOfRsetCommand;
	protected boolean gotPertinentCmd;

	// The identity prefix from an IPADDR: argument, passed to the credential-forwarding processor
	// call.
	protected String jeeboxClientIdentity;

	protected boolean relayingDenied;

	protected boolean verbose;

	protected boolean addMissingHeaders;

	// When true, the next HELO or EHLO sends the IP refusal and closes instead of greeting.
	protected boolean blockIpToEhlo;

	// Text that replaces %n in the notification refusal reply; null is treated as empty.
	protected String notificationAddress;

	// When true, EHLO advertises DSN. EHLO also turns it on when the server's extension list
	// contains DSN.
	protected boolean enableDsn;

	// While true, read logs a placeholder instead of the received line, so credentials stay out of
	// logs.
	protected boolean inPassword;
	// Set by processPreData when every recipient passes the server's checker, and passed to the
	// processor.
	protected boolean useSecondaryMtaAgent;

	// True only during the authUser call of an XOAUTH2 attempt, so the bearer token goes to
	// validateXoauth2Token.
	protected boolean inXoauth2;

	// Reply templates. Placeholders such as %s, %S, %n and %f are filled with String.replaceAll
	// where each one is used.
	public static final String WELCOME_MESSAGE = "Welcome to SMTP Server.";
	public static final String MESSAGE_DISCONNECT = "221 SMTP server signing off.";
	public static final String MESSAGE_OK = "250 OK";
	public static final String MESSAGE_COMMAND_NOT_RECOGNIZED = "502 Command not recognized.";
	public static final String MESSAGE_COMMAND_ORDER_INVALID = "503 Command not allowed here.";
	public static final String MESSAGE_INVALID_FROM_ADDRESS = "504 <%s>: Sender address rejected: need fully-qualified address";
	public static final String MESSAGE_INVALID_RCPT_ADDRESS = "504 <%s>: Recipient address rejected: need fully-qualified address";
	public static final String MESSAGE_USER_NOT_LOCAL = "550 User does not exist.";
	public static final String MESSAGE_RELAYING_DENIED = "550 Relaying denied.";
	public static final String MESSAGE_RELAYING_DENIED_DETAIL = "550 Relaying denied (domain %s does not exists on this server)";
	public static final String MESSAGE_MAILBOX_QUOTA_EXCEEDED = "550 Mailbox quota exceeded";
	public static final String MESSAGE_DOMAIN_NOT_MSS = "550 <%s>: Adresse du destinataire rejetee : son domaine n'appartient pas a l'espace MSSante";
	public static final String MESSAGE_DOMAIN_NOT_APICRYPT = "550 <%s>: Adresse du destinataire rejetee : son domaine n'appartient pas a l'espace Apicrypt";
	public static final String MESSAGE_DOMAIN_NOT_MSS_NOTIFICATION = "550 <%s>: Adresse du destinataire rejetee : son domaine n'appartient pas a l'espace MSSante [contacter %n]";
	public static final String MESSAGE_DOMAIN_MSS_NOT_ALLOWED = "550 <%s>: Adresse du destinataire rejetee : son domaine appartient a l'espace MSSante, alors que l'adresse de l'expediteur n'y appartient pas (%f)";
	public static final String MESSAGE_USER_NOT_AUTH = "554 %s Recipient address rejected: Missing Authentication.";
	public static final String MESSAGE_SEND_DATA = "354 Start mail input; end with <CRLF>.<CRLF>";
	public static final String MESSAGE_INVALID_COMMAND = "500 Command Unrecognized: ";
	public static final String MESSAGE_COMMAND_NOT_SUPPORTED = "500 Command not supported";
	public static final String MESSAGE_MESSAGE_TOO_LARGE = "552 Message size exceeds fixed maximum message size.";
	public static final String MESSAGE_MESSAGE_TOO_LARGE_DETAIL = "552 Message size (%s) exceeds fixed maximum message size (%S)";
	public static final String MESSAGE_IO_ERROR = "552 Requested mail actions aborted - storage allocation failure (%s)";
	public static final String MESSAGE_AUTH_OK = "235 2.7.0 Accepted";
	public static final String MESSAGE_AUTH_KO = "535 Error: authentication failed";
	public static final String MESSAGE_AUTH_XOAUTH2_KO = "535 5.7.8 Authentication credentials invalid code";
	public static final String MESSAGE_AUTH_BAD = "501 Error: malformed authentication response";
	public static final String MESSAGE_SYNTAX_ERROR = "501 Syntax error: ";
	public static final String MESSAGE_GREY_LISTED = "451 : Please try again later (in few seconds)";
	public static final String MESSAGE_MULTIPLE_RCPT_DENIED = "550 Multiple recipient address denied";
	public static final String MESSAGE_MAX_MULTIPLE_RCPT_REACHED = "550 maximum number of allowed recipient address (%s) reached";
	public static final String MESSAGE_READY_START_TLS = "220 Ready to start TLS";
	public static final String MESSAGE_TLS_UNAVAILABLE = "454 TLS temporarily unavailable";
	public static final String MESSAGE_STARTTLS_FIRST = "530 Must issue a STARTTLS command first";
	public static final String MESSAGE_STARTTLS_ERROR = "554 Command refused due to lack of security";
	public static final String MESSAGE_AUTH_REQUIERED = "550 Authentication Required.";
	public static final String MESSAGE_AUTH_NOT_AVAILABLE = "550 Authentication not available.";
	public static final String MESSAGE_TRY_VERIFY = "252 Send some mail, I'll try my best.";
	public static final String MESSAGE_VERIFY_KO = "550 No such user %s";
	public static final String MESSAGE_VERIFY_AMBIGOUS = "553- Ambiguous; Possibilities are";
	public static final String MESSAGE_NO_VALID_RCPT_GIVEN = "554 no valid recipients given";
	public static final String MESSAGE_SERVICE_NOT_AVAILABLE = "421 Service not available, closing transmission channel";
	public static final String MESSAGE_SERVER_PAUSED = "432 Connection refused - Please try again later";
	public static final String MESSAGE_EHLO_ERROR = "554 Recipient address rejected : client helo name doesn't match client certificate CN";
	public static final String MESSAGE_INVALID_SPF = "530 <%s> Sender address rejected due to SPF check : %S";
	public static final String MESSAGE_MAX_RSET_WITHOUT_DATA = "535 Error: max number of rset command reached - get out !";
	public static final String MESSAGE_INVALID_COMMAND_STRICT = "501 2.7.0 Error: I can break rules, too. Goodbye.";
	public static final String MESSAGE_INVALID_AUTH_COMMAND_STRICT = "501 Authentication not available : I can break rules, too. Goodbye.";
	public static final String MESSAGE_DATA_FAILED = "554 Transaction failed : internal server error";
	public static final String MESSAGE_ADDRESS_SUSPENDED = "521 : Mailbox disabled, not accepting message";
	public static final String MESSAGE_ADDRESS_DELETED = "521 : Mailbox deleted, not accepting message";
	public static final String MESSAGE_ADDRESS_ERROR = "550 Adresse rejetee";
	public static final String MESSAGE_MANDATORY_HEADER_MISSING = "550 L'en-tete obligatoire <%s> est manquante";

	// Command verbs compared against the first word of a line, upper-cased by parseCommand.
	protected static final String COMMAND_HELO = "HELO";
	protected static final String COMMAND_EHLO = "EHLO";
	protected static final String COMMAND_RSET = "RSET";
	protected static final String COMMAND_NOOP = "NOOP";
	protected static final String COMMAND_QUIT = "QUIT";
	protected static final String COMMAND_MAIL_FROM = "MAIL";
	protected static final String COMMAND_RCPT_TO = "RCPT";
	protected static final String COMMAND_DATA = "DATA";
	protected static final String COMMAND_AUTH = "AUTH";
	protected static final String COMMAND_STLS = "STARTTLS";
	protected static final String VRFY = "VRFY";
	protected static final String EXPN = "EXPN";

	// Message carried by the RuntimeException from handleRset; handleCommand recognises it and
	// calls registerBadAuth before ending the session.
	protected static final String MAX_RSET_WITHOUT_DATA_CODE = "RSET WITHOUT DATA";

	// Single-connection constructor. It resolves the peer address and host name now; getHostName
	// may do a reverse DNS lookup. On failure the stack trace is printed and the fields stay null.
	public SmtpConnection(Socket s) {
		socket = s;
		try {
			clientIp = s.getInetAddress().getHostAddress();
			clientDomainName = s.getInetAddress().getHostName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// A missing or unparsable property leaves the shared static limit at its previous
			// value.
			if (System.getProperty("MAX_RSET_WITHOUT_DATA") != null)
				MAX_RSET_WITHOUT_DATA = Integer.parseInt(System.getProperty("MAX_RSET_WITHOUT_DATA"));
		} catch (Exception e) {
		}
	}

	public boolean isEnablePlain() {
		return enablePlain;
	}

	public void setEnablePlain(boolean enablePlain) {
		this.enablePlain = enablePlain;
	}

	public boolean isEnableLogin() {
		return enableLogin;
	}

	public void setEnableLogin(boolean enableLogin) {
		this.enableLogin = enableLogin;
	}

	public boolean isEnableCramMd5() {
		return enableCramMd5;
	}

	public void setEnableCramMd5(boolean enableCramMd5) {
		this.enableCramMd5 = enableCramMd5;
	}

	public boolean isEnableXoauth2() {
		return enableXoauth2;
	}

	public void setEnableXoauth2(boolean enableXoauth2) {
		this.enableXoauth2 = enableXoauth2;
	}

	public boolean isEnableDsn() {
		return enableDsn;
	}

	public void setEnableDsn(boolean enableDsn) {
		this.enableDsn = enableDsn;
	}

	// Accept-loop constructor. running starts true, so run keeps accepting until shutdown.
	public SmtpConnection(ServerSocket s, int index) {
		serverSocket = s;
		this.index = index;
		running = true;

		try {
			if (System.getProperty("MAX_RSET_WITHOUT_DATA") != null)
				MAX_RSET_WITHOUT_DATA = Integer.parseInt(System.getProperty("MAX_RSET_WITHOUT_DATA"));
		} catch (Exception e) {

		}
	}

	// Only clears the flag; a thread blocked in accept keeps waiting, and the loop ends after the
	// current client.
	public void shutdown() {
		try {
			running = false;
		} catch (Exception e) {
		}
	}

	public boolean isConnected() {
		return connected;
	}

	// The prefix is the server name plus "-SMTP-" unless that name is empty or "SMTP". Single mode
	// appends the last three digits of nanoTime, e.g. 98765432 gives "432"; loop mode appends the
	// index.
	protected void setMyThreadName() {
		String headerName = "SMTP-";
		if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getServerName()) && !"SMTP".equals(smtpServer.getServerName())) {
			headerName = smtpServer.getServerName() + "-SMTP-";
		}
		if (serverSocket == null) {
			try {
				String x = "" + Math.abs(System.nanoTime());
				Thread.currentThread().setName(headerName + x.substring(x.length() - 3));
			} catch (Exception e) {
			}
		} else {
			try {
				Thread.currentThread().setName(headerName + index);
			} catch (Exception e) {
			}
		}
	}


	// Single mode refuses or serves its one socket. Loop mode serves clients one after another on
	// this thread, so a slow client delays the next accept.
	@Override
	public void run() {
		setMyThreadName();
		if (serverSocket == null) {
			// While the server is paused, the 432 reply is sent and the socket closed without
			// reading any command.
			if (isServerPaused()) {
				log(2, "server paused - connection refused (432) from " + socket.getInetAddress().getHostAddress());
				try {
					out = new PrintWriter(socket.getOutputStream(), true);
					out.print(MESSAGE_SERVER_PAUSED);
					out.flush();
					socket.close();
				} catch (Exception e) {
				}
			} else {
				handleCommand();
			}
		} else {
			while (running) {
				PrintWriter out = null;
				try {
					// The same object is reused for each accepted client, so per-client fields are
					// refreshed below and cleared by endConnection.
					socket = serverSocket.accept();

					if (isServerPaused()) {
						try {
							out = new PrintWriter(socket.getOutputStream(), true);
							write(out, MESSAGE_SERVER_PAUSED);
							out.flush();
							socket.close();
						} catch (Exception e) {
						}
						log(2, "server paused - connection refused (432) from " + socket.getInetAddress().getHostAddress());
						continue;
					}

					// isDifferBlockIpToEhlo returns false here, so a rejected IP is refused at
					// once unless a subclass overrides it.
					boolean accepted = acceptInetAddress(socket.getInetAddress());
					if (!accepted && isDifferBlockIpToEhlo()) {
						log(2, "connection on " + serverSocket.getLocalPort() + " refused from " + socket.getInetAddress().getHostAddress()
								+ " - differed to EHLO response");

						// The refusal is deferred: the client gets the greeting, and
						// handleHelo/handleEhlo send the refusal and close.
						blockIpToEhlo = true;
						accepted = true;
					}

					if (accepted) {
						if (smtpServer != null) {
							// The server timeout is in seconds, so 300 becomes 300000 ms. A
							// stalled read then throws SocketTimeoutException, which handleCommand
							// logs before ending the session.
							socket.setSoTimeout(smtpServer.timeout * 1000);
						}
						logAcceptConnection("", serverSocket.getLocalPort(), socket.getInetAddress());
						clientIp = socket.getInetAddress().getHostAddress();
						clientDomainName = socket.getInetAddress().getHostName();

						// This local writer only serves the disconnect message in the catch below;
						// startConnection opens the field writer used by the session.
						out = new PrintWriter(socket.getOutputStream(), true);
						connected = true;
						handleCommand();
					} else {
						// With the "use521" option, sendBlockedIpMessage sends a 220 banner line
						// and a 421 naming the client IP; otherwise a plain 421 is sent.
						boolean use521 = false;
						if (smtpServer != null)
							use521 = "true".equals(smtpServer.getSmtpOption("use521"));
						try {
							out = new PrintWriter(socket.getOutputStream(), true);
							if (!use521) {
								write(out, MESSAGE_SERVICE_NOT_AVAILABLE);
							} else {
								sendBlockedIpMessage(out, false);
							}
							out.flush();

							out.close();
						} catch (Exception e) {
						} finally {
							try {
								socket.close();
							} catch (Exception e) {
							}
						}
						log(2, "connection on " + serverSocket.getLocalPort() + " refused (" + (use521 ? "521" : "421") + ") from "
								+ socket.getInetAddress().getHostAddress());
					}
				} catch (InterruptedIOException e) {
					connected = false;
				} catch (Exception e) {
					// Errors are logged only while running, so failures after shutdown stay quiet.
					if (running)
						log(1, "Error running SmtpConnection", e);
					connected = false;
					try {
						if (socket != null) {
							try {
								// out may still be null if the failure came before a writer was
								// opened; the inner catch absorbs that.
								write(out, MESSAGE_DISCONNECT);
							} catch (Exception e1) {
								if (running)
									log(3, "Error sending disconnect message", e1);
							}
							socket.close();
						}
					} catch (Throwable t1) {
						if (running)
							log(3, "Error disconnecting", t1);
					}
				}
			}
		}
	}

	// Hook: returning true makes run accept a rejected IP and refuse it later, at HELO/EHLO.
	protected boolean isDifferBlockIpToEhlo() {
		return false;
	}

	// Outside HELO/EHLO no greeting has been sent yet, so a "220-" continuation line comes first
	// and the 421 ends the multi-line reply.
	protected void sendBlockedIpMessage(PrintWriter out, boolean fromEhlo) throws IOException {
		if (!fromEhlo) {
			String welcome = WELCOME_MESSAGE;
			if (!StringUtility.isEmpty(welcomeMessage)) {
				welcome = welcomeMessage;
			}
			write(out, "220-" + welcome);
		}
		write(out, "421 Service unavailable : client [" + socket.getInetAddress().getHostAddress() + "] blocked");
	}

	protected boolean isServerPaused() {
		if (smtpServer != null)
			return smtpServer.isServerPaused();
		return false;
	}

	// Logs the accepted connection at level 0; header is prepended to the message.
	protected void logAcceptConnection(String header, int localport, InetAddress addr) {
		log(0, header + "port " + localport + " : connection accepted from " + addr.getHostAddress());
	}

	// Without a parent server every address is accepted.
	protected boolean acceptInetAddress(InetAddress addr) {
		if (smtpServer != null)
			return smtpServer.acceptInetAddress(addr);
		return true;
	}

	public void setSecurity(int s) {
		security = s;
	}

	public void setPause(int p) {
		pause = p;
	}

	public void setDebug(boolean b) {
		debug = b;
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

	public void setDebugWriter(PrintWriter debugWriter) {
		this.debugWriter = debugWriter;
	}

	public PrintWriter getDebugWriter() {
		return debugWriter;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public int getMaxRcptTo() {
		return maxRcptTo;
	}

	public void setMaxRcptTo(int maxRcptTo) {
		this.maxRcptTo = maxRcptTo;
	}

	public void setDirectory(File s) {
		directory = s;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setMustAuth(boolean mustAuth) {
		this.mustAuth = mustAuth;
	}

	public void setIpAuthTab(String[] ipAuth) {
		this.ipAuthTab = ipAuth;
	}

	public void setDomainAuthTab(String[] tab) {
		domainAuthTab = tab;
	}

	public void setHandleVrfy(String handleVrfy) {
		this.handleVrfy = handleVrfy;
	}

	public void setHandleExpn(String handleExpn) {
		this.handleExpn = handleExpn;
	}

	public void setUsersTab(HashMap<String, ArrayList<String>> usersTab) {
		this.usersTab = usersTab;
	}

	public void setMyIdentity(String myIdentity) {
		this.myIdentity = myIdentity;
	}

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public void setBlackHole(boolean blackHole) {
		this.blackHole = blackHole;
	}

	public void setProcessor(SmtpProcessor processor) {
		this.processor = processor;
	}

	public void setParent(SmtpServer smtpServer) {
		this.smtpServer = smtpServer;
	}

	public SmtpServer getSmtpServer() {
		return smtpServer;
	}

	public KeyManager[] getKeyManager() {
		return keyManager;
	}

	public void setKeyManager(KeyManager[] keyManager) {
		this.keyManager = keyManager;
	}

	public TrustManager[] getTrustManager() {
		return trustManager;
	}

	public void setTrustManager(TrustManager[] trustManager) {
		this.trustManager = trustManager;
	}

	public boolean isClientMode() {
		return clientMode;
	}

	public void setClientMode(boolean clientMode) {
		this.clientMode = clientMode;
	}

	public boolean isNeedClientAuth() {
		return needClientAuth;
	}

	public void setNeedClientAuth(boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
	}

	public boolean isWantClientAuth() {
		return wantClientAuth;
	}

	public void setWantClientAuth(boolean wantClientAuth) {
		this.wantClientAuth = wantClientAuth;
	}

	public boolean isAddSmtpHeaders() {
		return addSmtpHeaders;
	}

	public void setAddSmtpHeaders(boolean addSmtpHeaders) {
		this.addSmtpHeaders = addSmtpHeaders;
	}

	public boolean isAddZenvizoSmtpHeaders() {
		return addZenvizoSmtpHeaders;
	}

	public void setAddZenvizoSmtpHeaders(boolean addZenvizoSmtpHeaders) {
		this.addZenvizoSmtpHeaders = addZenvizoSmtpHeaders;
	}

	public String getSmtpHeaderPrefix() {
		return smtpHeaderPrefix;
	}

	public void setSmtpHeaderPrefix(String smtpHeaderPrefix) {
		this.smtpHeaderPrefix = smtpHeaderPrefix;
	}

	public String getDelivredToHeader() {
		return delivredToHeader;
	}

	public void setDelivredToHeader(String delivredToHeader) {
		this.delivredToHeader = delivredToHeader;
	}

	public String getReturnPathHeader() {
		return returnPathHeader;
	}

	public void setReturnPathHeader(String returnPathHeader) {
		this.returnPathHeader = returnPathHeader;
	}

	public String getReceivedHeader() {
		return receivedHeader;
	}

	public void setReceivedHeader(String receivedHeader) {
		this.receivedHeader = receivedHeader;
	}

	public boolean isDisableZenvizoUser() {
		return disableZenvizoUser;
	}

	public void setDisableZenvizoUser(boolean disableZenvizoUser) {
		this.disableZenvizoUser = disableZenvizoUser;
	}

	public boolean isAcceptAllUsers() {
		return acceptAllUsers;
	}

	public void setAcceptAllUsers(boolean acceptAllUsers) {
		this.acceptAllUsers = acceptAllUsers;
	}

	public void setUseLog4j(boolean useLog4j) {
		this.useLog4j = useLog4j;
	}

	public long getConnectionTime() {
		return connectionTime;
	}

	public boolean isDataCommandProcessed() {
		return dataCommandProcessed;
	}

	public boolean isDataCommandReceived() {
		return dataCommandReceived;
	}

	public String getDataCommandResponse() {
		return dataCommandResponse;
	}

	// Switches MAIL/RCPT reply handling between immediate writes and the deferred pipeline flushed
	// by handleData.
	public void setPipeliningMode(boolean b) {
		pipeliningMode = b;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isAddMissingHeaders() {
		return addMissingHeaders;
	}

	public void setAddMissingHeaders(boolean b) {
		addMissingHeaders = b;
	}

	// Runs one session: it resets all state, greets, then reads and dispatches lines until QUIT or
	// an exception. Every exit goes through the finally block, which closes the socket and calls
	// endConnection. Handlers end a session by throwing RuntimeException, whose message picks the
	// log level below.
	private void handleCommand() {
		forcedResponse = null;
		resetCommands(true);
		try {
			startConnection();

			while (true) {
				if (pause > 0) {
					Thread.sleep(pause);
				}
				inputString = read(in);
				// A null line means the client closed the stream. It becomes a RuntimeException
				// with a message and is logged at level 3.
				if (inputString == null) {
					throw new RuntimeException("read null string");
				}

				String command = parseCommand(inputString);
				if (command.equals(COMMAND_QUIT)) {
					handleQuit();
					return;
				} else if (command.equals(COMMAND_HELO)) {
					gotPertinentCmd = true;
					handleHelo();
				} else if (command.equals(COMMAND_EHLO)) {
					gotPertinentCmd = true;
					handleEhlo();
				} else if (command.equals(COMMAND_AUTH) && inputString.toUpperCase().startsWith("AUTH LOGIN") && isEnableLogin()) {
					gotPertinentCmd = true;
					handleAuthLogin();
				} else if (command.equals(COMMAND_AUTH) && inputString.toUpperCase().startsWith("AUTH PLAIN") && isEnablePlain()) {
					gotPertinentCmd = true;
					handleAuthPlain();
				} else if (command.equals(COMMAND_AUTH) && inputString.toUpperCase().startsWith("AUTH CRAM-MD5") && isEnableCramMd5()) {
					gotPertinentCmd = true;
					handleAuthCramMd5();
				} else if (command.equals(COMMAND_AUTH) && inputString.toUpperCase().startsWith("AUTH XOAUTH2") && isEnableXoauth2()) {
					gotPertinentCmd = true;
					handleAuthXoauth2();
				} else if (command.equals(COMMAND_NOOP)) {
					gotPertinentCmd = true;
					handleNoop();
				} else if (command.equals(COMMAND_RSET)) {
					gotPertinentCmd = true;
					handleRset();
				} else if (command.equals(COMMAND_MAIL_FROM) && inputString.toUpperCase().startsWith("MAIL FROM:")) {
					gotPertinentCmd = true;
					handleMailFrom();
				} else if (command.equals(COMMAND_RCPT_TO) && inputString.toUpperCase().startsWith("RCPT TO:")) {
					gotPertinentCmd = true;
					while (inputString.endsWith("\\")) {
						String s = read(in);
						if (s == null)
							throw new RuntimeException("read null string");
						inputString = inputString.substring(0, inputString.length() - 1) + s;
					}
					handleRcpt();
				} else if (command.equals(COMMAND_DATA)) {
					gotPertinentCmd = true;
					handleData();
				} else if (command.equals(COMMAND_STLS)) {
					gotPertinentCmd = true;
					handleStartTLS();
				} else if (command.equals(VRFY)) {
					gotPertinentCmd = true;
					handleVrfy();
				} else if (command.equals(EXPN)) {
					gotPertinentCmd = true;
					handleExpn();
				} else if (inputString.toUpperCase().startsWith("IPADDR:")) {
					handleIpaddr();
				} else {
					gotPertinentCmd = true;
					handleUnknownCommand(command);
				}
			}
		} catch (CertificateException ce) {
			return;
		} catch (RuntimeException ex) {
			inData = false;
			// The RSET limit was reached; registerBadAuth is the hook for penalising the client.
			if (MAX_RSET_WITHOUT_DATA_CODE.equals(ex.getMessage())) {
				registerBadAuth();
				return;
			} else if (ex.getMessage() != null) {
				// Strict-mode refusals have already been replied to; they are logged with the
				// offending text from errorCause.
				if (MESSAGE_INVALID_COMMAND_STRICT.equals(ex.getMessage())) {
					log(2, "unknown command [" + sanitizeString(errorCause) + "] from " + clientIp + " causes communication breakdown (in strict mode)");
					return;
				} else if (MESSAGE_INVALID_AUTH_COMMAND_STRICT.equals(ex.getMessage())) {
					log(2, "disabled auth command [" + sanitizeString(errorCause) + "] from " + clientIp + " causes communication breakdown (in strict mode)");
					return;
				} else {
					// Other RuntimeExceptions with a message, such as a grey-listed recipient or a
					// null read, are logged with a stack trace only in verbose mode.
					if (smtpServer != null && smtpServer.isVerbose())
						log(3, "handleCommand runtime error", ex);
					else
						log(3, "handleCommand runtime error : " + ex.getMessage());
					return;
				}
			} else {
				log(3, "handleCommand runtime error", ex);
				return;
			}
		} catch (SocketTimeoutException e) {
			inData = false;
			log(2, "handleCommand socket timeout");
			return;
		} catch (SocketException e) {
			inData = false;
			// A reset by the peer is treated as routine and logged at level 2; other socket errors
			// at level 1.
			if ("Connection reset".equalsIgnoreCase(e.getMessage())) {
				log(2, "handleCommand socket " + e.getMessage());
				return;
			} else {
				log(1, "handleCommand socket error : " + e.getMessage());
				return;
			}
		} catch (Exception e) {
			inData = false;
			log(1, "handleCommand general error", e);
			return;
		} finally {
			// Cleared on every exit so that a later session logs its lines again.
			inData = false;
			try {
				socket.close();
			} catch (Exception e) {
			}

			endConnection();
		}
	}

	// Clears per-connection data after the socket closes. Transaction and auth fields are cleared
	// instead by resetCommands(true) when the next session starts.
	protected void endConnection() {
		smtpErrors.clear();
		refusedRcpt.clear();
		gotPertinentCmd = false;
		blockIpToEhlo = false;
		numberOfRsetCommand = 0;
		origClientIp = null;
		origClientName = null;
		jeeboxClientIdentity = null;
	}

	// full=false is used by RSET: it clears the transaction (sender, recipients, pipeline, DATA
	// flags) but keeps auth, TLS and HELO state. full=true also clears those and is used at
	// session start.
	protected void resetCommands(boolean full) {
		fromAddress = null;
		fromDsn = null;
		externalResponse = null;

		pipeline.clear();

		// Recipients and their error records go with the sender, so a reset never leaves
		// recipients without a MAIL.
		resetRcpts();

		dataCommandReceived = false;
		dataCommandSent = false;
		errorCause = null;
		notificationAddress = null;

		if (full) {
			lastCommand = NONE;
			inputString = null;
			isAuth = false;
			username = "";
			userpassword = "";
			ignored = false;
			backupIgnored = false;
			tlsStarted = false;
			tlsErrorOccured = false;
			heloParameter = null;
			tlsProtocolUsed = null;
			tlsCipherUsed = null;
		}
	}

	protected void resetRcpts() {
		toAddress = null;
		rcptToAddresses.clear();
		smtpErrors.clear();
		refusedRcpt.clear();
	}

	protected void startConnection() throws IOException {
		startConnection(true);
	}

	// Opens the streams over the current socket and sends the 220 greeting. The reader uses the
	// platform default charset, and connectionTime marks the session start.
	protected void startConnection(boolean dolog) throws IOException {
		if (dolog && !StringUtility.isEmpty(displayName))
			log(3, "startConnection " + displayName);
		connectionTime = System.currentTimeMillis();
		out = new PrintWriter(socket.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

		String welcome = WELCOME_MESSAGE;
		if (!StringUtility.isEmpty(welcomeMessage)) {
			welcome = welcomeMessage;
		}
		write(out, "220 " + welcome);
	}

	// Only replies 221; handleCommand returns after this, so the finally block closes the socket.
	protected void handleQuit() throws IOException {
		lastCommand = QUIT;
		write(out, MESSAGE_DISCONNECT);
	}

	// With security 2 after a failed handshake, HELO is refused. A deferred IP block sends its
	// refusal here and closes the socket. Otherwise the reply is "250 " plus the identity.
	protected void handleHelo() throws IOException {
		if (security == 2 && tlsErrorOccured) {
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		}

		if (blockIpToEhlo) {
			boolean use521 = false;
			if (smtpServer != null)
				use521 = "true".equals(smtpServer.getSmtpOption("use521"));
			try {
				if (!use521) {
					write(out, MESSAGE_SERVICE_NOT_AVAILABLE);
				} else {
					sendBlockedIpMessage(out, true);
				}
				out.flush();
				// Closing the writer closes the socket, so the next read in handleCommand throws
				// and the session ends through its exception path.
				out.close();
			} catch (Exception e) {
			} finally {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			return;
		}

		String me = myIdentity;
		if (me == null) {
			me = socket.getLocalAddress().getHostAddress();
		}
		write(out, "250 " + me);
		lastCommand = HELO;
	}

	protected void handleEhlo() throws IOException {
		if (security == 2 && tlsErrorOccured) {
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		}

		// The HELO argument is kept even when the client is then refused.
		heloParameter = parseArgument(inputString);
		if (blockIpToEhlo) {
			boolean use521 = false;
			if (smtpServer != null)
				use521 = "true".equals(smtpServer.getSmtpOption("use521"));
			try {
				if (!use521) {
					write(out, MESSAGE_SERVICE_NOT_AVAILABLE);
				} else {
					sendBlockedIpMessage(out, true);
				}
				out.flush();
				out.close();
			} catch (Exception e) {
			} finally {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			return;
		}

		String me = myIdentity;
		if (me == null) {
			me = socket.getLocalAddress().getHostAddress();
		}
		// Multi-line EHLO reply: every line but the last starts "250-", and the last starts "250
		// ".
		write(out, "250-" + me);
		if (maxSize > 0)
			write(out, "250-SIZE " + maxSize);

		boolean addDsn = false;
		// The server's extra extensions are a comma list, each sent as its own line. Listing DSN
		// there turns on enableDsn for this object, so the DSN line below is not repeated.
		if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getSmtpHeader())) {
			String[] t = StringUtility.toArray(smtpServer.getSmtpHeader(), ",", true);
			for (int i = 0; i < t.length; i++) {
				write(out, "250-" + t[i]);

				if (t[i].equalsIgnoreCase("DSN")) {
					addDsn = true;
					if (!isEnableDsn()) {
						setEnableDsn(true);
					}
				}
			}
		}
		if (!addDsn && isEnableDsn()) {
			write(out, "250-DSN");
		}
		if (security > 0 && !tlsStarted)
			write(out, "250-STARTTLS");

		// AUTH is offered unless disabled, and with security 2 only after TLS. With only PLAIN and
		// LOGIN enabled, the line reads "250-AUTH PLAIN LOGIN".
		if (authDisabled == false && (security != 2 || tlsStarted)
				&& (isEnablePlain() || isEnableLogin() || isEnableCramMd5() || isEnableXoauth2())) {
			write(out,
					"250-AUTH" + (isEnablePlain() ? " PLAIN" : "") + (isEnableLogin() ? " LOGIN" : "") + (isEnableCramMd5() ? " CRAM-MD5" : "")
							+ (isEnableXoauth2() ? " XOAUTH2" : ""));
		}
		String cmd = "OK";
		// The final line names PIPELINING when pipelining is on, otherwise it is a plain "250 OK".
		if (pipeliningMode) {
			cmd = "PIPELINING";
		}
		write(out, "250 " + cmd);
		lastCommand = EHLO;
	}

	// Hook with no effect here, called after a refused AUTH and when the RSET limit is hit.
	protected void registerBadAuth() {
	}

	// LOGIN exchange: the username may come with the command or after a "334 Username:" prompt,
	// then the password is asked for. Both are base64 and decoded before authUser. It is allowed
	// only right after HELO/EHLO; success sets lastCommand to RSET, so a second AUTH gets 503.
	protected void handleAuthLogin() throws IOException {
		if (authDisabled) {
			errorCause = "AUTH LOGIN";

			if (smtpServer != null && smtpServer.isStrictMode()) {
				write(out, MESSAGE_INVALID_AUTH_COMMAND_STRICT);
				throw new RuntimeException(MESSAGE_INVALID_AUTH_COMMAND_STRICT);
			}

			write(out, MESSAGE_AUTH_NOT_AVAILABLE);
			registerBadAuth();
			return;
		}
		if (security == 2 && tlsErrorOccured) {
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		} else if (security == 2 && tlsStarted == false) {
			write(out, MESSAGE_STARTTLS_FIRST);
			return;
		} else if (lastCommand != HELO && lastCommand != EHLO) {
			write(out, MESSAGE_COMMAND_ORDER_INVALID);
		} else {
			boolean userok = false;
			int length = 0;
			try {

				// Offset 10 is "AUTH".length() 4 plus " LOGIN".length() 6; whatever follows,
				// trimmed, is the optional initial username.
				length = COMMAND_AUTH.length() + " LOGIN".length();
				String parameter = inputString.substring(length).trim();
				if (parameter.length() > 0) {
					username = parameter;
					try {
						username = Base64Coder.decode(username);
						userok = true;
					} catch (Exception ex) {
						write(out, MESSAGE_AUTH_BAD);
						username = "";
						return;
					}
				}
			} catch (Exception e) {
				log(1, "in auth-login for input-string [ " + inputString + " ]", e);
			}

			// Without an initial username, the prompt is "334 " plus the base64 form of
			// "Username:".
			if (!userok) {
				write(out, "334 " + Base64Coder.encode("Username:"));
				username = read(in);
				try {
					username = Base64Coder.decode(username);
					userok = true;
				} catch (Exception ex) {
					write(out, MESSAGE_AUTH_BAD);
					username = "";
				}
			}

			if (userok) {
				write(out, "334 " + Base64Coder.encode("Password:"));
				inPassword = true;
				userpassword = read(in);
				inPassword = false;
				try {
					userpassword = Base64Coder.decode(userpassword);
				} catch (Exception ex) {
					write(out, MESSAGE_AUTH_BAD);
					userpassword = "";
					userok = false;
				}

				if (userok) {
					if (authUser(username, userpassword)) {
						isAuth = true;
						write(out, MESSAGE_AUTH_OK);
						lastCommand = RSET;
					} else {
						// errorCause is appended right after the failure text, with no separator.
						String msg = MESSAGE_AUTH_KO;
						if (!StringUtility.isEmpty(errorCause)) {
							msg += errorCause;
						}
						write(out, msg);
					}
				}
			}
		}
	}

	// PLAIN exchange: the credentials come either with the command or after a bare "334" prompt,
	// where "*" cancels. They are decoded and split on NUL, then checked with authUser. The same
	// HELO/EHLO order rule and RSET state on success as LOGIN apply.
	protected void handleAuthPlain() throws IOException {
		if (authDisabled) {
			errorCause = "AUTH PLAIN";

			if (smtpServer != null && smtpServer.isStrictMode()) {
				write(out, MESSAGE_INVALID_AUTH_COMMAND_STRICT);
				throw new RuntimeException(MESSAGE_INVALID_AUTH_COMMAND_STRICT);
			}

			write(out, MESSAGE_AUTH_NOT_AVAILABLE);
			registerBadAuth();
			return;
		}
		if (security == 2 && tlsErrorOccured) {
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		} else if (security == 2 && tlsStarted == false) {
			write(out, MESSAGE_STARTTLS_FIRST);
			return;
		} else if (lastCommand != HELO && lastCommand != EHLO) {
			write(out, MESSAGE_COMMAND_ORDER_INVALID);
		} else {
			String s = null;
			if (inputString.toUpperCase().equals(COMMAND_AUTH + " PLAIN")) {
				write(out, "334");
				inPassword = true;
				s = read(in);
				inPassword = false;
				if ("*".equals(s)) {
					write(out, "501 Authentication cancelled");
					return;
				}
			} else {
				// Offset 11 is "AUTH" 4 plus " PLAIN " 7, so the argument starts right after the
				// single space.
				s = inputString.substring(COMMAND_AUTH.length() + " PLAIN ".length());
			}

			try {
				if (s != null) {
					// Splitting "authzid\0user\0pass" gives 3 parts with the user at index 1. An
					// empty authzid still gives 3, because split keeps leading empty strings. Two
					// parts are read as user and pass. Any other count leaves username and
					// userpassword at their earlier values.
					String[] usernameandpassword = Base64Coder.decode(s).split("\000");
					if (usernameandpassword.length == 3) {
						username = usernameandpassword[1];
						userpassword = usernameandpassword[2];
					} else if (usernameandpassword.length == 2) {
						username = usernameandpassword[0];
						userpassword = usernameandpassword[1];
					}
				}
				if (authUser(username, userpassword)) {
					isAuth = true;
					write(out, MESSAGE_AUTH_OK);
					lastCommand = RSET;
				} else {
					String msg = MESSAGE_AUTH_KO;
					if (!StringUtility.isEmpty(errorCause)) {
						msg += errorCause;
					}
					write(out, msg);
				}
			} catch (Exception ex) {
				write(out, MESSAGE_AUTH_BAD);
				username = "";
			}
		}
	}

	// XOAUTH2 needs the initial response. It is decoded and split on \001 into "user=..." and
	// "auth=Bearer ..." fields. A missing field, a short array or a decode failure goes to the
	// catch and gets 501.
	protected void handleAuthXoauth2() throws IOException {
		if (authDisabled) {
			errorCause = "AUTH XOAUTH2";

			if (smtpServer != null && smtpServer.isStrictMode()) {
				write(out, MESSAGE_INVALID_AUTH_COMMAND_STRICT);
				throw new RuntimeException(MESSAGE_INVALID_AUTH_COMMAND_STRICT);
			}

			write(out, MESSAGE_AUTH_NOT_AVAILABLE);
			registerBadAuth();
			return;
		}
		if (security == 2 && tlsErrorOccured) {
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		} else if (security == 2 && tlsStarted == false) {
			write(out, MESSAGE_STARTTLS_FIRST);
			return;
		}

		try {
			int length = COMMAND_AUTH.length() + " XOAUTH2".length();
			String parameter = inputString.substring(length).trim();
			String[] tab = StringUtility.toArray(Base64Coder.decode(parameter), "\001");
			if (!tab[0].startsWith("user=")) {
				throw new RuntimeException("no 'user' field found in XOAUTH2");
			}
			if (!tab[1].startsWith("auth=Bearer ")) {
				throw new RuntimeException("no 'Bearer' field found in XOAUTH2");
			}

			// Set so that authUser routes the token to validateXoauth2Token; every outcome below
			// clears it.
			inXoauth2 = true;
			username = tab[0].substring("user=".length());
			userpassword = tab[1].substring("auth=Bearer ".length());

			if (authUser(username, userpassword)) {
				isAuth = true;
				inXoauth2 = false;
				write(out, MESSAGE_AUTH_OK);
				lastCommand = RSET;
			} else {
				inXoauth2 = false;
				String msg = MESSAGE_AUTH_XOAUTH2_KO;
				if (!StringUtility.isEmpty(errorCause)) {
					msg += errorCause;
				}
				write(out, msg);
			}
		} catch (Exception e) {
			log(1, "in auth-xoauth for input-string [ " + inputString + " ]", e);
			write(out, MESSAGE_AUTH_BAD);
			username = "";
			inXoauth2 = false;
		}
	}

	// CRAM-MD5 through the JDK SASL server. The command must be exactly "AUTH CRAM-MD5" right
	// after HELO/EHLO. The challenge is sent base64 encoded and the client's answer is decoded and
	// evaluated. A completed exchange authenticates without calling authUser.
	protected void handleAuthCramMd5() throws IOException {
		if (authDisabled) {
			errorCause = "AUTH CRAM-MD5";

			if (smtpServer != null && smtpServer.isStrictMode()) {
				write(out, MESSAGE_INVALID_AUTH_COMMAND_STRICT);
				throw new RuntimeException(MESSAGE_INVALID_AUTH_COMMAND_STRICT);
			}
			write(out, MESSAGE_AUTH_NOT_AVAILABLE);
			registerBadAuth();
			return;
		}
		if (security == 2 && tlsErrorOccured) {
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		} else if (security == 2 && tlsStarted == false) {
			write(out, MESSAGE_STARTTLS_FIRST);
			return;
		} else if ((lastCommand == HELO || lastCommand == EHLO) && inputString.toUpperCase().equals(COMMAND_AUTH + " CRAM-MD5")) {
			String s = null;

			try {
				// The handler looks up the stored password for the name the SASL server reports,
				// so the SASL layer can compute the expected digest.
				ServerHandler serverHandler = new ServerHandler(this);
				SaslServer ss = Sasl.createSaslServer("CRAM-MD5", "smtp", "JBSMTP", null, serverHandler);


				// An empty first response makes the server produce the challenge.
				byte[] challenge = ss.evaluateResponse(new byte[0]);

				write(out, "334 " + new String(Base64Coder.encode(challenge)));
				inPassword = true;
				s = read(in);
				inPassword = false;
				if ("*".equals(s)) {
					write(out, "501 Authentication cancelled");
					s = null;
				} else {
					byte[] response = Base64Coder.decode(s.toCharArray());

					try {
						// A digest mismatch throws, and the catch replies 535. isComplete is true
						// only after a successful exchange.
						ss.evaluateResponse(response);
						if (ss.isComplete()) {
							isAuth = true;
							write(out, MESSAGE_AUTH_OK);
							lastCommand = RSET;
							return;
						} else {
							String msg = MESSAGE_AUTH_KO;
							if (!StringUtility.isEmpty(errorCause)) {
								msg += errorCause;
							}
							write(out, msg);
							return;
						}
					} catch (Exception e) {
						String msg = MESSAGE_AUTH_KO;
						if (!StringUtility.isEmpty(errorCause)) {
							msg += errorCause;
						}
						write(out, msg);
						return;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				write(out, MESSAGE_AUTH_BAD);
				username = "";
			}
		} else {
			write(out, MESSAGE_COMMAND_ORDER_INVALID);
		}
	}

	// Answers the SASL server's callbacks: any authorization is allowed, and the password is
	// supplied only when both a name and a password callback are present.
	private static class ServerHandler implements CallbackHandler {
		SmtpConnection connection;

		ServerHandler(SmtpConnection connection) {
			this.connection = connection;
		}

		@Override
		public void handle(Callback[] cbs) throws IOException, UnsupportedCallbackException {
			String clientuser = null;
			PasswordCallback pc = null;

			for (Callback cb : cbs) {
				if (cb instanceof AuthorizeCallback) {
					AuthorizeCallback ac = (AuthorizeCallback) cb;
					ac.setAuthorized(true);
				} else if (cb instanceof NameCallback) {
					NameCallback nc = (NameCallback) cb;
					// The name given in the exchange is used first, then the callback's default
					// name.
					if (!StringUtility.isEmpty(nc.getName()))
						clientuser = nc.getName();
					else if (!StringUtility.isEmpty(nc.getDefaultName()))
						clientuser = nc.getDefaultName();
				} else if (cb instanceof PasswordCallback) {
					pc = (PasswordCallback) cb;
				}
			}
			if (pc != null && clientuser != null) {
				String pwd = connection.getUserPassword(clientuser);
				// When no password is known, none is set, and the SASL evaluation then fails.
				if (pwd != null) {
					pc.setPassword(pwd.toCharArray());
				}
			}
		}
	}

	// A fixed user returns its password whatever name is asked for. Otherwise the server's store
	// is asked unless disabled, and null means unknown.
	protected String getUserPassword(String user) {
		if (!StringUtility.isEmpty(this.user))
			return password;

		if (smtpServer != null && disableZenvizoUser == false)
			return smtpServer.getZenvizoUserPassword(user);

		return null;
	}

	protected void handleNoop() throws IOException {
		write(out, MESSAGE_OK);
	}

	// RSET keeps the connection's auth and TLS state. The counter only grows within a connection.
	// The limit check is skipped only while dataCommandSent is true, which a DATA sets and this
	// RSET's resetCommands clears. With a limit of 3 and no DATA, the third RSET ends the session.
	protected void handleRset() throws IOException {
		if (security == 2 && tlsErrorOccured) {
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		}

		numberOfRsetCommand++;
		if (MAX_RSET_WITHOUT_DATA > 0 && dataCommandSent == false && numberOfRsetCommand >= MAX_RSET_WITHOUT_DATA) {
			log(2, "535 Error: max number of rset command reached - get out ! [from " + clientIp + "]");
			write(out, MESSAGE_MAX_RSET_WITHOUT_DATA);
			throw new RuntimeException(MAX_RSET_WITHOUT_DATA_CODE);
		}

		resetCommands(false);
		write(out, MESSAGE_OK);
		lastCommand = RSET;
	}

	// In strict mode an unknown command gets one reply and then ends the session through the
	// exception.
	protected void handleUnknownCommand(String command) throws IOException {
		if (smtpServer != null && smtpServer.isStrictMode()) {
			write(out, MESSAGE_INVALID_COMMAND_STRICT);
			errorCause = command;
			throw new RuntimeException(MESSAGE_INVALID_COMMAND_STRICT);
		}
		write(out, MESSAGE_INVALID_COMMAND + command);
	}

	// A system property (comma-separated) wins over the server's "tls-version" option
	// (semicolon-separated). null leaves the JSSE defaults in place.
	protected String[] getEnabledProtocols() {
		if (System.getProperty("SMTP_SERVER_TLS_PROTO") != null) {
			String[] protos = StringUtility.toArray(System.getProperty("SMTP_SERVER_TLS_PROTO"), ",", true);
			log(3, "SMTP_SERVER_TLS_PROTO=" + StringUtility.ToString(protos, " - "));
			return protos;
		}

		if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getServerOption("tls-version"))) {
			String[] protos = StringUtility.toArray(smtpServer.getServerOption("tls-version"), ";", true);
			log(3, "TLS_PROTO=" + StringUtility.ToString(protos, " - "));
			return protos;
		}

		return null;
	}

	// Same precedence as getEnabledProtocols. null makes handleStartTLS enable every supported
	// suite.
	protected String[] getEnabledCipherSuites() {
		if (System.getProperty("SMTP_SERVER_TLS_CIPHER_SUITES") != null) {
			String[] suites = StringUtility.toArray(System.getProperty("SMTP_SERVER_TLS_CIPHER_SUITES"), ",", true);
			log(3, "SMTP_SERVER_TLS_CIPHER_SUITES=" + StringUtility.ToString(suites, " - "));
			return suites;
		}

		if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getServerOption("cipher-suites"))) {
			String[] suites = StringUtility.toArray(smtpServer.getServerOption("cipher-suites"), ";", true);
			log(3, "CIPHER_SUITES=" + StringUtility.ToString(suites, " - "));
			return suites;
		}

		return null;
	}

	// True when the "smtp.server.debug-tls-for-ip" list contains "all" or this client's IP.
	protected boolean isDebugTls() {
		boolean debugTls = false;
		String[] dbg = DynamicConfigProperties.getQualifiedProperty("smtp.server.debug-tls-for-ip");
		if (dbg != null) {
			for (int i = 0; i < dbg.length; i++) {
				if ("all".equalsIgnoreCase(dbg[i]) || dbg[i].equals(clientIp)) {
					debugTls = true;
					break;
				}
			}
		}
		return debugTls;
	}

	// Builds a TLS socket over the plain one, sends 220, runs the handshake, then swaps socket and
	// streams. It then checks any client certificate. Handshake and setup failures send 454 and
	// leave the session on the plain socket with tlsErrorOccured set. Certificate rejection
	// (unless client auth is only wanted) closes the connection through a CertificateException.
	protected void handleStartTLS() throws IOException, CertificateException {
		tlsError = null;
		tlsProtocolUsed = null;
		tlsCipherUsed = null;
		try {
			boolean debugTls = isDebugTls();

			if (smtpServer != null && smtpServer.isStartTlsDisabled()) {
				sendStartTlsErrorResponse("due to internal reason", null);
				return;
			}

			log(3, "Start TLS : clientMode=" + clientMode + " - needClientAuth=" + needClientAuth + " - wantClientAuth=" + wantClientAuth);
			if (smtpServer != null) {
				log(3, "--> Sending certificate : " + smtpServer.getCertificateInfo(false));
			}

			SSLSocketFactory sfact = getTLSSocketFactory();


			// Layered over the existing socket; autoClose true means closing the TLS socket also
			// closes the plain one.
			SSLSocket securedSocket = (SSLSocket) sfact.createSocket(socket, socket.getInetAddress().getHostName(), socket.getPort(), true);

			String[] suites = getEnabledCipherSuites();
			if (suites != null && suites.length > 0)
				securedSocket.setEnabledCipherSuites(suites);
			else
				securedSocket.setEnabledCipherSuites(securedSocket.getSupportedCipherSuites());
			if (debugTls)
				log(3, "TLS enabled cipher-suites : " + StringUtility.ToString(securedSocket.getEnabledCipherSuites(), " - "));
			String[] protos = getEnabledProtocols();
			if (protos != null && protos.length > 0)
				securedSocket.setEnabledProtocols(protos);

			securedSocket.setUseClientMode(clientMode);

			// In JSSE each of these calls overrides the other, so "want" takes precedence over the
			// need flag.
			if (wantClientAuth)
				securedSocket.setWantClientAuth(true);
			else
				securedSocket.setNeedClientAuth(needClientAuth);

			tlsErrorOccured = false;
			// The 220 goes over the plain socket; the client starts the handshake only after
			// reading it.
			write(out, MESSAGE_READY_START_TLS);
			log(3, "starting TLS handshake using TLS enabled protocols : " + StringUtility.ToString(securedSocket.getEnabledProtocols(), " - "));
			securedSocket.startHandshake();
			tlsProtocolUsed = securedSocket.getSession().getProtocol();
			tlsCipherUsed = securedSocket.getSession().getCipherSuite();
			log(3, "TLS handshake OK : version=" + tlsProtocolUsed + " cipher=" + tlsCipherUsed);
			// From here on, every read and write uses TLS. Anything the old reader had already
			// buffered is no longer read.
			socket = securedSocket;
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			X509Certificate[] certs = null;
			try {
				try {
					// When the client sends no certificate this throws; processCertificatesError
					// logs it, certs stays null, and no checks run.
					certs = (X509Certificate[]) securedSocket.getSession().getPeerCertificates();
				} catch (Throwable e) {
					processCertificatesError(e);
				}
				if (certs != null)
					processCertificates(certs);
			} catch (RuntimeException e) {
				// Date and revocation-check failures arrive here as RuntimeException. Unless
				// client auth is only wanted, the client gets 454 with the reason and the socket
				// is closed.
				if (!wantClientAuth) {
					tlsErrorOccured = true;

					sendStartTlsErrorResponse(e.getMessage(), e);
					socket.close();

					throw new CertificateException(e.getMessage());
				} else
					log(3, "want-client-auth but got " + e.getMessage() + " - continue");
			}
			tlsStarted = true;
			tlsErrorOccured = false;
			log(3, "TLS connection started");
		} catch (CertificateException ce) {
			tlsErrorOccured = true;
			throw ce;
		} catch (SSLProtocolException e) {
			tlsStarted = false;
			tlsErrorOccured = true;
			log(1, "TLS protocol error : " + e.getMessage());
			tlsError = e.getMessage();
			sendStartTlsErrorResponse(e.getMessage(), e);
		} catch (SSLHandshakeException e) {
			tlsStarted = false;
			tlsErrorOccured = true;
			log(1, "TLS Handshake error : " + e.getMessage());
			tlsError = e.getMessage();
			sendStartTlsErrorResponse(e.getMessage(), e);
		} catch (Exception e) {
			tlsStarted = false;
			tlsErrorOccured = true;
			log(1, "TLS error", e);
			String msg = "";
			// The reason is put in the reply only when the cause is a certificate error; otherwise
			// a bare 454 is sent.
			if (e.getCause() != null && e.getCause() instanceof CertificateException) {
				msg = e.getCause().getMessage();
				tlsError = e.getCause().getMessage();
			} else {
				tlsError = e.getMessage();
			}
			sendStartTlsErrorResponse(msg, e);
		}
	}

	protected void sendStartTlsErrorResponse(String msg, Throwable t) throws IOException {
		if (StringUtility.isEmpty(msg)) {
			write(out, MESSAGE_TLS_UNAVAILABLE);
		} else {
			// The reason is appended after one space, e.g. "454 TLS temporarily unavailable
			// certificate is expired (...)".
			write(out, MESSAGE_TLS_UNAVAILABLE + " " + msg);
		}
	}

	// With no managers the JVM default factory is used. A LazyTrustManager first in the array
	// selects LazyTLSSocketFactory. Any other combination gets a fresh TLS context built from the
	// given managers.
	protected SSLSocketFactory getTLSSocketFactory() throws Exception {
		SSLSocketFactory sfact;
		if (keyManager == null && trustManager == null) {
			sfact = (SSLSocketFactory) SSLSocketFactory.getDefault();
			log(3, "SSLSocketFactory = " + sfact.getClass().getName());
		} else if (trustManager != null && trustManager[0] instanceof LazyTrustManager) {
			sfact = new LazyTLSSocketFactory(keyManager, debug);
			log(3, "SSLSocketFactory = " + sfact.getClass().getName());
		} else {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(keyManager, trustManager, null);
			sfact = sslcontext.getSocketFactory();
		}
		return sfact;
	}

	// Only logs: the usual "peer not authenticated" message means the client sent no certificate.
	protected void processCertificatesError(Throwable t) {
		if (t instanceof SSLPeerUnverifiedException) {
			if ("peer not authenticated".equals(t.getMessage()))
				log(3, "smtp client does not provide any certificate");
			else
				log(3, "peer certificates error : " + t.getMessage());
		} else
			log(3, "Peer certificates error : " + t.toString());
	}

	// Checks the client chain: certificates[0] is taken as the client's own certificate. With
	// "checkCertDate" it must be inside its validity dates, and with an "ocsp" URL its revocation
	// status is queried. A failure is thrown as RuntimeException for handleStartTLS to handle.
	protected void processCertificates(X509Certificate[] certificates) {
		log(3, "SmtpConnection.processCertificates - certificates=" + certificates);
		boolean debugTls = isDebugTls();
		if (certificates != null && certificates.length > 0) {
			if (!debugTls)
				log(3, "Received certificate : '" + certificates[0].getSubjectDN().getName() + "'");
			else {
				for (int i = 0; i < certificates.length; i++)
					log(3, "cert[" + i + "]=\n" + CertificateUtility.viewCertificate(certificates[i], false, false));
			}
		}

		if (smtpServer != null && "true".equals(smtpServer.getServerOption("checkCertDate"))) {
			try {
				Date now = new Date();
				// A local dd/MM/yyyy format for the messages; it hides the field of the same name.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				X509Certificate userCert = certificates[0];
				if (userCert.getNotAfter().before(now)) {
					log(1, "certificate is expired (" + sdf.format(userCert.getNotAfter()) + ")");
					throw new RuntimeException("certificate is expired (" + sdf.format(userCert.getNotAfter()) + ")");
				}
				if (userCert.getNotBefore().after(now)) {
					log(1, "certificate is not valid yet (" + sdf.format(userCert.getNotBefore()) + ")");
					throw new RuntimeException("certificate is not valid yet (" + sdf.format(userCert.getNotBefore()) + ")");
				}
				log(3, "certificate is valid (not-before " + sdf.format(userCert.getNotBefore()) + " / not-after " + sdf.format(userCert.getNotAfter()) + ")");
			} catch (RuntimeException e) {
				// RuntimeExceptions are rethrown as is, so their message reaches the 454 reply;
				// any other exception is wrapped.
				throw e;
			} catch (Exception e) {
				throw new RuntimeException("checking certificate date", e);
			}
		}
		if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getServerOption("ocsp"))) {
			String ocspUrl = smtpServer.getServerOption("ocsp");
			X509Certificate userCert = certificates[0];
			// The issuer is the next certificate in the chain, or, for a one-element chain, is
			// looked up in the trust store.
			X509Certificate caCert = certificates.length > 1 ? certificates[1] : getTrustedIssuer(userCert);
			try {
				long t0 = System.currentTimeMillis();
				OCSP.RevocationStatus ocsp = OCSP.check(userCert, caCert, URI.create(ocspUrl), caCert, new Date());
				// The returned status is logged; this method throws only when the check itself
				// fails.
				OCSP.RevocationStatus.CertStatus certStatus = ocsp.getCertStatus();
				log(3, "checking certificate thru OSCP " + ocspUrl + " returns status [" + certStatus + "] (in " + (System.currentTimeMillis() - t0) + " ms.)");
			} catch (CertPathValidatorException e) {
				log(1, "error checking OSCP using URL " + ocspUrl + " : " + e.getMessage());
				// Messages containing "INTERNAL_ERROR" are tolerated: no certificate dump and no
				// exception. A null message always leads to the throw.
				if (e.getMessage() != null && e.getMessage().indexOf("INTERNAL_ERROR") == -1) {
					log(3, "userCert=\n" + CertificateUtility.viewCertificate(userCert, false, false));
					log(3, "caCert=\n" + CertificateUtility.viewCertificate(caCert, false, false));
				}
				if (e.getMessage() == null || e.getMessage().indexOf("INTERNAL_ERROR") == -1)
					throw new RuntimeException("error checking OSCP using URL " + ocspUrl, e);
			} catch (Exception e) {
				log(1, "error checking OSCP using URL " + ocspUrl + " : " + e.getMessage());
				if (e.getMessage() != null && e.getMessage().indexOf("INTERNAL_ERROR") == -1) {
					log(3, "userCert=\n" + CertificateUtility.viewCertificate(userCert, false, false));
					log(3, "caCert=\n" + CertificateUtility.viewCertificate(caCert, false, false));
				}
				if (e.getMessage() == null || e.getMessage().indexOf("INTERNAL_ERROR") == -1)
					throw new RuntimeException("error checking OSCP using URL " + ocspUrl, e);
			}
		}
	}

	/**
	 * @return the certificate of the trust store (the JVM's when none is set) that issued cert, or
	 *         cert itself (self-signed) when none did
	 */
	protected X509Certificate getTrustedIssuer(X509Certificate cert) {
		try {
			TrustManager[] tms = trustManager;
			// With no trust managers configured, the default factory is initialised with a null
			// KeyStore, which selects the JVM's default trust store.
			if (tms == null) {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				tms = tmf.getTrustManagers();
			}
			// Only the first trust manager is consulted, matching the trusted subject to the
			// certificate's issuer name.
			for (X509Certificate c : ((X509TrustManager) tms[0]).getAcceptedIssuers())
				if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
					return c;
		} catch (Exception e) {
			log(1, "reading the trusted issuers : " + e);
		}
		return cert;
	}

	// Starts a transaction. It checks TLS, auth and command order, parses the address and the
	// first ESMTP parameter, and normalises IDN domains. It then validates the address, drops
	// earlier recipients, and replies at once or queues the reply when pipelining.
	protected void handleMailFrom() throws IOException {
		if (security == 2 && tlsErrorOccured) {
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		}
		if (startTlsFirst("mailFrom")) {
			write(out, MESSAGE_STARTTLS_FIRST);
			return;
		}
		if (mustAuth && isAuth == false) {
			write(out, MESSAGE_AUTH_REQUIERED);
			return;
		}
		// Without pipelining, MAIL is allowed only at the start, after HELO/EHLO, or after RSET or
		// a finished DATA (both leave RSET). A second MAIL right after MAIL or RCPT gets 503.
		if (pipeliningMode == false && lastCommand != HELO && lastCommand != EHLO && lastCommand != NONE && lastCommand != RSET) {
			write(out, MESSAGE_COMMAND_ORDER_INVALID);
		} else {
			fromAddress = parseAddress(inputString.substring((COMMAND_MAIL_FROM + " FROM:").length())).trim();
			int fromSize = 0;
			try {
				// Only the first parameter after "> " is read. With "SIZE=1200 BODY=8BITMIME" the
				// size is 1200, while "BODY=8BITMIME SIZE=1200" leaves it at 0. A RET= parameter
				// is kept whole, with anything after it, in fromDsn.
				int sep = inputString.substring((COMMAND_MAIL_FROM + " FROM:").length()).indexOf("> ");
				if (sep > 0) {
					String fromOptions = inputString.substring((COMMAND_MAIL_FROM + " FROM:").length()).substring(sep + 2).trim();
					if (fromOptions.toUpperCase().startsWith("SIZE=")) {
						String size = fromOptions.substring(5);
						int sp = size.indexOf(' ');
						if (sp > 0) {
							size = size.substring(0, sp);
						}
						fromSize = Integer.parseInt(size);
					} else if (fromOptions.toUpperCase().startsWith("RET=")) {
						fromDsn = fromOptions;
					}
				}
			} catch (Exception e) {
				// An unparsable size is logged and fromSize stays 0, so no size refusal follows.
				log(2, "MSD parse error for '" + inputString.substring((COMMAND_MAIL_FROM + " FROM:").length()) + "'", e);
			}

			if (smtpServer != null && smtpServer.isEnableIdn()) {
				int at = fromAddress.indexOf('@');
				if (at > 0) {
					try {
						String adname = fromAddress.substring(0, at);
						String addom = fromAddress.substring(at + 1);
						// The domain is converted from ACE to Unicode, decomposed to NFD, and
						// combining marks are removed. "café.example" thus becomes "cafe.example",
						// while the local part is kept as is.
						addom = Normalizer.normalize(IDN.toUnicode(addom), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalmarks}+", "");
						fromAddress = adname + "@" + addom;
					} catch (Exception e) {
						log(1, "IDN normalization for '" + fromAddress + "'", e);
					}
				}
			}

			// An empty (null) sender skips the format check.
			if (!StringUtility.isEmpty(fromAddress)) {
				String parseError = checkAddress(fromAddress);
				if (parseError != null) {
					log(1, "address format error : " + parseError);
					write(out, MESSAGE_ADDRESS_ERROR + " : " + parseError);
					return;
				}
			}

			// A new MAIL discards the recipients of any earlier transaction.
			resetRcpts();

			String rep = mailFromValidation(true);
			if (rep == null) {
				// A declared SIZE above maxSize gets 552 without setting lastCommand, so a
				// following RCPT (not pipelined) gets 503.
				if (fromSize > 0 && maxSize > 0 && fromSize > maxSize) {
					write(out, MESSAGE_MESSAGE_TOO_LARGE);
				} else {
					lastCommand = MAIL_FROM;
					if (pipeliningMode == false) {
						write(out, MESSAGE_OK);
					} else {
						String[] x = { inputString, MESSAGE_OK };
						pipeline.add(x);
					}
				}
			} else {
				if (pipeliningMode == false) {
					write(out, rep);
				} else {
					String[] x = { inputString, rep };
					pipeline.add(x);
				}
			}
		}
	}

	// Hook. Here only a non-empty sender without '@' is rejected, e.g. "postmaster" gives "504
	// <postmaster>: Sender address rejected: ...".
	protected String mailFromValidation(boolean fromMailFrom) {
		int at = fromAddress.indexOf('@');
		if (at == -1 && fromAddress.length() > 0) {
			return MESSAGE_INVALID_FROM_ADDRESS.replaceAll("%s", fromAddress.trim());
		}

		return null;
	}

	// Adds one recipient. It checks TLS, auth and order, parses the address and option, and gets a
	// verdict from acceptEmailAddress. Refusals get the matching reply and go into refusedRcpt or
	// smtpErrors. Accepted addresses go through grey-listing, alias mapping and the recipient
	// limit, and are then appended to toAddress and rcptToAddresses.
	protected void handleRcpt() throws IOException {
		if (security == 2 && tlsErrorOccured) {
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		}
		if (startTlsFirst("rcpt")) {
			smtpErrors.add("RCPT-TO : " + MESSAGE_STARTTLS_FIRST);
			write(out, MESSAGE_STARTTLS_FIRST);
			return;
		}

		if (mustAuth && isAuth == false) {
			smtpErrors.add("RCPT-TO : " + MESSAGE_AUTH_REQUIERED);
			write(out, MESSAGE_AUTH_REQUIERED);
			return;
		}

		// Recomputed on each RCPT, so at DATA it reflects the last recipient line (and may then be
		// set by processPreData).
		ignored = false;
		backupIgnored = false;

		// Without pipelining, RCPT must follow MAIL or another accepted RCPT. A refused RCPT does
		// not set lastCommand, so it does not break the chain.
		if (pipeliningMode == false && lastCommand != MAIL_FROM && lastCommand != RCPT_TO) {
			smtpErrors.add("RCPT-TO : " + MESSAGE_COMMAND_ORDER_INVALID);
			write(out, MESSAGE_COMMAND_ORDER_INVALID);
		} else {
			String rcptTo = parseAddress(inputString.substring((COMMAND_RCPT_TO + " TO:").length())).trim();
			String rcptToOption = getRcpToOption(inputString.substring((COMMAND_RCPT_TO + " TO:").length()));

			int at = rcptTo.indexOf('@');
			// An address without '@' gets 504 and is recorded as refused.
			if (at == -1) {
				String s = MESSAGE_INVALID_RCPT_ADDRESS.replaceAll("%s", rcptTo);
				refusedRcpt.put(rcptTo, s);
				if (pipeliningMode == false) {
					write(out, s);
				} else {
					String[] x = { inputString, s };
					pipeline.add(x);
				}
			} else {
				if (smtpServer != null && smtpServer.isEnableIdn()) {
					try {
						String adname = rcptTo.substring(0, at);
						String addom = rcptTo.substring(at + 1);
						addom = Normalizer.normalize(IDN.toUnicode(addom), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalmarks}+", "");
						rcptTo = adname + "@" + addom;
					} catch (Exception e) {
						log(1, "IDN normalization for '" + rcptTo + "'", e);
					}
				}

				String parseError = checkAddress(rcptTo);
				if (parseError != null) {
					log(1, "address format error : " + parseError);
					// A format error is replied to at once, also in pipelining mode.
					write(out, MESSAGE_ADDRESS_ERROR + " : " + parseError);
					return;
				}


				int ret = acceptEmailAddress(rcptTo, true);
				if (ret != ADDR_ACCEPTED && ret != ADDR_TEMPORARY_ACCEPTED) {
					// With a fixed user configured, a missing required auth gives 554. The other
					// refusal codes get their specific replies, and any remaining code, such as
					// ADDR_RELAY_REFUSED or ADDR_DONO, is accepted here.
					if (user != null) {
						if (isAuth == false && mustAuth == true) {
							String s = MESSAGE_USER_NOT_AUTH.replaceAll("%s", rcptTo);
							refusedRcpt.put(rcptTo, s);
							write(out, s);
						} else {
							if (ret == ADDR_REFUSED) {
								refusedRcpt.put(rcptTo, MESSAGE_USER_NOT_LOCAL);
								if (pipeliningMode == false) {
									write(out, MESSAGE_USER_NOT_LOCAL);
								} else {
									String[] x = { inputString, MESSAGE_USER_NOT_LOCAL };
									pipeline.add(x);
								}
							} else if (ret == ADDR_SUSPENDED) {
								refusedRcpt.put(rcptTo, MESSAGE_ADDRESS_SUSPENDED);
								if (pipeliningMode == false) {
									write(out, MESSAGE_ADDRESS_SUSPENDED);
								} else {
									String[] x = { inputString, MESSAGE_ADDRESS_SUSPENDED };
									pipeline.add(x);
								}
							} else if (ret == ADDR_DELETED) {
								refusedRcpt.put(rcptTo, MESSAGE_ADDRESS_DELETED);
								if (pipeliningMode == false) {
									write(out, MESSAGE_ADDRESS_DELETED);
								} else {
									String[] x = { inputString, MESSAGE_ADDRESS_DELETED };
									pipeline.add(x);
								}
							} else if (ret == USER_QUOTA_EXCEEDED) {
								refusedRcpt.put(rcptTo, MESSAGE_MAILBOX_QUOTA_EXCEEDED);
								if (pipeliningMode == false) {
									write(out, MESSAGE_MAILBOX_QUOTA_EXCEEDED);
								} else {
									String[] x = { inputString, MESSAGE_MAILBOX_QUOTA_EXCEEDED };
									pipeline.add(x);
								}
							} else if (ret == ADDR_NO_MSS_REFUSED) {
								// The recipient's domain fills %s.
								String domain = rcptTo.substring(at + 1);
								String answer = MESSAGE_DOMAIN_NOT_MSS.replaceAll("%s", domain);
								refusedRcpt.put(rcptTo, answer);
								if (pipeliningMode == false) {
									write(out, answer);
								} else {
									String[] x = { inputString, answer };
									pipeline.add(x);
								}
							} else if (ret == ADDR_NO_APICRYPT_REFUSED) {
								String domain = rcptTo.substring(at + 1);
								String answer = MESSAGE_DOMAIN_NOT_APICRYPT.replaceAll("%s", domain);
								refusedRcpt.put(rcptTo, answer);
								if (pipeliningMode == false) {
									write(out, answer);
								} else {
									String[] x = { inputString, answer };
									pipeline.add(x);
								}
							} else if (ret == ADDR_NO_MSS_REFUSED_NOTIFICATION) {
								String domain = rcptTo.substring(at + 1);
								// With no notification address, %n is replaced by an empty string.
								if (notificationAddress == null) {
									notificationAddress = "";
								}
								String answer = MESSAGE_DOMAIN_NOT_MSS_NOTIFICATION.replaceAll("%s", domain).replaceAll("%n", notificationAddress);
								refusedRcpt.put(rcptTo, answer);
								if (pipeliningMode == false) {
									write(out, answer);
								} else {
									String[] x = { inputString, answer };
									pipeline.add(x);
								}
							} else if (ret == ADDR_MSS_REFUSED) {
								String domain = rcptTo.substring(at + 1);
								// %f gets the sender's domain, or the whole sender when it has no
								// '@' after the first character; at is reused for the sender's
								// position.
								String fromDomain = fromAddress;
								at = fromAddress.indexOf('@');
								if (at > 0)
									fromDomain = fromAddress.substring(at + 1);
								String answer = MESSAGE_DOMAIN_MSS_NOT_ALLOWED.replaceAll("%s", domain).replaceAll("%f", fromDomain);
								refusedRcpt.put(rcptTo, answer);
								if (pipeliningMode == false) {
									write(out, answer);
								} else {
									String[] x = { inputString, answer };
									pipeline.add(x);
								}
							} else if (ret == ADDR_REFUSED_EXTERNAL) {
								String answer = externalResponse;
								if (StringUtility.isEmpty(answer))
									answer = MESSAGE_EHLO_ERROR;
								refusedRcpt.put(rcptTo, answer);
								if (pipeliningMode == false) {
									write(out, answer);
								} else {
									String[] x = { inputString, answer };
									pipeline.add(x);
								}
							} else {
								if (pipeliningMode == false) {
									write(out, MESSAGE_OK);
								} else {
									String[] x = { inputString, MESSAGE_OK };
									pipeline.add(x);
								}
								// Codes without a specific reply are accepted like ADDR_ACCEPTED,
								// but without grey-listing, alias mapping or the recipient limit.
								lastCommand = RCPT_TO;
								if (toAddress != null && toAddress.length() != 0) {
									toAddress = toAddress + "," + rcptTo;
								} else
									toAddress = rcptTo;
								rcptToAddresses.add(new String[] { rcptTo, rcptToOption });
							}
						}
					} else if (blackHole) {
						write(out, MESSAGE_OK);
						lastCommand = RCPT_TO;
						ignored = true;
						log(3, "address refused - but we are in black-hole mode ;-)");
						if (toAddress != null && toAddress.length() != 0) {
							toAddress = toAddress + "," + rcptTo;
						} else
							toAddress = rcptTo;
					} else {
						if (ret == ADDR_REFUSED) {
							refusedRcpt.put(rcptTo, MESSAGE_USER_NOT_LOCAL);
							if (pipeliningMode == false) {
								write(out, MESSAGE_USER_NOT_LOCAL);
							} else {
								String[] x = { inputString, MESSAGE_USER_NOT_LOCAL };
								pipeline.add(x);
							}
						} else if (ret == ADDR_SUSPENDED) {
							refusedRcpt.put(rcptTo, MESSAGE_ADDRESS_SUSPENDED);
							if (pipeliningMode == false) {
								write(out, MESSAGE_ADDRESS_SUSPENDED);
							} else {
								String[] x = { inputString, MESSAGE_ADDRESS_SUSPENDED };
								pipeline.add(x);
							}
						} else if (ret == ADDR_DELETED) {
							refusedRcpt.put(rcptTo, MESSAGE_ADDRESS_DELETED);
							if (pipeliningMode == false) {
								write(out, MESSAGE_ADDRESS_DELETED);
							} else {
								String[] x = { inputString, MESSAGE_ADDRESS_DELETED };
								pipeline.add(x);
							}
						} else if (ret == USER_QUOTA_EXCEEDED) {
							refusedRcpt.put(rcptTo, MESSAGE_MAILBOX_QUOTA_EXCEEDED);
							if (pipeliningMode == false) {
								write(out, MESSAGE_MAILBOX_QUOTA_EXCEEDED);
							} else {
								String[] x = { inputString, MESSAGE_MAILBOX_QUOTA_EXCEEDED };
								pipeline.add(x);
							}
						} else if (ret == ADDR_NO_MSS_REFUSED) {
							String domain = rcptTo.substring(at + 1);
							String answer = MESSAGE_DOMAIN_NOT_MSS.replaceAll("%s", domain);
							refusedRcpt.put(rcptTo, answer);
							if (pipeliningMode == false) {
								write(out, answer);
							} else {
								String[] x = { inputString, answer };
								pipeline.add(x);
							}
						} else if (ret == ADDR_NO_APICRYPT_REFUSED) {
							String domain = rcptTo.substring(at + 1);
							String answer = MESSAGE_DOMAIN_NOT_APICRYPT.replaceAll("%s", domain);
							refusedRcpt.put(rcptTo, answer);
							if (pipeliningMode == false) {
								write(out, answer);
							} else {
								String[] x = { inputString, answer };
								pipeline.add(x);
							}
						} else if (ret == ADDR_NO_MSS_REFUSED_NOTIFICATION) {
							String domain = rcptTo.substring(at + 1);
							if (notificationAddress == null) {
								notificationAddress = "";
							}
							String answer = MESSAGE_DOMAIN_NOT_MSS_NOTIFICATION.replaceAll("%s", domain).replaceAll("%n", notificationAddress);
							refusedRcpt.put(rcptTo, answer);
							if (pipeliningMode == false) {
								write(out, answer);
							} else {
								String[] x = { inputString, answer };
								pipeline.add(x);
							}
						} else if (ret == ADDR_MSS_REFUSED) {
							String domain = rcptTo.substring(at + 1);
							String fromDomain = fromAddress;
							at = fromAddress.indexOf('@');
							if (at > 0)
								fromDomain = fromAddress.substring(at + 1);
							String answer = MESSAGE_DOMAIN_MSS_NOT_ALLOWED.replaceAll("%s", domain).replaceAll("%f", fromDomain);
							refusedRcpt.put(rcptTo, answer);
							if (pipeliningMode == false) {
								write(out, answer);
							} else {
								String[] x = { inputString, answer };
								pipeline.add(x);
							}
						} else if (ret == ADDR_REFUSED_EXTERNAL) {
							String answer = externalResponse;
							if (StringUtility.isEmpty(answer))
								answer = MESSAGE_EHLO_ERROR;
							refusedRcpt.put(rcptTo, answer);
							if (pipeliningMode == false) {
								write(out, answer);
							} else {
								String[] x = { inputString, answer };
								pipeline.add(x);
							}
						} else {

							String msg = MESSAGE_RELAYING_DENIED_DETAIL.replaceAll("%s", rcptTo.substring(at + 1));
							smtpErrors.add("RCPT-TO [" + rcptTo + "] : " + msg);
							if (pipeliningMode == false) {
								write(out, msg);
							} else {
								String[] x = { inputString, msg };
								pipeline.add(x);
							}
						}
					}
				} else {


					// A grey-listed recipient gets 451, and the thrown exception ends the session.
					if (isGreyListed(fromAddress, rcptTo)) {
						refusedRcpt.put(rcptTo, MESSAGE_GREY_LISTED);
						write(out, MESSAGE_GREY_LISTED);
						throw new RuntimeException(rcptTo + " grey listed");
					}

					// The alias value, when one exists, replaces the address in toAddress and
					// rcptToAddresses.
					rcptTo = getEmailsFromAliases(rcptTo);

					boolean acceptRcpt = false;
					// The first recipient is always within the limit. Later ones are appended
					// first and then counted by acceptMultipleRcpt.
					if (StringUtility.isEmpty(toAddress)) {
						toAddress = rcptTo;
						acceptRcpt = true;
					} else {
						toAddress = toAddress + "," + rcptTo;
						acceptRcpt = acceptMultipleRcpt();
					}

					if (acceptRcpt) {
						rcptToAddresses.add(new String[] { rcptTo, rcptToOption });

						if (ret == ADDR_ACCEPTED) {
							if (pipeliningMode == false) {
								write(out, MESSAGE_OK);
							} else {
								String[] x = { inputString, MESSAGE_OK };
								pipeline.add(x);
							}
						} else {
							if (pipeliningMode == false) {
								write(out, MESSAGE_OK);
							} else {
								String[] x = { inputString, MESSAGE_OK };
								pipeline.add(x);
							}
						}
						lastCommand = RCPT_TO;
					} else {
						// With maxRcptTo 1 the reply is the multiple-recipient refusal; with 5 it
						// reads "550 maximum number of allowed recipient address (5) reached".
						String msg;
						if (maxRcptTo == 1)
							msg = MESSAGE_MULTIPLE_RCPT_DENIED;
						else
							msg = MESSAGE_MAX_MULTIPLE_RCPT_REACHED.replaceAll("%s", "" + maxRcptTo);

						// Undoes the append by cutting "," plus the address: "a@x,b@y" minus "b@y"
						// keeps 7-3-1=3 characters, "a@x".
						toAddress = toAddress.substring(0, toAddress.length() - rcptTo.length() - 1);
						refusedRcpt.put(rcptTo, msg);
						if (pipeliningMode == false) {
							write(out, msg);
						} else {
							String[] x = { inputString, msg };
							pipeline.add(x);
						}
					}
				}
			}
		}
	}

	// Counts the comma-separated entries of toAddress after the append. With a limit of 2,
	// "a@x,b@y,c@z" gives 3 and is refused. A parse failure allows the recipient.
	protected boolean acceptMultipleRcpt() {
		if (maxRcptTo > 0) {
			try {
				String[] rcpt = StringUtility.toArray(toAddress, ",", true);
				return rcpt.length <= maxRcptTo;
			} catch (Exception e) {
				return true;
			}
		} else
			return true;
	}

	// Runs before DATA is accepted, only with the "mss-proxy" option. It sorts recipients with the
	// server's shared email checker, created and initialised on first use. An empty sender with
	// matching recipients makes the message held (ignored plus backup). A mix of matching and
	// non-matching recipients returns an error text. If all match, useSecondaryMtaAgent is set and
	// the sender account may be verified. null means go on.
	protected String processPreData() throws IOException {
		if (smtpServer != null && "true".equals(smtpServer.getServerOption("mss-proxy"))) {
			int nbMssMail = 0;
			String[] rcpt = StringUtility.toArray(toAddress, ",", true);
			if (smtpServer.getMssEmailChecker() == null) {
				smtpServer.setMssEmailChecker(new MssanteEmailAccepter());
				smtpServer.getMssEmailChecker().initialize();
			}
			StringBuilder mss = new StringBuilder();
			StringBuilder nomss = new StringBuilder();
			for (int i = 0; i < rcpt.length; i++) {
				if (smtpServer.getMssEmailChecker().acceptRcpt(rcpt[i]) == ADDR_ACCEPTED) {
					nbMssMail++;
					if (mss.length() > 0)
						mss.append(",");
					mss.append(rcpt[i]);
				} else {
					if (nomss.length() > 0)
						nomss.append(",");
					nomss.append(rcpt[i]);
				}
			}
			log(3, "MSS-PROXY : nbMssMail = " + nbMssMail + " / " + rcpt.length + " rcpt");
			if (StringUtility.isEmpty(fromAddress) && nbMssMail > 0) {
				log(3, "hold mss-mail because from is empty");
				ignored = true;
				backupIgnored = true;
				return null;
			}
			if (nbMssMail > 0 && nbMssMail != rcpt.length) {
				return "Envoi interdit vers des destinataires MSSante (" + mss.toString() + ") et non-MSSante (" + nomss.toString() + ")";
			}
			useSecondaryMtaAgent = nbMssMail == rcpt.length;
			// The "check-account" option describes a plugin bean: ';' becomes ',' and single
			// quotes become double quotes before BeanProperties builds it. An existing account
			// returns null, a missing one returns a refusal text, and an exception is logged and
			// lets the message go on.
			if (useSecondaryMtaAgent && smtpServer.getServerOption("check-account") != null) {
				try {
					String s = smtpServer.getServerOption("check-account").replace(';', ',').replace('\'', '"');
					HttpAccountPlugin plugin = (HttpAccountPlugin) BeanProperties.GetInitializedObject(s);
					plugin.setCaller(smtpServer);
					String account = smtpServer.getSecondaryMtaAgent().getMappedFromAddress(fromAddress) ;
					log(3, "checking existence of account '" + account + "' on MSSPRO server");
					boolean b = plugin.exists(account);
					if (b)
						return null;
					return "Envoi vers la MSSanté impossible : le compte expéditeur '" + account + "' n'est pas défini sur le serveur MSSPRO";
				} catch (Exception e) {
					log(1, "processPreData", e);
				}
			}
		}
		return null;
	}


	// Accepts a message. It checks TLS and auth, runs processPreData, and flushes any pipelined
	// replies. It then opens a temp file, sends 354, writes trace and additional headers, and
	// copies the dot-unstuffed body while tracking size and headers. Finally it checks mandatory
	// headers and either discards, refuses or processes the file, sending the final reply.
	protected void handleData() throws IOException {
		if (security == 2 && tlsErrorOccured) {
			smtpErrors.add("DATA : " + MESSAGE_STARTTLS_ERROR);
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		}
		if (startTlsFirst("data")) {
			smtpErrors.add("DATA : " + MESSAGE_STARTTLS_FIRST);
			write(out, MESSAGE_STARTTLS_FIRST);
			return;
		}
		if (mustAuth && isAuth == false) {
			smtpErrors.add("DATA : " + MESSAGE_AUTH_REQUIERED);
			dataCommandResponse = MESSAGE_AUTH_REQUIERED;
			write(out, MESSAGE_AUTH_REQUIERED);
			return;
		}

		dataCommandReceived = true;

		// Reset on every DATA so a previous transaction's routing choice is not reused.
		useSecondaryMtaAgent = false;
		boolean mdnMode = true;
		// "mdn-mode" defaults to on. When off, a pre-data error gets 550 at once. When on, the
		// body is still read, then discarded, and the error goes back to the sender as a
		// postmaster message.
		if (smtpServer != null && "false".equals(smtpServer.getServerOption("mdn-mode")))
			mdnMode = false;

		String processPreDataErrorMessage = processPreData();

		if (processPreDataErrorMessage != null) {
			log(3, "processPreData returns '" + processPreDataErrorMessage + "'");
			if (mdnMode == false) {
				write(out, "550 " + processPreDataErrorMessage);
				return;
			} else {
				ignored = true;
			}
		}

		// Each queued reply is rewritten as "code what address text". {"RCPT TO:<b@c>", "250 OK"}
		// becomes "250 recipient <b@c> OK", and the address is left out when the text already
		// contains it. Only a recipient entry whose reply is exactly "250 OK" counts as valid;
		// none gives 554.
		if (pipeliningMode) {
			boolean atLeastOneRcptOk = false;
			for (int i = 0; i < pipeline.size(); i++) {

				String addr = "";
				String what = "";
				if (pipeline.get(i)[0].toUpperCase().startsWith(COMMAND_MAIL_FROM + " FROM:")) {
					what = "sender";
					addr = pipeline.get(i)[0].substring((COMMAND_MAIL_FROM + " FROM:").length()).trim() + " ";
				} else if (pipeline.get(i)[0].toUpperCase().startsWith(COMMAND_RCPT_TO + " TO:")) {
					what = "recipient";
					addr = pipeline.get(i)[0].substring((COMMAND_RCPT_TO + " TO:").length()).trim() + " ";
					if ("250 OK".equals(pipeline.get(i)[1])) {
						atLeastOneRcptOk = true;
					}
				}
				String code = pipeline.get(i)[1];
				String msg = "";
				int sp = code.indexOf(' ');
				if (sp > 0) {
					msg = code.substring(sp + 1);
					code = code.substring(0, sp);
					if (addr.length() > 0 && msg.indexOf(addr) != -1)
						addr = "";
				}
				dataCommandResponse = code + " " + what + " " + addr + msg;
				write(out, code + " " + what + " " + addr + msg);
			}
			pipeline.clear();
			if (atLeastOneRcptOk == false) {
				dataCommandResponse = MESSAGE_NO_VALID_RCPT_GIVEN;
				write(out, MESSAGE_NO_VALID_RCPT_GIVEN);
				return;
			}
		}

		// Without pipelining, DATA needs at least one accepted RCPT right before it, otherwise it
		// falls through to 503 at the end.
		if (pipeliningMode || lastCommand == RCPT_TO) {

			allRcpt = SmtpClient.getDomains(toAddress);

			File file = null;
			PrintWriter pw = null;
			try {
				if (directory != null) {
					// The temp file goes into directory when set, else into the default temp
					// directory. 354 is sent only after the file exists. A creation failure gets
					// 554 and the rethrown exception ends the session.
					file = File.createTempFile("smtp_", ".eml", directory);
				} else {
					file = File.createTempFile("smtp_", ".eml");
				}
				pw = new PrintWriter(file);
				write(out, MESSAGE_SEND_DATA);
			} catch (IOException e) {
				dataCommandResponse = MESSAGE_DATA_FAILED + " (" + e.getMessage() + ")";
				write(out, MESSAGE_DATA_FAILED + " (" + e.getMessage() + ")");
				throw e;
			}


			// An IPADDR: override wins over the socket's peer address.
			String ip = clientIp;
			if (!StringUtility.isEmpty(origClientIp)) {
				ip = origClientIp;
			}

			// Trace headers are written before the client's data, so they come first in the file.
			// An empty prefix is replaced by a default.
			if (addSmtpHeaders || addZenvizoSmtpHeaders) {
				if (StringUtility.isEmpty(smtpHeaderPrefix))
					smtpHeaderPrefix = "X-Zenvizo";

				if (addZenvizoSmtpHeaders && pw != null)
					pw.println(smtpHeaderPrefix + "-MAIL-FROM: " + fromAddress);

				if (addSmtpHeaders && !StringUtility.isEmpty(returnPathHeader) && pw != null)
					pw.println(returnPathHeader + ": " + fromAddress);

				if (addZenvizoSmtpHeaders && pw != null)
					pw.println(smtpHeaderPrefix + "-RCPT-TO: " + toAddress);

				if (addSmtpHeaders && !StringUtility.isEmpty(delivredToHeader) && pw != null)
					pw.println(delivredToHeader + ": " + toAddress);

				if (addZenvizoSmtpHeaders && pw != null)
					pw.println(smtpHeaderPrefix + "-From: " + ip);

				if (addSmtpHeaders && !StringUtility.isEmpty(receivedHeader) && pw != null)
					pw.println(receivedHeader + ": from " + ip);
			}

			if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getAdditionalHeaders())) {
				try {
					String[] list = StringUtility.toArray(smtpServer.getAdditionalHeaders(), ",", true);
					for (int i = 0; i < list.length; i++) {
						int eq = list[i].indexOf('=');
						if (eq > 0) {
							String hname = list[i].substring(0, eq);
							String hvalue = list[i].substring(eq + 1);
							if (hvalue.indexOf("%d") >= 0) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
								hvalue = hvalue.replaceAll("%d", sdf.format(new Date()));
							}
							if (hvalue.indexOf("%ip") >= 0) {
								hvalue = hvalue.replaceAll("%ip", ip);
							}
							if (pw != null)
								pw.println(hname + ": " + hvalue);
						}
					}
				} catch (Exception e) {
					log(1, "processing additional headers '" + smtpServer.getAdditionalHeaders() + "'", e);
				}
			}

			int bytes = 0;
			// debug is switched off while the body is read and restored on every path below.
			boolean old = debug;
			debug = false;
			String error = null;
			inData = true;
			boolean traceHeaders = "true".equals(DynamicConfigProperties.getProperty("smtp.server.trace-headers"));

			boolean inHeader = true;
			String cryptedMailHeader = null;
			String messageId = null;
			String dateHeader = null;
			String subject = null;
			String[] mandatoryHeaders = null;
			// Configured as a semicolon list; names are matched case-insensitively against header
			// lines.
			if (smtpServer != null)
				mandatoryHeaders = StringUtility.toArray(smtpServer.getServerOption("mandatory-headers"), ";");
			HashMap<String, String> mandatoryHeadersValues = new HashMap<String, String>();

			String str;
			try {
			// A line of a single "." ends the body. Any other line starting with "." loses that
			// dot, so "..x" is stored as ".x".
			while ((str = read(in)) != null && !(".".equals(str))) {

				if (str.startsWith(".")) {
					str = str.substring(1);
				}

				// Each line counts its length plus 2 for CRLF, so "abc" adds 5.
				bytes += str.length() + 2;

				// Once over maxSize, the rest of the body is still read but neither written nor
				// parsed. The 552 is sent only after the final "."; the error also makes the file
				// be deleted.
				if (maxSize > 0 && bytes > maxSize) {
					if (error == null) {
						dataCommandResponse = MESSAGE_MESSAGE_TOO_LARGE_DETAIL.replaceAll("%s", "" + bytes).replaceAll("%S", "" + maxSize);
						smtpErrors.add("DATA : " + dataCommandResponse);
						error = "max size reached";
					}
					continue;
				}
				boolean logged = false;
				// These header lines are logged even when header tracing is off.
				if (inHeader && str.toLowerCase().startsWith("message-id:")) {
					log(3, "<-- [" + str + "]");
					logged = true;
				} else if (inHeader && str.startsWith("X-Zenvizo-Encrypted-Mail")) {
					log(3, "<-- [" + str + "]");
					logged = true;
				} else if (inHeader && str.startsWith("X-ZENVIZO-MAIL-PLUGIN")) {
					log(3, "<-- [" + str + "]");
					logged = true;
				} else if (inHeader && str.startsWith("X-RPPS-FROM")) {
					log(3, "<-- [" + str + "]");
					logged = true;
				}

				// The first blank line ends the header block. Missing Message-ID and Date are
				// written here, before the blank line itself, so they close the header block.
				if (inHeader && str.trim().length() == 0) {
					inHeader = false;
					if (addMissingHeaders && pw != null) {
						if (messageId == null) {
							messageId = "<" + UUID.randomUUID().toString() + ">";
							pw.println("Message-ID: " + messageId);
						}
						if (dateHeader == null) {
							MailDateFormat mdf = new MailDateFormat();
							pw.println("Date: " + mdf.format(new Date()));
						}
					}
				} else if (inHeader) {
					// Values are taken from single lines; folded continuation lines are not
					// joined.
					if (str.startsWith("X-Zenvizo-Encrypted-Mail")) {
						cryptedMailHeader = str.substring("X-Zenvizo-Encrypted-Mail".length() + 1).trim();
					} else if (str.toLowerCase().startsWith("message-id:")) {
						messageId = str.substring("message-id:".length()).trim();
					} else if (str.toLowerCase().startsWith("date:")) {
						dateHeader = str.substring("date:".length()).trim();
					} else if (str.toLowerCase().startsWith("subject:")) {
						subject = str.substring("subject:".length()).trim();
						log(3, "<-- [" + str + "]");
						logged = true;
					}
					// A matched header is stored under its configured spelling, so the check after
					// the loop finds it whatever case the client used.
					if (mandatoryHeaders != null) {
						int sep = str.indexOf(':');
						if (sep > 0) {
							String header = str.substring(0, sep);
							boolean found = false;
							for (int ii = 0; ii < mandatoryHeaders.length; ii++) {
								if (mandatoryHeaders[ii].equalsIgnoreCase(header)) {
									found = true;
									header = mandatoryHeaders[ii];
									break;
								}
							}
							if (found)
								mandatoryHeadersValues.put(header, str.substring(sep + 1).trim());
						}
					}
					if (traceHeaders && logged == false)
						log(3, "<-- [" + str + "]");

				}

				if (pw != null)
					pw.println(str);
			}
			} catch (IOException e) {
				inData = false;
				debug = old;
				pw.close();
				file.delete();
				throw e;
			}
			// A null line means the client closed before the end marker; the partial file is
			// deleted and the session ends.
			if (str == null) {
				inData = false;
				debug = old;
				pw.close();
				file.delete();
				throw new RuntimeException("read null string");
			}
			inData = false;

			debug = old;
			if (error != null)
				write(out, dataCommandResponse);
			log(3, bytes + " bytes received");

			// Runs only if no earlier error. The first missing header gets the 550 reply, and the
			// loop stops there.
			if (mandatoryHeaders != null) {
				for (int ii = 0; ii < mandatoryHeaders.length && error == null; ii++) {
					if (mandatoryHeadersValues.get(mandatoryHeaders[ii]) == null) {
						dataCommandResponse = MESSAGE_MANDATORY_HEADER_MISSING.replaceAll("%s", mandatoryHeaders[ii]);
						smtpErrors.add("DATA : " + dataCommandResponse);
						write(out, dataCommandResponse);
						error = "missing mandatory header";
					}
				}
			}

			// The text appended to "250 OK": the temp file name, or random text when the message
			// is discarded.
			String msg = "";
			if (pw != null) {
				pw.flush();
				pw.close();
				msg = file.getName();

				if (ignored) {
					msg = StringUtility.randomHexaUpperString(20) + "-at-SgrA*";
				}

				if (error == null) {
					log(3, bytes + " bytes message saved in " + file.getAbsolutePath());

					// Automatic decryption runs only for kept messages carrying the encrypted-mail
					// header; its failures are ignored and the file is processed as is.
					if (cryptedMailHeader != null && smtpServer != null && smtpServer.isAutoUncryptMails() && ignored == false) {
						try {
							smtpServer.uncryptMail(file, cryptedMailHeader, true);
						} catch (Exception e) {
						}
					}

					// A discarded message still gets 250. A pre-data error first sends a
					// postmaster notice to the sender, and a held message is copied into HOLD,
					// before the file is deleted.
					if (ignored) {
						if (processPreDataErrorMessage != null && smtpServer != null) {
							String from = "";
							if (!StringUtility.isEmpty(smtpServer.getPostmasterFrom()))
								from = smtpServer.getPostmasterFrom();
							log(3, "sending MDN from '" + from + "' to " + fromAddress);
							smtpServer.getMtaAgent().createPostmasterMail(file, from, fromAddress, processPreDataErrorMessage);
						}
						if (backupIgnored) {
							try {
								// With directory null, File(null, "HOLD") resolves against the
								// working directory.
								File bdir = new File(directory, "HOLD");
								if (!bdir.exists()) {
									bdir.mkdirs();
								}
								File backup = File.createTempFile("hold_", ".eml", bdir);
								FileUtility.CopyFile(file, backup);
								log(3, "hold " + file.getName() + " backed-up in " + backup);
							} catch (Exception e) {
								log(1, "backing-up hold " + file, e);
							}
						}
						boolean b = file.delete();
						log(3, file.getName() + (b ? " deleted" : " can't be deleted") + " (black-hole)");
					} else {
						if (processor != null) {
							String dom = clientDomainName;
							if (!StringUtility.isEmpty(origClientName)) {
								dom = origClientName;
							}

							Properties altServer = null;

							// Credentials are forwarded only when the server enables it and an
							// AUTH left a username. Only that call's return value replaces the
							// reply text.
							if (processor instanceof SmtpServer && ((SmtpServer) processor).isMtaForwardAuth() && !StringUtility.isEmpty(username)) {
								msg = ((SmtpServer) processor).process(file, fromAddress, toAddress, ip, dom, jeeboxClientIdentity, username, userpassword, useSecondaryMtaAgent);
							} else if (processor instanceof SmtpServer) {
								((SmtpServer) processor).process(file, fromAddress, toAddress, ip, dom, useSecondaryMtaAgent);
							} else {
								processor.process(file, fromAddress, toAddress, ip, dom);
							}

							// A processor error gets 554 and sets error, so no 250 follows.
							String err = processor.getProcessError();
							if (err != null) {
								error = "processor error '" + err + "'";
								write(out, MESSAGE_DATA_FAILED + " (" + err + ")");
								dataCommandProcessed = true;
							}

						}
					}
				} else {
					boolean b = file.delete();
					log(2, "message " + file.getName() + " is refused because " + error + " - " + (b ? "deleted" : "can't be deleted"));
				}
			}
			// On success the reply is "250 OK " plus the file name made by createTempFile from
			// "smtp_", a generated number and ".eml".
			if (error == null) {
				dataCommandResponse = MESSAGE_OK + " " + msg;
				write(out, MESSAGE_OK + " " + msg);
				dataCommandProcessed = true;
			}

			// lastCommand RSET lets the next MAIL come without an RSET, and dataCommandSent
			// exempts the next RSET from the limit check.
			dataCommandSent = true;
			lastCommand = RSET;
			return;
		}
		smtpErrors.add("DATA : " + MESSAGE_COMMAND_ORDER_INVALID);
		dataCommandResponse = MESSAGE_COMMAND_ORDER_INVALID;
		write(out, MESSAGE_COMMAND_ORDER_INVALID);

	}

	// With "check", LDAP lookup is used when the server checks users in LDAP and has a verify
	// filter; otherwise acceptEmailAddress decides. One LDAP hit answers "250 cn <mail>". Several
	// hits answer a 553 multi-line list whose last line has no dash.
	protected void handleVrfy() throws IOException {
		if (security == 2 && tlsErrorOccured) {
			write(out, MESSAGE_STARTTLS_ERROR);
			return;
		}

		if ("try".equalsIgnoreCase(handleVrfy)) {
			write(out, MESSAGE_TRY_VERIFY);
		} else if ("check".equalsIgnoreCase(handleVrfy)) {
			String addr = inputString.substring((VRFY + " ").length()).trim();

			if (smtpServer != null && smtpServer.isCheckUserInLdap() && !StringUtility.isEmpty(smtpServer.getLdapMailVerifyFilter())) {
				List<Properties> l = smtpServer.getLdapAttributesFromUsernameOrEmailAddress(addr);
				if (l == null || l.size() == 0) {
					write(out, MESSAGE_VERIFY_KO.replaceAll("%s", addr));
				} else if (l.size() == 1) {
					write(out, "250 " + l.get(0).getProperty("cn") + " <" + l.get(0).getProperty("mail") + ">");
				} else if (l.size() > 1) {
					write(out, MESSAGE_VERIFY_AMBIGOUS);
					for (int i = 0; i < l.size(); i++) {
						String x = "-";
						if (i == l.size() - 1)
							x = "";
						write(out, "553" + x + " " + l.get(i).getProperty("cn") + " <" + l.get(i).getProperty("mail") + ">");
					}
				}
			} else {
				// An address without '@' after the first character is refused without lookup. Only
				// ADDR_ACCEPTED answers 250, so a temporary acceptance answers 550.
				int ret = addr.indexOf('@') > 0 ? acceptEmailAddress(addr, true) : ADDR_REFUSED;
				if (ret == ADDR_ACCEPTED) {
					write(out, MESSAGE_OK);
				} else {
					write(out, MESSAGE_VERIFY_KO.replaceAll("%s", addr));
				}
			}
		} else {
			write(out, MESSAGE_COMMAND_NOT_RECOGNIZED);
		}
	}

	// EXPN is always answered 502.
	protected void handleExpn() throws IOException {
		write(out, MESSAGE_COMMAND_NOT_RECOGNIZED);
	}

	protected void handleIpaddr() throws IOException {
		int lt = inputString.indexOf('<');
		int gt = inputString.indexOf('>');
		if (lt != -1 && gt != -1 && gt > lt) {
			String s = inputString.substring(lt + 1, gt);
			int sep = s.indexOf(':');
			if (sep > 0) {
				jeeboxClientIdentity = s.substring(0, sep);
				s = s.substring(sep + 1);
			} else
				jeeboxClientIdentity = null;

			origClientIp = s;
			try {
				InetAddress ia = InetAddress.getByName(origClientIp);
				origClientName = ia.getHostName();
			} catch (Exception e) {
				origClientName = "";
			}

			write(out, "250 OK");
		} else {
			write(out, MESSAGE_SYNTAX_ERROR + inputString);
		}
	}

	// Every reply passes through here: forcedResponse may replace it, it is logged outside DATA,
	// and it is sent with CRLF and flushed at once.
	protected void write(PrintWriter out, String message) throws IOException {
		if (inData == false && forcedResponse != null && lastCommand != QUIT && message.equalsIgnoreCase(forcedResponse) == false) {
			log(3, "change response [" + message + "] to [" + forcedResponse + "]");
			message = forcedResponse;
		}
		if (inData == false || verbose) {
			log(3, "--> [" + message + "]");
		}
		out.print(message + "\r\n");
		out.flush();
	}

	// readLine strips the line terminator and returns null at end of stream. The log line hides
	// credentials (password prompts and AUTH initial responses) unless
	// "smtp.server.force-display-password" is "true".
	protected String read(BufferedReader in) throws IOException {
		try {
			String inputLine = in.readLine();
			if (inData == false || verbose) {
				if (inPassword && !"true".equals(DynamicConfigProperties.getProperty("smtp.server.force-display-password"))) {
					log(3, "<-- [removed_for_security_reason]");
				} else if (inputLine != null && inputLine.toUpperCase().startsWith("AUTH LOGIN") && !"AUTH LOGIN".equalsIgnoreCase(inputLine)
						&& !"true".equals(DynamicConfigProperties.getProperty("smtp.server.force-display-password"))) {
					log(3, "<-- [AUTH LOGIN <removed_for_security_reason>]");
				} else if (inputLine != null && inputLine.toUpperCase().startsWith("AUTH PLAIN") && !"AUTH PLAIN".equalsIgnoreCase(inputLine)
						&& !"true".equals(DynamicConfigProperties.getProperty("smtp.server.force-display-password"))) {
					log(3, "<-- [AUTH PLAIN <removed_for_security_reason>]");
				} else if (inputLine != null && inputLine.toUpperCase().startsWith("AUTH XOAUTH2") && !"AUTH XOAUTH2".equalsIgnoreCase(inputLine)
						&& !"true".equals(DynamicConfigProperties.getProperty("smtp.server.force-display-password"))) {
					log(3, "<-- [AUTH XOAUTH2 <removed_for_security_reason>]");
				} else {
					log(3, "<-- [" + sanitizeString(inputLine) + "]");
				}
			}

			return inputLine;
		} catch (IOException ioe) {
			// A failed read clears inData so later replies are logged again.
			inData = false;
			throw ioe;
		}
	}

	// Returns the upper-cased first word, or the whole line when it has no space; an empty line
	// gives "", which is handled as unknown.
	protected String parseCommand(String inputString) {
		int index = inputString.indexOf(" ");
		if (index == -1) {
			return inputString.toUpperCase();
		}
		return inputString.substring(0, index).toUpperCase();
	}

	// Everything after the first space, e.g. "EHLO mail.example.org" gives "mail.example.org"; no
	// space gives "".
	protected String parseArgument(String inputString) {
		int index = inputString.indexOf(" ");
		if (index == -1) {
			return "";
		}
		return inputString.substring(index + 1);
	}

	// Returns the parser's message for a malformed address, or null. "smtp.disable-check-email"
	// set to "true" suppresses the rejection, and other exceptions are ignored.
	protected String checkAddress(String address) {
		try {
			InternetAddress.parse(address);
		} catch (AddressException e) {
			if (!"true".equals(DynamicConfigProperties.getProperty("smtp.disable-check-email")))
				return e.getMessage();
		} catch (Exception e) {
		}
		return null;
	}

	// Keeps the text between the first '<' and the next '>'. Without brackets the input comes back
	// unchanged, and callers trim it.
	protected String parseAddress(String address) {
		int index = address.indexOf("<");
		if (index != -1) {
			address = address.substring(index + 1);
		}
		index = address.indexOf(">");
		if (index != -1) {
			address = address.substring(0, index);
		}
		return address;
	}

	// The option text after "> ", or "" when there is none or it would start at index 0.
	protected String getRcpToOption(String address) {
		int index = address.indexOf("> ");
		if (index > 0) {
			return address.substring(index + 2).trim();
		}
		return "";
	}

	// Sources in order: the XOAUTH2 validator, the JDBC store, the fixed user, LDAP, then the
	// server's own users or auth plugin, and finally acceptAllUsers. The first one that applies
	// decides, without falling through.
	protected boolean authUser(String user, String pass) {
		if (inXoauth2)
			return validateXoauth2Token(pass);

		if (smtpServer != null && smtpServer.isJdbcDriven) {
			return smtpServer.isJdbcUserAuthorized(user, pass);
		} else if (!StringUtility.isEmpty(this.user)) {
			return (user.equals(this.user) && pass.equals(password));
		}

		if (smtpServer != null && smtpServer.isCheckUserInLdap()) {
			return smtpServer.ldapAuthenticate(user, pass);
		}

		if (smtpServer != null && (disableZenvizoUser == false || !StringUtility.isEmpty(smtpServer.getServerOption("auth-plugin")))) {
			return smtpServer.authenticate(user, pass);
		}

		if (acceptAllUsers) {
			return (true);
		}

		return (false);
	}

	// Hook: every token is refused here.
	protected boolean validateXoauth2Token(String token) {
		return false;
	}

	// Only a JDBC-driven server grey-lists, by refusing an unauthorised IP/sender/recipient
	// triple.
	protected boolean isGreyListed(String from, String rcpt) {
		if (smtpServer != null && smtpServer.isJdbcDriven) {
			return (!smtpServer.isJdbcIpAuthorized(clientIp, from, rcpt));
		} else {
			return false;
		}
	}

	// Returns a verdict code. It checks in order: a forced error from configuration, the JDBC
	// store, the server's own verdict (unless ADDR_DONO), usersTab, the reserved name "interdit",
	// the forbidden users list, domainAuthTab, LDAP (unless the server is an MTA), and quota.
	// Callers only pass addresses containing '@'.
	protected int acceptEmailAddress(String toAddress, boolean fromRcptTo) {

		int at = toAddress.indexOf('@');
		String name = toAddress.substring(0, at);
		String domain = toAddress.substring(at + 1);

		// "smtp.force-error-for-rcpt." plus the address, when set, supplies the refusal reply.
		if (!StringUtility.isEmpty(DynamicConfigProperties.getProperty("smtp.force-error-for-rcpt."+toAddress))) {
			log(2, "rcpt-address '"+toAddress+ "' rejected because forced error for this user");
			externalResponse = DynamicConfigProperties.getProperty("smtp.force-error-for-rcpt."+toAddress);
			return ADDR_REFUSED_EXTERNAL;
		}

		if (smtpServer != null && smtpServer.isJdbcDriven) {
			boolean b = smtpServer.isJdbcEmailExists(toAddress);
			if (b)
				log(3, "user '" + name + "' found in domain '" + domain + "'");
			else
				log(3, "user '" + name + "' not found in domain '" + domain + "'");
			return (b ? ADDR_ACCEPTED : ADDR_REFUSED);
		}

		if (smtpServer != null) {
			int code = smtpServer.acceptRcpt(toAddress);
			if (code != ADDR_DONO) {
				return code;
			}
		}

		if (usersTab != null && usersTab.size() != 0) {
			ArrayList<String> list = usersTab.get(domain);
			if (list == null) {
				log(3, "no user in domain '" + domain + "'");
				return ADDR_RELAY_REFUSED;
			} else {
				for (int i = 0; i < list.size(); i++) {
					if ("*".equals(list.get(i))) {
						log(3, "accept all users for domain '" + domain + "'");
						return ADDR_ACCEPTED;
					} else if (name.equals(list.get(i))) {
						log(3, "user '" + name + "' found in domain '" + domain + "'");
						return ADDR_ACCEPTED;
					}
				}
				// A recipient missing from the domain list is still accepted when the server has
				// an alias for it.
				if (smtpServer != null && smtpServer.getEmailAlias(toAddress) != null) {
					log(3, "rcpt '" + toAddress + "' found in aliases");
					return ADDR_ACCEPTED;
				} else {
					log(3, "user '" + name + "' not found in domain '" + domain + "'");
					return ADDR_REFUSED;
				}
			}
		}

		boolean allowAll = false;
		if (smtpServer != null) {
			allowAll = "true".equals(smtpServer.getSmtpOption("allow-all"));
		}

		// The local part "interdit" is refused unless the server option "allow-all" is "true".
		if ("interdit".equalsIgnoreCase(name) && !allowAll) {
			log(3, "user 'interdit' is never allowed");
			return ADDR_REFUSED;
		}

		// The forbidden users list is comma-separated and compared with the local part, ignoring
		// case.
		if (smtpServer != null && !StringUtility.isEmpty(smtpServer.getForbiddenUsers())) {
			String[] t = StringUtility.toArray(smtpServer.getForbiddenUsers(), ",", true);
			for (int i = 0; i < t.length; i++) {
				if (t[i].equalsIgnoreCase(name)) {
					log(3, "user '" + t[i] + "' is forbidden");
					return ADDR_REFUSED;
				}
			}
		}


		if (domainAuthTab != null) {
			boolean found = false;
			for (int i = 0; i < domainAuthTab.length; i++) {
				if (domain.equalsIgnoreCase(domainAuthTab[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				log(3, "domain '" + domain + "' is not allowed to relay");
				return ADDR_RELAY_REFUSED;
			}
		}

		// An address missing from LDAP is refused only when the server is not acting as an MTA.
		if (smtpServer != null && smtpServer.isCheckUserInLdap() && !smtpServer.isMta() && smtpServer.getLdapAttributesFromEmailAddress(toAddress) == null) {
			log(3, "address '" + toAddress + "' not found in LDAP");
			return ADDR_REFUSED;
		}

		if (smtpServer != null && smtpServer.userQuotaExceeded(toAddress)) {
			return USER_QUOTA_EXCEEDED;
		}

		return ADDR_ACCEPTED;
	}

	// Returns the server's alias value for the address, or the address itself when none exists.
	protected String getEmailsFromAliases(String email) {
		if (smtpServer != null && smtpServer.getEmailAlias(email) != null)
			return smtpServer.getEmailAlias(email);
		return email;
	}

	// True only when security is 2 and TLS has not started; the command name is not used.
	protected boolean startTlsFirst(String command) {
		if (security == 2 && !tlsStarted)
			return true;
		else
			return false;
	}

	protected void log(int level, String msg) {
		log(level, msg, null);
	}

	// Routes to the parent server when set; otherwise it writes a timestamped line with the thread
	// name to debugWriter only while debug is on.
	protected void log(int level, String msg, Throwable t) {
		if (smtpServer != null) {
			smtpServer.log(level, msg, t);
		} else if (debug) {
			try {
				debugWriter.println(sdf.format(new Date()) + " - [" + Thread.currentThread().getName() + "] " + msg);


				if (t != null) {
					t.printStackTrace(debugWriter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Makes a line loggable on one line: characters below space are escaped, \n as "\\n" and
	// others such as 0x07 as "0x(07)". Null gives "".
	public static String sanitizeString(String x) {
		try {
			StringBuilder sb = new StringBuilder();
			if (x == null)
				return sb.toString();
			for (int i = 0; i < x.length(); i++) {
				if (x.charAt(i) < ' ') {
					if (x.charAt(i) == '\n')
						sb.append("\\n");
					else if (x.charAt(i) == '\r')
						sb.append("\\r");
					else if (x.charAt(i) == '\t')
						sb.append("\\t");
					else if (x.charAt(i) == '\f')
						sb.append("\\f");
					else {
						String ex = Integer.toHexString(x.charAt(i));
						if (ex.length() == 1)
							ex = "0" + ex;
						sb.append("0x(").append(ex).append(")");
					}
				} else {
					sb.append(x.charAt(i));
				}
			}
			return sb.toString();
		} catch (Exception e) {
			return x;
		}
	}

	// Shows the local port, the welcome text and, when set, the display name.
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("smtp");
		if (socket != null) {
			sb.append(" socket=").append(socket.getLocalPort());
		}
		sb.append(" welcome=[").append(welcomeMessage).append("]");
		if (!StringUtility.isEmpty(displayName))
			sb.append(" displayName=").append(displayName);
		return sb.toString();
	}

}
