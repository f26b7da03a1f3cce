/*
 * Runs an SMTP listener thread that binds one ServerSocket, starts a fixed pool of SmtpConnection
 * threads accepting on it, and waits for all of them. Connections call back into this object for
 * their rules (client IP prefix, recipient filter, aliases, quotas, authentication by plugin,
 * accounts, database or LDAP, grey-listing). Once a mail is spooled they call process(), which
 * charges its size to quota rows and in MTA mode relays it through a SmtpClient. Setters must run
 * before start(), because run() copies most values into each connection once. Database and LDAP
 * calls open a fresh connection per call and log failures rather than throw.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import zenvizo.util.BeanProperties;
import zenvizo.util.CertificateUtility;
import zenvizo.util.ClassVersion;
import zenvizo.util.DeliveryProcessor;
import zenvizo.util.StringUtility;

/**
 * Serveur SMTP du projet : a Thread started by ServerLauncher (bean properties below) that listens
 * on bindAddress:port with poolSize SmtpConnection threads. It is their SmtpProcessor: each mail
 * received is stored in the spool folder (directory, smtp_*.eml); with mta=true it is relayed to
 * relayHost (MSS recipients of the mss-proxy option to secondaryRelayHost) and removed once sent.
 * <ul>
 * <li>users: "domain:name,name;domain2:*" (local recipients); domains: relay domains (comma list);
 * ipAuth: accepted client IP prefixes (comma list); aliases: "alias=addr,addr;..."; accounts:
 * "name=password;..." (AUTH users); user / password: one fixed AUTH user.</li>
 * <li>security 0/1/2: no STARTTLS / offered / required, with keystore, keystorePassword,
 * keystoreType; allowAllCert trusts every client certificate.</li>
 * <li>jdbcUrl, jdbcUser, jdbcPassword: aliases and quotas read from the database (tables of
 * smtp-server.sql, created if missing); with jdbcDriven, also the AUTH users, the recipients and
 * the grey-listing (greyListDelay seconds).</li>
 * <li>ldapUrl, ldapBaseDn, ldapBindDn, ldapBindPassword, ldapMailVerifyFilter (%s = name):
 * users and recipients checked in LDAP.</li>
 * <li>serverOptions, smtpOptions: "name=value,name=value" (tls-version, cipher-suites, mss-proxy,
 * check-account, mdn-mode, mandatory-headers, auth-plugin, checkCertDate, ocsp; use521, allow-all).
 * </li>
 * <li>emailAccepter, mssChecker, deliveryProcessor: bean specifications "class,prop=value,..." of
 * the recipient filter (EmailAccepter), the MSS whitelist (MssanteEmailAccepter) and the
 * DeliveryProcessor told of each relayed mail.</li>
 * </ul>
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SmtpServer extends Thread implements SmtpProcessor {

	/**
	 * The semicolon form below is computed from this value once, at class initialisation, so
	 * assigning this field later leaves the semicolon form unchanged.
	 */
	public static String mssanteCipherSuitesCommaSeparated = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"
			+ "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,TLS_DHE_RSA_WITH_AES_128_GCM_SHA256";
	public static String mssanteCipherSuitesSemicolonSeparated = mssanteCipherSuitesCommaSeparated.replace(',', ';');

	/**
	 * log() indexes this array directly with its level argument, so a level outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final Level[] LEVELS = { Level.INFO, Level.ERROR, Level.WARN, Level.DEBUG };

	/** Socket timeout of a connection, in seconds. */
	public int timeout = 300;
	public boolean isJdbcDriven;

	int port = 25;
	String bindAddress;
	/**
	 * Holds ${...} placeholders; run() expands them through StringUtility.parseSystemProperty
	 * before creating the folder.
	 */
	String directory = "${zenvizo.base}${/}spool${/}smtp";
	/**
	 * Each thread accepts on the same ServerSocket; with 0 no connection starts and run() ends
	 * right after binding.
	 */
	int poolSize = 5;
	String serverName = "SMTP";
	String myIdentity, welcomeMessage;
	String user, password;
	boolean mustAuth;
	int security;
	String keystore, keystorePassword, keystoreType = "PKCS12";
	boolean allowAllCert, wantClientAuth;
	long maxSize;
	int maxRcptTo;
	/**
	 * Domain to allowed names, built by setUsers; it stays null until setUsers runs and is handed
	 * as the same map to every connection.
	 */
	HashMap<String, ArrayList<String>> usersTab;
	/**
	 * Null when never set; acceptInetAddress then accepts every client.
	 */
	String[] domainAuthTab, ipAuthTab;
	/**
	 * Replaced wholesale by setAliases; ignored once jdbcUrl is set, because getEmailAlias then
	 * reads only the database.
	 */
	HashMap<String, String> aliases = new HashMap<String, String>();
	/**
	 * Name to password, read by authenticate (when no auth-plugin is set) and by
	 * getZenvizoUserPassword.
	 */
	HashMap<String, String> accounts = new HashMap<String, String>();
	Properties serverOptions = new Properties(), smtpOptions = new Properties();
	String smtpHeader, additionalHeaders, postmasterFrom, forbiddenUsers, handleVrfy;
	boolean paused, debug, verbose, strictMode, startTlsDisabled, enableIdn, mta, mtaForwardAuth;
	boolean addSmtpHeaders, addZenvizoSmtpHeaders, addMissingHeaders, blackHole, pipeliningMode, enableCramMd5;
	String jdbcUrl, jdbcUser, jdbcPassword;
	int greyListDelay;
	String ldapUrl, ldapBaseDn, ldapBindDn, ldapBindPassword, ldapMailVerifyFilter = "(|(uid=%s)(mail=%s))";
	EmailAccepter emailAccepter;
	MssanteEmailAccepter mssEmailChecker;
	DeliveryProcessor deliveryProcessor;
	/**
	 * The secondary client is used only when process() gets secondary=true; the relay setters
	 * write straight into these objects.
	 */
	SmtpClient mtaAgent = new SmtpClient("MTA"), secondaryMtaAgent = new SmtpClient("MTA-2");

	private ServerSocket serverSocket;
	/**
	 * Filled by run() and joined there; stopServer() shuts down every entry.
	 */
	private ArrayList<SmtpConnection> connections = new ArrayList<SmtpConnection>();
	private KeyManager[] keyManager;
	/**
	 * Per thread, so each connection thread sees only the error of its own last process() call;
	 * every call clears it first.
	 */
	private ThreadLocal<String> processError = new ThreadLocal<String>();
	private Logger log4j = Logger.getLogger(SmtpServer.class);
	/**
	 * Timestamp format of the System.err fallback in log().
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Both relay clients are put in MTA agent mode here, before any relay setter can configure
	 * them.
	 */
	public SmtpServer() {
		mtaAgent.setMtaAgentMode(true);
		secondaryMtaAgent.setMtaAgentMode(true);
	}

	@Override
	public void run() {
		// Order matters: the folder, key managers and tables must exist before the connections are
		// built, since each connection receives the current values once at creation. Any exception
		// (keystore, SQL script, bind) is only logged and ends the thread.
		try {
			// Creates the folder and any parents; the boolean result of mkdirs() is not checked.
			File dir = new File(StringUtility.parseSystemProperty(directory));
			dir.mkdirs();
			// The keystore is optional; when set, one array of key managers is built here and
			// shared by every connection.
			if (!StringUtility.isEmpty(keystore)) {
				KeyStore ks = loadKeystore();
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, keystorePassword == null ? null : keystorePassword.toCharArray());
				keyManager = kmf.getKeyManagers();
			}
			// Runs the bundled SQL script whenever a JDBC URL is set, whether or not jdbcDriven is
			// on.
			if (jdbcUrl != null)
				createTables();
			serverSocket = new ServerSocket();
			// A null bindAddress gives an InetSocketAddress with a null address, which binds the
			// wildcard address, that is every local interface.
			serverSocket.bind(new InetSocketAddress(bindAddress == null ? null : InetAddress.getByName(bindAddress), port));
			log(0, getServerName() + " listening on " + serverSocket.getLocalSocketAddress() + " - spool " + dir.getAbsolutePath(), null);
			for (int i = 0; i < poolSize; i++) {
				// Each connection gets the shared socket and its pool index, and is fully
				// configured before start() so its thread never runs with unset values.
				SmtpConnection c = new SmtpConnection(serverSocket, i);
				c.setParent(this);
				c.setProcessor(this);
				c.setDirectory(dir);
				c.setUser(user);
				c.setPassword(password);
				c.setMustAuth(mustAuth);
				c.setSecurity(security);
				c.setKeyManager(keyManager);
				// A separate LazyTrustManager per connection, set only when allowAllCert is on.
				if (allowAllCert)
					c.setTrustManager(new TrustManager[] { new LazyTrustManager(debug) });
				c.setWantClientAuth(wantClientAuth);
				c.setMaxSize(maxSize);
				c.setMaxRcptTo(maxRcptTo);
				c.setUsersTab(usersTab);
				c.setDomainAuthTab(domainAuthTab);
				c.setMyIdentity(myIdentity);
				c.setWelcomeMessage(welcomeMessage);
				c.setBlackHole(blackHole);
				c.setHandleVrfy(handleVrfy);
				c.setAddSmtpHeaders(addSmtpHeaders);
				c.setAddZenvizoSmtpHeaders(addZenvizoSmtpHeaders);
				c.setAddMissingHeaders(addMissingHeaders);
				c.setPipeliningMode(pipeliningMode);
				c.setEnableCramMd5(enableCramMd5);
				c.setDebug(debug);
				c.setVerbose(verbose);
				c.start();
				connections.add(c);
			}
			// run() lasts until every connection thread has ended, so join() on this server waits
			// for the whole pool.
			for (SmtpConnection c : connections)
				c.join();
		} catch (Exception e) {
			// Level 1 logs as ERROR; an InterruptedException from join() also ends up here.
			log(1, getServerName() + " stopped", e);
		}
	}

	/** Closes the listening socket; the connection threads end after their current client. */
	public void stopServer() {
		// Each connection is flagged first; closing the socket then makes any accept() still
		// blocked on it fail with a SocketException, as closing a ServerSocket does in Java.
		for (SmtpConnection c : connections)
			c.shutdown();
		// Errors while closing are ignored, since the server is stopping anyway.
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the file anew on each call, from run() and getCertificateInfo(); a missing file or
	 * wrong password throws to the caller.
	 */
	private KeyStore loadKeystore() throws Exception {
		KeyStore ks = KeyStore.getInstance(keystoreType);
		try (InputStream is = new FileInputStream(StringUtility.parseSystemProperty(keystore))) {
			ks.load(is, keystorePassword == null ? null : keystorePassword.toCharArray());
		}
		return ks;
	}

	// ------------------------------------------------------------------ processor

	@Override
	public String process(File file, String from, String to, String ip, String domain) {
		// This SmtpProcessor entry point always uses the primary relay.
		return process(file, from, to, ip, domain, false);
	}

	public String process(File file, String from, String to, String ip, String domain, boolean secondary) {
		// No client id and no client credentials, so relaying goes through the chosen agent's own
		// account.
		return process(file, from, to, ip, domain, null, null, null, secondary);
	}

	/**
	 * Stores the mail (already in the spool) and, in MTA mode, relays it (with the client's
	 * user and password when given) and removes it once sent.
	 *
	 * @return the spool file name
	 */
	public String process(File file, String from, String to, String ip, String domain, String clientId, String user, String pwd, boolean secondary) {
		// Clearing first means getProcessError() returns null after a success even if the same
		// thread failed before.
		processError.remove();
		log(0, "mail " + file.getName() + " from <" + from + "> to <" + to + "> received from " + ip + (clientId != null ? " (" + clientId + ")" : ""), null);
		// Headers are read before relaying, because a relayed file is deleted afterwards and the
		// DeliveryProcessor still needs them.
		Properties mail = readMailProperties(file, from, to);
		if (jdbcUrl != null) {
			// USED grows by the file size once per recipient: a 10000-byte mail to two addresses
			// adds 10000 to each of their rows, and an address without a row updates nothing.
			for (String rcpt : StringUtility.toArray(to, ",", true))
				jdbcUpdate("update SMTP_USERS set USED=USED+? where EMAIL=?", file.length(), rcpt);
		}
		// Outside MTA mode the mail just stays in the spool.
		if (!mta)
			return file.getName();
		// The secondary relay also rewrites the sender through its from-mapping; the primary keeps
		// the envelope sender as given.
		SmtpClient agent = secondary ? secondaryMtaAgent : mtaAgent;
		String sender = secondary ? agent.getMappedFromAddress(from) : from;
		// With client credentials, a one-off client with the same host and port replaces the
		// shared agent so the mail is sent under that user; the sender was already mapped above.
		if (user != null) {
			SmtpClient c = new SmtpClient();
			c.setMtaAgentMode(true);
			c.setSmtpHost(agent.getSmtpHost());
			c.setSmtpPort(agent.getSmtpPort());
			c.setSmtpUser(user);
			c.setSmtpPassword(pwd);
			agent = c;
		}
		try {
			// send() receives the comma list of recipients unchanged.
			String ret = agent.send(file, sender, to);
			log(0, file.getName() + " relayed to " + agent.getSmtpHost() + ":" + agent.getSmtpPort() + " : " + ret, null);
			// The file is removed only after a successful send; on failure it stays in the spool.
			file.delete();
			if (deliveryProcessor != null)
				deliveryProcessor.mailSent(null, mail, new ArrayList<String>(List.of(StringUtility.toArray(to, ",", true))), new HashMap<String, String>());
		} catch (Exception e) {
			// The spool name is returned on both paths, so callers must check getProcessError() to
			// tell success from failure.
			processError.set(e.getMessage());
			log(1, file.getName() + " not relayed to " + agent.getSmtpHost() + ":" + agent.getSmtpPort(), e);
			if (deliveryProcessor != null)
				deliveryProcessor.mailNotSent(null, mail, new HashMap<String, String>());
		}
		return file.getName();
	}

	@Override
	public String getProcessError() {
		return processError.get();
	}

	private Properties readMailProperties(File file, String from, String to) {
		// Scans only up to the first empty line, which ends the header block; names are
		// lower-cased, so "Subject: Hi" gives subject=Hi, and a later header of the same name
		// overwrites the earlier one. Read errors are logged and whatever was gathered is
		// returned.
		Properties p = new Properties();
		p.setProperty("from", from == null ? "" : from);
		p.setProperty("to", to == null ? "" : to);
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null && line.length() > 0) {
				int sep = line.indexOf(':');
				// sep > 0 skips lines with no colon or one that starts with a colon.
				String h = sep > 0 ? line.substring(0, sep).toLowerCase() : "";
				if ("message-id".equals(h) || "subject".equals(h))
					p.setProperty(h, line.substring(sep + 1).trim());
			}
		} catch (Exception e) {
			log(1, "reading headers of " + file, e);
		}
		return p;
	}

	/** The mails of this server are stored as received: no key deciphers them here. */
	public void uncryptMail(File file, String header, boolean replace) {
		throw new UnsupportedOperationException("no key to decipher " + file.getName());
	}

	/**
	 * Always false, in line with uncryptMail, which cannot decipher.
	 */
	public boolean isAutoUncryptMails() {
		return false;
	}

	// ------------------------------------------------------------------ rules

	public boolean acceptInetAddress(InetAddress addr) {
		// Plain text prefix on the dotted address: an entry "192.168." accepts 192.168.0.7.
		if (ipAuthTab == null)
			return true;
		for (String ip : ipAuthTab)
			if (addr.getHostAddress().startsWith(ip))
				return true;
		return false;
	}

	public int acceptRcpt(String email) {
		// Gives ADDR_DONO when no EmailAccepter is configured; otherwise its verdict is returned
		// unchanged.
		return emailAccepter == null ? SmtpConnection.ADDR_DONO : emailAccepter.acceptRcpt(email);
	}

	public String getEmailAlias(String email) {
		// With jdbcUrl set only the database is consulted, even if aliases were configured; no row
		// or an SQL error gives null.
		if (jdbcUrl != null)
			return jdbcString("select EMAILS from SMTP_ALIASES where ALIAS=?", email);
		return aliases.get(email);
	}

	public boolean userQuotaExceeded(String email) {
		if (jdbcUrl == null)
			return false;
		// Y only when a row has a positive QUOTA and USED has reached it: QUOTA 1000 and USED 1000
		// gives Y, while QUOTA 0 means unlimited. Unknown addresses and SQL errors give null,
		// hence false.
		String q = jdbcString("select case when QUOTA>0 and USED>=QUOTA then 'Y' else 'N' end from SMTP_USERS where EMAIL=?", email);
		return "Y".equals(q);
	}

	public String getZenvizoUserPassword(String user) {
		// Looks only in the accounts map, never the plugin, database or LDAP.
		return accounts.get(user);
	}

	/** Checks a user with the auth-plugin option (an object with authenticate(String, String)), else the accounts. */
	public boolean authenticate(String user, String pass) {
		String plugin = getServerOption("auth-plugin");
		if (!StringUtility.isEmpty(plugin)) {
			try {
				// The option text uses ';' and single quotes because serverOptions are split on
				// ','; they are turned back into ',' and '"' for the bean spec. A new plugin
				// object is created on every call.
				Object o = BeanProperties.GetInitializedObject(plugin.replace(';', ',').replace('\'', '"'));
				// The plugin method must return a Boolean; any failure, including a null result
				// when unboxed, is logged and refuses the user.
				return (Boolean) o.getClass().getMethod("authenticate", String.class, String.class).invoke(o, user, pass);
			} catch (Exception e) {
				log(1, "auth-plugin " + plugin, e);
				return false;
			}
		}
		// Without a plugin, a user with no account is refused rather than compared against null.
		String p = accounts.get(user);
		return p != null && p.equals(pass);
	}

	public boolean isJdbcUserAuthorized(String user, String pass) {
		// Matches the user name or the email column of active rows only; the PASSWD of the first
		// returned row is compared exactly.
		String p = jdbcString("select PASSWD from SMTP_USERS where (USER_NAME=? or EMAIL=?) and ACTIVE='1'", user, user);
		return p != null && p.equals(pass);
	}

	public boolean isJdbcEmailExists(String email) {
		// An address exists if an active user row has it or getEmailAlias (database or map) finds
		// an alias for it.
		return jdbcString("select EMAIL from SMTP_USERS where EMAIL=? and ACTIVE='1'", email) != null || getEmailAlias(email) != null;
	}

	/**
	 * Grey-listing: a (ip, from, rcpt) triplet is refused when first seen and accepted once
	 * greyListDelay seconds have passed since (always accepted when greyListDelay is 0).
	 */
	public boolean isJdbcIpAuthorized(String ip, String from, String rcpt) {
		if (greyListDelay <= 0)
			return true;
		// FIRST_SEEN comes back as text and is parsed with Timestamp.valueOf below, so it must
		// read as yyyy-mm-dd hh:mm:ss[.f].
		String first = jdbcString("select FIRST_SEEN from SMTP_GREYLIST where IP=? and MAIL_FROM=? and RCPT_TO=?", ip, from, rcpt);
		if (first == null) {
			// First sight records the current time and refuses; a failed insert is only logged, so
			// the same triplet is refused again on its next try.
			jdbcUpdate("insert into SMTP_GREYLIST (IP, MAIL_FROM, RCPT_TO, FIRST_SEEN) values (?,?,?,?)", ip, from, rcpt, new Timestamp(System.currentTimeMillis()));
			return false;
		}
		// With greyListDelay 300 and a first sight at 12:00:00, a retry at 12:04:59 is refused and
		// one at 12:05:00 accepted; the long factor keeps large delays from overflowing int.
		return System.currentTimeMillis() - Timestamp.valueOf(first).getTime() >= greyListDelay * 1000L;
	}

	private Connection getJdbcConnection() throws Exception {
		// A new connection per call; a null user or password is sent as an empty string.
		return DriverManager.getConnection(jdbcUrl, jdbcUser == null ? "" : jdbcUser, jdbcPassword == null ? "" : jdbcPassword);
	}

	private void createTables() throws Exception {
		StringBuilder sb = new StringBuilder();
		// The script is a classpath resource next to this class; if it is missing, is is null,
		// readAllBytes throws and run() stops.
		try (InputStream is = SmtpServer.class.getResourceAsStream("smtp-server.sql")) {
			sb.append(new String(is.readAllBytes(), "UTF-8"));
		}
		try (Connection c = getJdbcConnection(); Statement st = c.createStatement()) {
			// Statements are split on ';' and empty pieces, such as the one after the last ';',
			// are skipped.
			for (String sql : StringUtility.toArray(sb.toString(), ";", true))
				if (sql.length() > 0)
					st.executeUpdate(sql);
		}
	}

	/**
	 * Binds args in order as parameters 1 to n and returns the first column of the first row only;
	 * no row and any exception both give null, so callers cannot tell a miss from a database
	 * failure.
	 */
	private String jdbcString(String sql, Object... args) {
		try (Connection c = getJdbcConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (Exception e) {
			log(1, sql, e);
			return null;
		}
	}

	/**
	 * Failures are logged and swallowed; the caller never learns whether a row changed.
	 */
	private void jdbcUpdate(String sql, Object... args) {
		try (Connection c = getJdbcConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		} catch (Exception e) {
			log(1, sql, e);
		}
	}

	// ------------------------------------------------------------------ LDAP

	public boolean isCheckUserInLdap() {
		// LDAP checks are on whenever ldapUrl is not empty.
		return !StringUtility.isEmpty(ldapUrl);
	}

	public String getLdapMailVerifyFilter() {
		return ldapMailVerifyFilter;
	}

	/**
	 * Without a dn the context binds anonymously; with one, a simple bind whose failure throws,
	 * which ldapAuthenticate relies on.
	 */
	private InitialDirContext ldapContext(String dn, String pass) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		if (dn != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, dn);
			env.put(Context.SECURITY_CREDENTIALS, pass);
		}
		return new InitialDirContext(env);
	}

	/**
	 * Searches the whole subtree below ldapBaseDn (the root when null), with args filled into the
	 * {0} placeholders by JNDI. Each entry becomes a Properties holding its full dn and every
	 * returned attribute; errors are logged and the entries gathered so far are returned.
	 */
	private List<Properties> ldapSearch(String filter, Object... args) {
		ArrayList<Properties> list = new ArrayList<Properties>();
		try {
			InitialDirContext ctx = ldapContext(ldapBindDn, ldapBindPassword);
			try {
				SearchControls sc = new SearchControls();
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
				NamingEnumeration<SearchResult> ne = ctx.search(ldapBaseDn == null ? "" : ldapBaseDn, filter, args, sc);
				while (ne.hasMore()) {
					SearchResult sr = ne.next();
					Properties p = new Properties();
					p.setProperty("dn", sr.getNameInNamespace());
					for (Enumeration<? extends Attribute> en = sr.getAttributes().getAll(); en.hasMoreElements();) {
						Attribute a = en.nextElement();
						// a.get() gives only the first value of a multi-valued attribute.
						p.setProperty(a.getID(), String.valueOf(a.get()));
					}
					list.add(p);
				}
			} finally {
				ctx.close();
			}
		} catch (Exception e) {
			log(1, "LDAP search " + filter + " on " + ldapUrl, e);
		}
		return list;
	}

	public List<Properties> getLdapAttributesFromUsernameOrEmailAddress(String name) {
		// The %s markers become JNDI's {0}, so the name is passed as a filter argument: with the
		// default filter and the name bob, both uid and mail are matched against bob.
		return ldapSearch(ldapMailVerifyFilter.replace("%s", "{0}"), name);
	}

	/** @return the attributes of the LDAP entry with this mail, or null */
	public Properties getLdapAttributesFromEmailAddress(String email) {
		List<Properties> l = ldapSearch("(mail={0})", email);
		return l.isEmpty() ? null : l.get(0);
	}

	public boolean ldapAuthenticate(String user, String pass) {
		// An empty password is refused up front, since a simple bind with a name and no password
		// is an unauthenticated bind in LDAP and can succeed.
		if (StringUtility.isEmpty(pass))
			return false;
		List<Properties> l = getLdapAttributesFromUsernameOrEmailAddress(user);
		// No match or several matches both refuse, so an ambiguous name never authenticates.
		if (l.size() != 1)
			return false;
		try {
			// Binding as the found dn with the given password is the actual check; the context is
			// closed at once.
			ldapContext(l.get(0).getProperty("dn"), pass).close();
			return true;
		} catch (Exception e) {
			log(2, "LDAP authentication of " + user + " : " + e.getMessage(), null);
			return false;
		}
	}

	// ------------------------------------------------------------------ log

	/** Levels: 0 accept, 1 error, 2 warning, 3 trace (only with debug). */
	public void log(int level, String msg, Throwable t) {
		if (level == 3 && !debug)
			return;
		// Log4j is used only when the root logger has an appender; otherwise the line goes to
		// System.err with time, level and thread name, followed by the stack trace.
		if (Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			log4j.log(LEVELS[level], msg, t);
		} else {
			System.err.println(sdf.format(new Date()) + " " + LEVELS[level] + " [" + Thread.currentThread().getName() + "] " + msg);
			if (t != null)
				t.printStackTrace();
		}
	}

	// ------------------------------------------------------------------ properties

	public String getCertificateInfo(boolean details) {
		// Shows the certificate of the first key entry in the keystore's alias order, "no
		// certificate" when there is none, or the error text when the keystore cannot be loaded.
		try {
			KeyStore ks = loadKeystore();
			for (String alias : Collections.list(ks.aliases()))
				if (ks.isKeyEntry(alias))
					return CertificateUtility.viewCertificate((X509Certificate) ks.getCertificate(alias), details, false);
		} catch (Exception e) {
			return "no certificate (" + e.getMessage() + ")";
		}
		return "no certificate";
	}

	/**
	 * Splits on ',' then at the first '='; a bare name means true, so "a=1,b" gives a=1 and
	 * b=true. A null result from toArray gives empty options.
	 */
	private static Properties toOptions(String s) {
		Properties p = new Properties();
		String[] t = StringUtility.toArray(s, ",", true);
		if (t != null)
			for (String o : t) {
				int eq = o.indexOf('=');
				p.setProperty(eq > 0 ? o.substring(0, eq).trim() : o, eq > 0 ? o.substring(eq + 1).trim() : "true");
			}
		return p;
	}

	/**
	 * Splits on ';' then at the first '='; entries with no name before '=' are dropped and a later
	 * duplicate key wins, so "a=x;b;a=y" gives {a=y}.
	 */
	private static HashMap<String, String> toMap(String s) {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] t = StringUtility.toArray(s, ";", true);
		if (t != null)
			for (String o : t) {
				int eq = o.indexOf('=');
				if (eq > 0)
					map.put(o.substring(0, eq).trim(), o.substring(eq + 1).trim());
			}
		return map;
	}

	public String getServerOption(String name) { return serverOptions.getProperty(name); }
	public String getSmtpOption(String name) { return smtpOptions.getProperty(name); }
	public void setServerOptions(String s) { serverOptions = toOptions(s); }
	public void setSmtpOptions(String s) { smtpOptions = toOptions(s); }

	public void setUsers(String s) {
		// Each "domain:name,name" entry maps the domain to its names; an entry without ':' is
		// skipped and a repeated domain replaces the earlier list.
		usersTab = new HashMap<String, ArrayList<String>>();
		for (String d : StringUtility.toArray(s, ";", true)) {
			int sep = d.indexOf(':');
			if (sep > 0)
				usersTab.put(d.substring(0, sep).trim(), new ArrayList<String>(List.of(StringUtility.toArray(d.substring(sep + 1), ",", true))));
		}
	}

	public void setDomains(String s) { domainAuthTab = StringUtility.toArray(s, ",", true); }
	/**
	 * Replaces the prefix list that acceptInetAddress checks.
	 */
	public void setIpAuth(String s) { ipAuthTab = StringUtility.toArray(s, ",", true); }
	public void setAliases(String s) { aliases = toMap(s); }
	public void setAccounts(String s) { accounts = toMap(s); }

	/**
	 * The cast fails with ClassCastException if the spec names a class that is not an
	 * EmailAccepter.
	 */
	public void setEmailAccepter(String spec) { emailAccepter = (EmailAccepter) BeanProperties.GetInitializedObject(spec); }
	public void setMssChecker(String spec) { mssEmailChecker = (MssanteEmailAccepter) BeanProperties.GetInitializedObject(spec); }

	public void setDeliveryProcessor(String spec) {
		// The processor shares this server's logger; an MtaSurveyProcessor also gets its timer
		// started here, once for each call of this setter.
		deliveryProcessor = (DeliveryProcessor) BeanProperties.GetInitializedObject(spec);
		deliveryProcessor.setLog4j(log4j);
		if (deliveryProcessor instanceof MtaSurveyProcessor)
			((MtaSurveyProcessor) deliveryProcessor).startTimer();
	}

	public MssanteEmailAccepter getMssEmailChecker() { return mssEmailChecker; }
	public void setMssEmailChecker(MssanteEmailAccepter c) { mssEmailChecker = c; }
	public SmtpClient getMtaAgent() { return mtaAgent; }
	public SmtpClient getSecondaryMtaAgent() { return secondaryMtaAgent; }

	/**
	 * Relay settings go straight into the shared SmtpClient objects, so they also reach sends made
	 * after start().
	 */
	public void setRelayHost(String s) { mtaAgent.setSmtpHost(s); }
	public void setRelayPort(int p) { mtaAgent.setSmtpPort(p); }
	public void setRelayUser(String s) { mtaAgent.setSmtpUser(s); }
	public void setRelayPassword(String s) { mtaAgent.setSmtpPassword(s); }
	public void setSecondaryRelayHost(String s) { secondaryMtaAgent.setSmtpHost(s); }
	public void setSecondaryRelayPort(int p) { secondaryMtaAgent.setSmtpPort(p); }
	public void setSecondaryRelayUser(String s) { secondaryMtaAgent.setSmtpUser(s); }
	public void setSecondaryRelayPassword(String s) { secondaryMtaAgent.setSmtpPassword(s); }
	/**
	 * The from-mapping belongs to the secondary relay only, in line with process(), which maps the
	 * sender only when secondary.
	 */
	public void setFromMapping(String s) { secondaryMtaAgent.setFromMapping(s); }

	/**
	 * An empty value becomes null, because every database path tests jdbcUrl != null.
	 */
	public void setJdbcUrl(String s) { jdbcUrl = StringUtility.isEmpty(s) ? null : s; }
	public void setJdbcDriven(boolean b) { isJdbcDriven = b; }
	public void setJdbcUser(String s) { jdbcUser = s; }
	public void setJdbcPassword(String s) { jdbcPassword = s; }
	/**
	 * In seconds; 0 or less turns grey-listing off.
	 */
	public void setGreyListDelay(int s) { greyListDelay = s; }
	public void setLdapUrl(String s) { ldapUrl = s; }
	public void setLdapBaseDn(String s) { ldapBaseDn = s; }
	public void setLdapBindDn(String s) { ldapBindDn = s; }
	public void setLdapBindPassword(String s) { ldapBindPassword = s; }
	/**
	 * Every %s in the filter is replaced by the searched name.
	 */
	public void setLdapMailVerifyFilter(String s) { ldapMailVerifyFilter = s; }

	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public void setBindAddress(String s) { bindAddress = s; }
	public void setDirectory(String s) { directory = s; }
	public void setPoolSize(int n) { poolSize = n; }
	public void setTimeout(int t) { timeout = t; }
	public String getServerName() { return serverName; }
	public void setServerName(String s) { serverName = s; }
	public void setMyIdentity(String s) { myIdentity = s; }
	public void setWelcomeMessage(String s) { welcomeMessage = s; }
	/**
	 * These values, like most settings passed in run(), are copied into each connection once, so
	 * changes after start() do not reach running connections.
	 */
	public void setUser(String s) { user = s; }
	public void setPassword(String s) { password = s; }
	public void setMustAuth(boolean b) { mustAuth = b; }
	public void setSecurity(int s) { security = s; }
	public void setKeystore(String s) { keystore = s; }
	public void setKeystorePassword(String s) { keystorePassword = s; }
	public void setKeystoreType(String s) { keystoreType = s; }
	public void setAllowAllCert(boolean b) { allowAllCert = b; }
	public void setWantClientAuth(boolean b) { wantClientAuth = b; }
	public void setMaxSize(long l) { maxSize = l; }
	public void setMaxRcptTo(int n) { maxRcptTo = n; }
	public String getSmtpHeader() { return smtpHeader; }
	public void setSmtpHeader(String s) { smtpHeader = s; }
	public String getAdditionalHeaders() { return additionalHeaders; }
	public void setAdditionalHeaders(String s) { additionalHeaders = s; }
	public String getPostmasterFrom() { return postmasterFrom; }
	public void setPostmasterFrom(String s) { postmasterFrom = s; }
	public String getForbiddenUsers() { return forbiddenUsers; }
	public void setForbiddenUsers(String s) { forbiddenUsers = s; }
	public void setHandleVrfy(String s) { handleVrfy = s; }
	public boolean isServerPaused() { return paused; }
	public void setPaused(boolean b) { paused = b; }
	public void setDebug(boolean b) { debug = b; }
	public boolean isVerbose() { return verbose; }
	public void setVerbose(boolean b) { verbose = b; }
	public boolean isStrictMode() { return strictMode; }
	public void setStrictMode(boolean b) { strictMode = b; }
	public boolean isStartTlsDisabled() { return startTlsDisabled; }
	public void setStartTlsDisabled(boolean b) { startTlsDisabled = b; }
	public boolean isEnableIdn() { return enableIdn; }
	public void setEnableIdn(boolean b) { enableIdn = b; }
	public boolean isMta() { return mta; }
	public void setMta(boolean b) { mta = b; }
	public boolean isMtaForwardAuth() { return mtaForwardAuth; }
	public void setMtaForwardAuth(boolean b) { mtaForwardAuth = b; }
	public void setAddSmtpHeaders(boolean b) { addSmtpHeaders = b; }
	public void setAddZenvizoSmtpHeaders(boolean b) { addZenvizoSmtpHeaders = b; }
	public void setAddMissingHeaders(boolean b) { addMissingHeaders = b; }
	public void setBlackHole(boolean b) { blackHole = b; }
	public void setPipeliningMode(boolean b) { pipeliningMode = b; }
	public void setEnableCramMd5(boolean b) { enableCramMd5 = b; }
}
