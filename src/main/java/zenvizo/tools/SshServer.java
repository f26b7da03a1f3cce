/*
 * Runs an embedded SSH server built on Apache MINA SSHD and, in client mode, keeps a JSch link to
 * another host. Settings come in through the bean setters, usually fed by getOpt from a -prop
 * file. run reads them once to configure and start sshd, then loops on the serve flag, sleeping
 * jeeboxRetryDelay seconds between checks of the link. The serve flag, sshd and jeeboxSession are
 * shared with stopServer, which any thread may call to end the loop and shut both down.
 * AdminCommand turns exec requests into SshAdminCommand calls that are given this server.
 */
package zenvizo.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.ProxySOCKS5;
import com.jcraft.jsch.Session;

import zenvizo.server.deploy.runtime.Principals;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * The SSH server of zenvizo (Apache MINA SSHD): port and bind address, password authentication
 * (SshAuthentication over the principals), public key authentication (authorized keys file), TCP
 * forwarding, SFTP in the home directory, and the admin commands (SshAdminCommand) as exec
 * requests.
 * <p>
 * In client mode (jeeboxClient) it keeps an SSH link (JSch) to the central server
 * jeeboxHost:jeeboxPort, with a remote forward of jeeboxRemotePort on the central to this server,
 * through which the central runs the admin commands here. A dropped link is opened again every
 * jeeboxRetryDelay seconds when jeeboxReconnectOnError is set.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshServer extends Thread {
	/**
	 * A logger named "sshd" rather than after the class, shared by every instance and subclass.
	 */
	protected static Logger log4j = Logger.getLogger("sshd");

	/**
	 * Defaults that apply when neither -prop nor -port sets them; the bind address keeps the
	 * listener on the loopback interface unless it is changed.
	 */
	int port = 2222;
	String bindAddress = "127.0.0.1";
	/**
	 * Path templates, expanded by StringUtility.parseSystemProperty only when run builds the
	 * server, so setters may pass the same ${...} placeholders.
	 */
	String defaultHomeDirectory = "${zenvizo.home}";
	String hostKeyFile = "${zenvizo.base}${/}conf${/}hostkey.ser";
	String authorizedKeysFile = "${zenvizo.base}${/}conf${/}authorized_keys";
	boolean enablePasswordAuth = true;
	boolean enablePublicKeyAuth = true;
	/**
	 * Both are off by default: the accept-all forwarding filter and the admin command factory are
	 * installed only when they are set.
	 */
	boolean forwardingEnabled;
	boolean zenvizoAdminEnabled;
	/**
	 * Tried in order by authenticate; setPrincipalsFile configures index 0 and getPrincipals reads
	 * index 0, so only the first entry is reachable through them.
	 */
	SshAuthentication[] sshAuthentication = { new SshAuthentication() };

	/**
	 * Client-mode settings read by manageJeeboxLink on each attempt. The retry delay in seconds
	 * also sets the keep-alive interval, and a jeeboxRemotePort of 0 means no remote forward.
	 */
	boolean jeeboxClient;
	boolean jeeboxReconnectOnError;
	int jeeboxRetryDelay = 10;
	String jeeboxHost;
	int jeeboxPort = 22;
	int jeeboxRemotePort;
	String jeeboxUser;
	String jeeboxPassword;
	String jeeboxPrivateKey;
	String jeeboxPassphrase;
	String jeeboxProxyType;
	String jeeboxProxyHost;
	int jeeboxProxyPort;
	String jeeboxProxyUser;
	String jeeboxProxyPassword;
	String jeeboxHubUser;

	/**
	 * stop is set by -stop and external by -external. serve is volatile because stopServer may
	 * clear it from another thread while run is looping.
	 */
	boolean stop;
	boolean external;
	volatile boolean serve = true;
	/**
	 * Both stay null until run or manageJeeboxLink creates them, which is why stopServer checks
	 * them for null.
	 */
	org.apache.sshd.server.SshServer sshd;
	Session jeeboxSession;

	/**
	 * Calls run on the calling thread instead of starting a new one, so main returns only when the
	 * loop ends. With -stop the options are still parsed first, so -prop and -port apply to that
	 * instance.
	 */
	public static void main(String[] args) throws Exception {
		SshServer server = new SshServer();
		if (!server.getOpt(args))
			return;
		if (server.stop)
			server.stopServer(true);
		else
			server.run();
	}

	/**
	 * -prop file: bean properties of this server; -port n; -stop; -external; -h: usage.
	 */
	protected boolean getOpt(String[] args) {
		// Arguments are read left to right and later ones win: "-prop f -port 2200" ends with port
		// 2200 whatever f holds. A -prop or -port given as the last argument has no value and is
		// skipped silently, as is any unknown argument. Any exception, such as a non-numeric port
		// or an unreadable file, is printed and gives false, so main returns.
		try {
			for (int i = 0; i < args.length; i++) {
				if ("-prop".equals(args[i]) && i < args.length - 1) {
					Properties props = new Properties();
					// The file name may carry placeholders and is expanded before it is opened;
					// try-with-resources closes the stream even if load fails.
					try (InputStream in = new FileInputStream(StringUtility.parseSystemProperty(args[++i]))) {
						props.load(in);
					}
					// The loaded properties go through SshAdminCommand.processAliases before
					// BeanProperties applies them to this object.
					new SshAdminCommand().processAliases(props);
					BeanProperties.setProperties(props, this, false);
				}
				else if ("-port".equals(args[i]) && i < args.length - 1)
					port = Integer.parseInt(args[++i]);
				else if ("-stop".equals(args[i]))
					stop = true;
				else if ("-external".equals(args[i]))
					external = true;
				else if ("-h".equals(args[i]) || "-?".equals(args[i])) {
					System.err.println("usage: " + getClass().getName() + " [-prop file.properties] [-port n] [-stop [-external]] [-async]");
					return false;
				}
			}
			return true;
		}
		catch (Exception e) {
			System.err.println("error in options : " + e);
			return false;
		}
	}

	@Override
	public void run() {
		try {
			// The configuration is read once here, so setter calls made later do not reconfigure
			// the running listener. The one exception is the password lambda, which consults
			// sshAuthentication on every login.
			sshd = org.apache.sshd.server.SshServer.setUpDefaultServer();
			sshd.setHost(bindAddress);
			sshd.setPort(port);
			sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(StringUtility.parseSystemProperty(hostKeyFile))));
			if (enablePasswordAuth)
				sshd.setPasswordAuthenticator((user, password, session) ->
					authenticate(user, password, ((InetSocketAddress) session.getClientAddress()).getAddress().getHostAddress()));
			if (enablePublicKeyAuth)
				sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(Paths.get(StringUtility.parseSystemProperty(authorizedKeysFile))));
			if (forwardingEnabled)
				sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
			// SFTP sessions see the expanded defaultHomeDirectory as their root, through the
			// virtual file system.
			sshd.setFileSystemFactory(new VirtualFileSystemFactory(Paths.get(StringUtility.parseSystemProperty(defaultHomeDirectory))));
			sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
			// Without this flag no command factory is set, so exec requests never reach
			// AdminCommand.
			if (zenvizoAdminEnabled)
				sshd.setCommandFactory((channel, command) -> new AdminCommand(command));
			sshd.start();
			// Reads the port back from sshd so that the start message, the log line and the remote
			// forward all use the value the server reports after binding.
			port = sshd.getPort();
			displayStartMessage();
			log4j.info("SshServer listening on " + bindAddress + ":" + port);
			// A subclass hook, called after the listener is up and before the link loop.
			startExternals();
			// Each pass checks the link and then sleeps. With jeeboxRetryDelay 10, a dropped link
			// is retried within about 10 s, and each attempt can add the 30 s connect timeout. A
			// negative delay makes sleep throw, which ends the server through the generic catch.
			while (serve) {
				if (jeeboxClient && !StringUtility.isEmpty(jeeboxHost))
					manageJeeboxLink();
				sleep(jeeboxRetryDelay * 1000L);
			}
		}
		catch (InterruptedException e) {
			// arrêt demandé
		}
		catch (Exception e) {
			log4j.error("SshServer stopped on error", e);
		}
		finally {
			// Runs on every exit path, including an interrupt or an error, so sshd and the link
			// are shut down even if stopServer was already called.
			stopServer();
		}
	}

	/**
	 * Returns true at the first SshAuthentication that accepts. For example, with two entries
	 * where the first rejects and the second accepts, the result is true. A null or empty array
	 * refuses every login.
	 */
	boolean authenticate(String user, String password, String ip) {
		for (int i = 0; sshAuthentication != null && i < sshAuthentication.length; i++) {
			if (sshAuthentication[i].authenticate(user, password, ip))
				return true;
		}
		return false;
	}

	/**
	 * Opens the link to the central server when it is down (once, or again and again with
	 * jeeboxReconnectOnError).
	 */
	void manageJeeboxLink() {
		// There are three outcomes. A live session is left alone. A dead one without
		// jeeboxReconnectOnError clears serve, which ends run and stops the whole server.
		// Otherwise a fresh JSch and Session are built.
		if (jeeboxSession != null && jeeboxSession.isConnected())
			return;
		if (jeeboxSession != null && !jeeboxReconnectOnError) {
			serve = false;
			return;
		}
		try {
			JSch jsch = new JSch();
			if (!StringUtility.isEmpty(jeeboxPrivateKey))
				jsch.addIdentity(StringUtility.parseSystemProperty(jeeboxPrivateKey), jeeboxPassphrase);
			Session session = jsch.getSession(jeeboxUser, jeeboxHost, jeeboxPort);
			if (!StringUtility.isEmpty(jeeboxPassword))
				session.setPassword(jeeboxPassword);
			session.setConfig("StrictHostKeyChecking", "no");
			// Sets keep-alives every jeeboxRetryDelay seconds, converted to milliseconds for JSch:
			// a delay of 10 gives 10000.
			session.setServerAliveInterval(jeeboxRetryDelay * 1000);
			if (!StringUtility.isEmpty(jeeboxProxyHost)) {
				Proxy proxy;
				// Only "socks" or "socks5", in any case, select SOCKS5; any other type, null
				// included, gets an HTTP proxy. No proxy is used at all when jeeboxProxyHost is
				// empty.
				if ("socks".equalsIgnoreCase(jeeboxProxyType) || "socks5".equalsIgnoreCase(jeeboxProxyType)) {
					ProxySOCKS5 p = new ProxySOCKS5(jeeboxProxyHost, jeeboxProxyPort);
					p.setUserPasswd(jeeboxProxyUser, jeeboxProxyPassword);
					proxy = p;
				}
				else {
					ProxyHTTP p = new ProxyHTTP(jeeboxProxyHost, jeeboxProxyPort);
					p.setUserPasswd(jeeboxProxyUser, jeeboxProxyPassword);
					proxy = p;
				}
				session.setProxy(proxy);
			}
			// Stored before connect, so if this first attempt fails the session is non-null but
			// not connected. Without jeeboxReconnectOnError, the next pass then stops the server
			// instead of retrying.
			jeeboxSession = session;
			session.connect(30000);
			if (jeeboxRemotePort > 0)
				session.setPortForwardingR("127.0.0.1", jeeboxRemotePort, bindAddress, port);
			log4j.info("JEEBOX: link to " + jeeboxHost + ":" + jeeboxPort + " connected");
		}
		catch (Exception e) {
			// Failures are only logged; the next pass of the run loop decides between retrying and
			// stopping.
			log4j.warn("JEEBOX: link to " + jeeboxHost + ":" + jeeboxPort + " failed : " + e.getMessage());
		}
	}

	/**
	 * Clears serve first so the loop will not reopen the link, then disconnects the link and stops
	 * sshd immediately. The loop itself notices serve only after its current sleep ends. The null
	 * checks cover an instance whose run never started, as main uses for -stop.
	 */
	public void stopServer() {
		serve = false;
		if (jeeboxSession != null)
			jeeboxSession.disconnect();
		try {
			if (sshd != null)
				sshd.stop(true);
		}
		catch (IOException e) {
			log4j.warn("SshServer stop : " + e);
		}
	}

	/**
	 * Stops this server, then the process when exit is set.
	 */
	public void stopServer(boolean exit) {
		// System.exit(0) ends the process whatever other threads are still running.
		stopServer();
		if (exit)
			System.exit(0);
	}

	public Principals getPrincipals() {
		// Reads only the first authentication entry; an empty array makes this throw.
		return sshAuthentication[0].getPrincipals();
	}

	public SshAuthentication[] getSshAuthentication() {
		return sshAuthentication;
	}

	public void displayStartMessage() {
		System.err.println("SshServer " + bindAddress + ":" + port);
	}

	/**
	 * Threads started beside the server: none here.
	 */
	protected void startExternals() {
	}

	/**
	 * The central server asks this client to run as a hub for the given user: nothing here.
	 */
	public boolean switchToJeeboxHub(String username) {
		return false;
	}

	/**
	 * The central server asks this client to go on as an asynchronous client: nothing here.
	 */
	protected void switchToAsyncJeeboxClient() {
	}

	/**
	 * An exec request: the admin command's reply on the output, exit status 0.
	 */
	class AdminCommand extends AbstractCommandSupport {
		/**
		 * The base class keeps the command string, and run reads it back through getCommand.
		 */
		AdminCommand(String command) {
			super(command, null);
		}

		@Override
		public void run() {
			try {
				// Creates a new SshAdminCommand for each request and gives it this server.
				String ret = new SshAdminCommand(getCommand(), SshServer.this).executeCommand(getCommand());
				// The reply is written as UTF-8 with a trailing newline and flushed before exit
				// status 0 is sent. Any exception instead ends the channel with status 1 and the
				// exception text.
				getOutputStream().write((ret + "\n").getBytes(StandardCharsets.UTF_8));
				getOutputStream().flush();
				onExit(0);
			}
			catch (Exception e) {
				onExit(1, e.toString());
			}
		}
	}

	/**
	 * Plain bean accessors. Values set after run has configured sshd do not reach the running
	 * listener, while the jeebox ones are read again on each link attempt.
	 */
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public void setBindAddress(String bindAddress) { this.bindAddress = bindAddress; }
	public void setDefaultHomeDirectory(String defaultHomeDirectory) { this.defaultHomeDirectory = defaultHomeDirectory; }
	public void setHostKeyFile(String hostKeyFile) { this.hostKeyFile = hostKeyFile; }
	public void setAuthorizedKeysFile(String authorizedKeysFile) { this.authorizedKeysFile = authorizedKeysFile; }
	public void setEnablePasswordAuth(boolean enablePasswordAuth) { this.enablePasswordAuth = enablePasswordAuth; }
	public void setEnablePublicKeyAuth(boolean enablePublicKeyAuth) { this.enablePublicKeyAuth = enablePublicKeyAuth; }
	public void setForwardingEnabled(boolean forwardingEnabled) { this.forwardingEnabled = forwardingEnabled; }
	public void setZenvizoAdminEnabled(boolean zenvizoAdminEnabled) { this.zenvizoAdminEnabled = zenvizoAdminEnabled; }
	/**
	 * Forwards to the first SshAuthentication instead of storing a field.
	 */
	public void setPrincipalsFile(String principalsFile) { sshAuthentication[0].setPrincipalsFile(principalsFile); }
	public void setJeeboxClient(boolean jeeboxClient) { this.jeeboxClient = jeeboxClient; }
	public void setJeeboxReconnectOnError(boolean jeeboxReconnectOnError) { this.jeeboxReconnectOnError = jeeboxReconnectOnError; }
	public void setJeeboxRetryDelay(int jeeboxRetryDelay) { this.jeeboxRetryDelay = jeeboxRetryDelay; }
	public String getJeeboxHost() { return jeeboxHost; }
	public void setJeeboxHost(String jeeboxHost) { this.jeeboxHost = jeeboxHost; }
	public int getJeeboxPort() { return jeeboxPort; }
	public void setJeeboxPort(int jeeboxPort) { this.jeeboxPort = jeeboxPort; }
	public void setJeeboxRemotePort(int jeeboxRemotePort) { this.jeeboxRemotePort = jeeboxRemotePort; }
	public void setJeeboxUser(String jeeboxUser) { this.jeeboxUser = jeeboxUser; }
	public void setJeeboxPassword(String jeeboxPassword) { this.jeeboxPassword = jeeboxPassword; }
	public String getJeeboxPrivateKey() { return jeeboxPrivateKey; }
	public void setJeeboxPrivateKey(String jeeboxPrivateKey) { this.jeeboxPrivateKey = jeeboxPrivateKey; }
	public String getJeeboxPassphrase() { return jeeboxPassphrase; }
	public void setJeeboxPassphrase(String jeeboxPassphrase) { this.jeeboxPassphrase = jeeboxPassphrase; }
	public String getJeeboxProxyType() { return jeeboxProxyType; }
	public void setJeeboxProxyType(String jeeboxProxyType) { this.jeeboxProxyType = jeeboxProxyType; }
	public String getJeeboxProxyHost() { return jeeboxProxyHost; }
	public void setJeeboxProxyHost(String jeeboxProxyHost) { this.jeeboxProxyHost = jeeboxProxyHost; }
	public int getJeeboxProxyPort() { return jeeboxProxyPort; }
	public void setJeeboxProxyPort(int jeeboxProxyPort) { this.jeeboxProxyPort = jeeboxProxyPort; }
	public String getJeeboxProxyUser() { return jeeboxProxyUser; }
	public void setJeeboxProxyUser(String jeeboxProxyUser) { this.jeeboxProxyUser = jeeboxProxyUser; }
	public String getJeeboxProxyPassword() { return jeeboxProxyPassword; }
	public void setJeeboxProxyPassword(String jeeboxProxyPassword) { this.jeeboxProxyPassword = jeeboxProxyPassword; }
	public void setJeeboxHubUser(String jeeboxHubUser) { this.jeeboxHubUser = jeeboxHubUser; }
}
