/*
 * Runs a hub process configured by one properties file. main picks the hub class to run, and run
 * reads the file. run turns each module prefix in the file into an agent, a timer or a plain
 * thread, then starts the optional manager, mail and database services and loops forever calling
 * the manager's survey. Properties split into a general set and per-module sets: general keys also
 * feed system properties and are inherited by every module. Agents report errors and warnings into
 * two shared maps, which an ErrorSender timer drains once a minute into postmaster mails sent
 * through the SMTP client.
 */
package zenvizo.hub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import zenvizo.jms.MailMessage;
import zenvizo.tools.Http;
import zenvizo.tools.SmtpClient;
import zenvizo.tools.SshKeyGen;
import zenvizo.util.BeanProperties;
import zenvizo.util.CertificateUtility;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DateUtil;
import zenvizo.util.DiskSN;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.ZenvizoVersion;
import zenvizo.tools.Formatter;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;

/**
 * Jeebox-Hub principal class
 */
@ClassVersion(date = { "24/09/2021", "30/09/2021", "01/10/2021", "19/10/2021", "14/10/2022", "24/10/2022" }, reason = { "system.xxx entries",
		"download igc-sante-truststore.jks from updates.vendor.example", "timers", "disable public ip check by -DJEEBOX_IGNORE_CHECK_IP=true",
		"display jeebox librairies info + some classes info on start", "use of msspro.hub package if found" })
public class JeeboxHub extends Thread {
	// Read once when the class loads; when true, run may end the whole JVM with System.exit
	// instead of only returning.
	final static boolean external = "true".equals(System.getProperty("zenvizo.connector.standalone"));
	// Kept with its placeholders; StringUtility.parseSystemProperty expands them at each use,
	// against the system properties current at that moment.
	String propertyFile = "${zenvizo.base}${/}conf${/}jeebox-hub.properties";
	// Static, so the -stop argument affects every instance; run checks it before anything else and
	// returns, or exits when external is set.
	static boolean stop;
	// Filled only by startModule with configured agents; they are started later in run, after the
	// manager, MTA and JDBC logger have been set up.
	ArrayList<AbstractAgent> agents = new ArrayList<AbstractAgent>();
	// Plain threads and their timers (next field) are already started when added here, unlike the
	// agents above.
	ArrayList<Thread> threads = new ArrayList<Thread>();
	ArrayList<Timer> timers = new ArrayList<Timer>();
	private Properties general = new Properties();
	private SmtpClient mta;
	private Connection jdbcConnection;
	private PreparedStatement insertLog;
	// Serializes every use of insertLog in logJdbc, including the reconnect done after a failed
	// insert.
	private Object mutex = new Object();
	private String smtpServer;
	private String postmasterFrom;
	private String postmaster;
	private String smtpHomeDirectory;
	private long startTime = System.currentTimeMillis();
	private HubManager hubManager;
	// Seconds between survey calls in run's main loop; default 300, and any value below 15 is
	// raised to 15.
	private int surveyDelay = 300;
	private String jeeboxHubName;
	// Keyed by AgentError key in insertion order, so mails list entries in the order they were
	// first reported; every access synchronizes on the map itself.
	private LinkedHashMap<String, AgentError> hubErrors = new LinkedHashMap<String, AgentError>();
	private LinkedHashMap<String, AgentError> hubWarning = new LinkedHashMap<String, AgentError>();
	private boolean launchedByMain;

	public static void main(String[] args) throws Exception {
		boolean useMssProHub = false;
		try {
			// IF USE OF MSSPRO HUB
			Class clazz = Class.forName("msspro.hub.JeeboxHub");
			Object mssproJeeboxHub = clazz.newInstance();
			// Set right after instantiation, so only a failure to load or instantiate the
			// alternative class makes the code fall back to this class; any later reflective
			// failure is swallowed without fallback.
			useMssProHub = true;
			System.err.println("/!\\ using package msspro.hub");
			for (int i = 0; i < args.length; i++) {
				// A "-prop" given as the last argument is ignored because of the bound check, and
				// i is advanced past the consumed path.
				if ("-prop".equals(args[i]) && i < args.length - 1) {
					Method meth = clazz.getMethod("setPropertyFile", new Class[] { String.class });
					Object[] os = new Object[1];
					os[0] = args[++i];
					meth.invoke(mssproJeeboxHub, os);
				} else if ("-stop".equals(args[i])) {
					Method meth = clazz.getMethod("setStop", new Class[] { boolean.class });
					meth.invoke(mssproJeeboxHub, true);
				}
			}
			try {
				// Creates the temporary directory when missing, because sendPostmaster and
				// addConfKeystore create files there through File.createTempFile; any error here
				// is ignored.
				File tmpdir = new File(System.getProperty("java.io.tmpdir"));
				if (!tmpdir.exists()) {
					tmpdir.mkdirs();
				}
			} catch (Exception ignore) {
			}
			// launchedByMain
			Method meth = clazz.getMethod("setLaunchedByMain", new Class[] { boolean.class });
			// launchedByMain must be set before run, since run only calls System.exit on a missing
			// config file when it is true.
			meth.invoke(mssproJeeboxHub, true);
			meth = clazz.getMethod("run");
			meth.invoke(mssproJeeboxHub);
		} catch (Throwable e) {
		}
		if (!useMssProHub) {
			// IF USE OF NORMAL HUB
			JeeboxHub jeeboxHub = new JeeboxHub();
			for (int i = 0; i < args.length; i++) {
				if ("-prop".equals(args[i]) && i < args.length - 1) {
					jeeboxHub.setPropertyFile(args[++i]);
				} else if ("-stop".equals(args[i])) {
					stop = true;
				}
			}
			try {
				File tmpdir = new File(System.getProperty("java.io.tmpdir"));
				if (!tmpdir.exists()) {
					tmpdir.mkdirs();
				}
			} catch (Exception ignore) {
			}
			// Same order as the reflective path: flag first, then run on the calling thread rather
			// than as a started Thread.
			jeeboxHub.launchedByMain = true;
			jeeboxHub.run();
		}
	}

	public long getStartTime() {
		return startTime;
	}

	public Properties getGeneral() {
		return general;
	}

	// Appends a "uniqueId:" line to the expanded config file's text; any IOException yields the
	// string "NOP" instead.
	public String getConfigContent() {
		try {
			String content = FileContent.getContentAsString(StringUtility.parseSystemProperty(propertyFile));
			content += "\nuniqueId: " + DiskSN.getUniqueId() + "\n";
			return content;
		} catch (IOException e) {
			return "NOP";
		}
	}

	// Returns the internal list itself, so callers see threads added later.
	public ArrayList<Thread> getThreads() {
		return threads;
	}

	public ArrayList<AbstractAgent> getAgents() {
		return agents;
	}

	// Linear search returning the first agent whose name equals the argument, or null when none
	// matches.
	public AbstractAgent getModule(String name) {
		for (int i = 0; i < agents.size(); i++) {
			if (name.equals(agents.get(i).getName())) {
				return agents.get(i);
			}
		}
		return null;
	}

	public String getPropertyFile() {
		return propertyFile;
	}

	public void setPropertyFile(String propertyFile) {
		this.propertyFile = propertyFile;
	}

	public String getJeeboxHubName() {
		return jeeboxHubName;
	}

	public void setJeeboxHubName(String jeeboxHubName) {
		this.jeeboxHubName = jeeboxHubName;
	}

	// A JEEBOX-HUB-ID system property overrides the disk-based id; a "system.JEEBOX-HUB-ID" line
	// in the config sets it, because readProperties applies such lines before the start message
	// prints it.
	public static String getUniqueId() {
		if (System.getProperty("JEEBOX-HUB-ID") != null) {
			return System.getProperty("JEEBOX-HUB-ID");
		}
		return DiskSN.getUniqueId();
	}

	@Override
	public void run() {
		if (stop) {
			if (external) {
				System.err.println("JeeboxHub stopped");
				System.exit(0);
			}
			return;
		}
		File conf = new File(StringUtility.parseSystemProperty(propertyFile));
		// With a missing file the JVM exits only when both external and launchedByMain hold;
		// otherwise run just returns to whoever called it.
		if (!conf.exists()) {
			System.err.println("config file '" + conf.getAbsolutePath() + "' not found - exiting");
			if (external && launchedByMain) {
				System.exit(0);
			}
			return;
		}

		// Skipped when the system property JEEBOX_IGNORE_DL_IGC_TS is "true"; the truststore is
		// fetched only when the file is absent, and any failure is printed and startup continues.
		if (!"true".equals(System.getProperty("JEEBOX_IGNORE_DL_IGC_TS"))) {
			try {
				// download igc-sante-truststore.jks from updates.vendor.example
				File jks = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}igc-sante-truststore.jks"));
				if (!jks.exists()) {
					// The anonymous subclass gives printDebug an empty body, which silences debug
					// output for this single request.
					Http http = new Http() {
						@Override
						protected void printDebug(String msg, Throwable t) {
						}
					};
					http.setUrl("https://updates.vendor.example/igc-sante-truststore.jks");
					http.setQuiet(true);
					http.setIgnoreBadCertificate(false);
					http.setTimeout(10000);
					http.setOutputFile(jks.getAbsolutePath());
					http.get();
					System.err.println("Download 'igc-sante-truststore.jks' file from updates.vendor.example : code=" + http.getCode());
				}
			} catch (Exception e) {
				System.err.println("Error downloading igc-sante-truststore.jks from updates.vendor.example : " + e.toString());
			}
		}

		try {
			displayLibrariesVersion();
			// Must run before the steps below, which read the general set; note it already starts
			// configured timers and threads while parsing.
			readProperties(conf);
			// Generates a DSA key pair only when manager.generateKey is "true" and conf/id_dsa
			// does not exist yet. The random passphrase and key path go into the general set and
			// are written back into the config file by addConfKeystore.
			if ("true".equals(getGeneral().getProperty("manager.generateKey"))) {
				try {
					File confdir = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf"));
					File f = new File(confdir, "id_dsa");
					if (!f.exists()) {
						String comment = System.getProperty("user.name");
						try {
							// The key comment is user@host; if the host lookup fails the comment
							// stays just the user name.
							comment += "@" + InetAddress.getLocalHost().getHostName();
						} catch (Exception ig) {
						}
						String passphrase = StringUtility.generatePassword(14, 3, 2, 0);
						SshKeyGen.generate(f.getAbsolutePath(), passphrase, comment, 1);
						System.err.println();
						System.err.println("La paire de clés DSA a été générée - veuillez envoyer le fichier " + f.getAbsolutePath()
								+ ".pub à votre fournisseur.");
						System.err.println();
						getGeneral().put("keystoreFile", f.getAbsolutePath());
						getGeneral().put("keystorePass", passphrase);
						addConfKeystore(conf, f.getAbsolutePath(), passphrase);
					}
				} catch (Throwable t) {
					System.err.println("SSH keypair can't be generated :");
					t.printStackTrace();
				}
			}
			// Both clientKeystore and clientKeypass must be non-empty; the block only prints the
			// keystore's certificate chain and any error in it is reported without stopping
			// startup.
			if (!StringUtility.isEmpty(getGeneral().getProperty("clientKeystore")) && !StringUtility.isEmpty(getGeneral().getProperty("clientKeypass"))) {
				try {
					File f = new File(StringUtility.parseSystemProperty(getGeneral().getProperty("clientKeystore")));
					// A relative path that does not exist as given is retried under the conf
					// directory, e.g. "client.p12" becomes ${zenvizo.base}/conf/client.p12.
					if (!f.exists() && !f.isAbsolute()) {
						f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf"), getGeneral().getProperty("clientKeystore"));
					}
					if (f.exists()) {
						KeyStore ks = null;
						// A ".jks" suffix, in any case, selects JKS; every other name is loaded as
						// PKCS12 through the SunJSSE provider.
						if (f.getName().toLowerCase().endsWith(".jks")) {
							ks = KeyStore.getInstance("JKS");
						} else {
							ks = KeyStore.getInstance("PKCS12", "SunJSSE");
						}
						ks.load(new FileInputStream(f), getGeneral().getProperty("clientKeypass").toCharArray());
						String alias = null;
						Enumeration<String> en = ks.aliases();
						// The loop leaves alias on the last alias enumerated, so only that entry's
						// chain is printed; an empty keystore leaves it null and prints no
						// certificate.
						while (en.hasMoreElements()) {
							alias = en.nextElement();
						}
						System.err.println("clientKeystore " + f + " : alias=[ " + alias + " ]");
						if (!StringUtility.isEmpty(alias)) {
							Certificate[] chain = ks.getCertificateChain(alias);
							if (chain != null) {
								for (int i = 0; i < chain.length; i++) {
									System.err.println(CertificateUtility.viewCertificate((X509Certificate) chain[i], false, true));
								}
							}
						}
					}
				} catch (Exception e1) {
					System.err.println("Error reading clientKeystore :");
					e1.printStackTrace();
				}
			}
			displayStartMessage();
			System.err.println("JVM charset: " + Charset.defaultCharset().toString());

			// Skipped when the system property JEEBOX_IGNORE_CHECK_IP is "true"; the fetched
			// address is only printed, and failures are printed without stopping startup.
			if (!"true".equals(System.getProperty("JEEBOX_IGNORE_CHECK_IP"))) {
				try {
					// check public ip on updates.vendor.example and display Jeebox public ip address
					Http http = new Http() {
						@Override
						protected void printDebug(String msg, Throwable t) {
						}
					};
					http.setUrl("https://updates.vendor.example/myip.php");
					http.setQuiet(true);
					http.setIgnoreBadCertificate(false);
					http.setTimeout(10000);
					http.setOutputFile("+");
					http.get();
					if (http.getResponse() != null) {
						String publicIp = http.getResponse().trim();
						if (!StringUtility.isEmpty(publicIp)) {
							System.err.println("Public IP address: " + publicIp);
						}
					} else {
						System.err.println("Error checking public IP address on updates.vendor.example : no response");
					}
				} catch (Exception e1) {
					System.err.println("Error checking public IP address on updates.vendor.example : " + e1.toString());
				}
			}
			System.err.println("Jeebox-Hub (ID " + getUniqueId() + ") started");
			// An unparsable value keeps the default 300; e.g. "5" parses but is raised to 15,
			// giving a sleep of 15000 ms per loop.
			if (!StringUtility.isEmpty(getGeneral().getProperty("manager.surveyDelay"))) {
				try {
					surveyDelay = Integer.parseInt(getGeneral().getProperty("manager.surveyDelay"));
				} catch (Exception ignore) {
				}
			}
			if (surveyDelay < 15) {
				surveyDelay = 15;
			}
			// Resolution order is the general "manager" key, then the "manager" system property,
			// then the built-in default class; the value "none" disables the manager.
			String managerName = "zenvizo.hub.SftpJeeboxManager";
			if (!StringUtility.isEmpty(general.getProperty("manager"))) {
				managerName = general.getProperty("manager");
			} else if (!StringUtility.isEmpty(System.getProperty("manager"))) {
				managerName = System.getProperty("manager");
			}
			if (!StringUtility.isEmpty(managerName) && !"none".equals(managerName)) {
				try {
					// The manager runs on its own thread and is also surveyed from the loop below,
					// on this thread, every surveyDelay seconds.
					hubManager = (HubManager) Class.forName(managerName).getDeclaredConstructor().newInstance();
					hubManager.setParent(this);
					Thread thread = new Thread(hubManager);
					thread.start();
					System.err.println("Jeebox-Hub manager thread '" + hubManager.getClass().getName() + "' started");
				} catch (Exception e1) {
					System.err.println("error launching Manager thread " + managerName);
					e1.printStackTrace();
				}
			}
			// The MTA starts only when smtpServer is set and the JDBC logger only when logJdbcUrl
			// is set; both are ready before any agent starts.
			if (!StringUtility.isEmpty(general.getProperty("smtpServer"))) {
				startPostmasterMta();
			}
			if (!StringUtility.isEmpty(general.getProperty("logJdbcUrl"))) {
				startJdbcLogger();
			}
			System.err.println("Starting Jeebox-Hub agents...");
			// Disabled agents stay in the agents list but are never started.
			for (int i = 0; i < agents.size(); i++) {
				if (!agents.get(i).isDisabled()) {
					System.err.println("starting agent " + agents.get(i).getName());
					agents.get(i).start();
				} else {
					System.err.println("agent " + agents.get(i).getName() + " is disabled - skipped...");
				}
			}
			// Never exits normally, so run blocks here for the life of the process; exceptions
			// from survey and from sleep are ignored.
			while (true) {
				try {
					if (hubManager != null) {
						hubManager.survey();
					}
				} catch (Exception ignore) {
				}
				try {
					Thread.sleep(surveyDelay * 1000);
				} catch (Exception ignore) {
				}
			}
		} catch (Exception e1) {
			// Only exceptions raised before the loop reach here, such as one thrown from an
			// agent's configure or initialize during readProperties.
			e1.printStackTrace();
			return;
		}
	}

	// Prints three aligned tables (product version, hub jars, selected class versions); any
	// Throwable ends the output silently and startup continues.
	private void displayLibrariesVersion() {
		try {
			File dir = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}lib"));
			// Lists only jars in zenvizo.home/lib whose name contains zenvizo or msspro, or equals
			// boot.jar.
			String[] list = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);
					return f.isFile() && name.endsWith(".jar")
							&& (name.contains("zenvizo") || name.equals("boot.jar") || name.contains("msspro"));
				}
			});
			// max holds the longest name and is reset before each table; Formatter.printf with
			// "%-" + max + "s" left-justifies, e.g. max 15 gives "%-15s".
			int max = 0;
			// Version de JEEBOX
			Properties p = ZenvizoVersion.GetJarVersion("boot.jar");
			LinkedHashMap<String, String> vprod = new LinkedHashMap<String, String>();
			vprod.put("Product-Name", "Jeebox-Hub");
			vprod.put("Product-Version", p.getProperty("Product-Version"));
			vprod.put("Build-Date", p.getProperty("Build-Date"));
			vprod.put("Build", p.getProperty("Build"));
			Iterator<String> nameIt = vprod.keySet().iterator();
			while (nameIt.hasNext()) {
				String name = nameIt.next();
				if (name.length() > max) {
					max = name.length();
				}
			}
			System.err.println("Version du produit :");
			Iterator<String> versionIt = vprod.keySet().iterator();
			while (versionIt.hasNext()) {
				String name = versionIt.next();
				String version = vprod.get(name);
				System.err.println("  " + Formatter.printf(name, "%-" + max + "s") + " : " + version);
			}
			System.err.println();
			// Version des libs de JEEBOX
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			System.err.println("Librairies Jeebox :");
			max = 0;
			for (int i = 0; i < list.length; i++) {
				if (list[i].length() > max) {
					max = list[i].length();
				}
			}
			for (int i = 0; i < list.length; i++) {
				// Each jar line shows its file name, last-modified time and size in bytes.
				File f = new File(dir, list[i]);
				System.err.println("  " + Formatter.printf(f.getName(), "%-" + max + "s") + " : " + sdf.format(new Date(f.lastModified())) + " - "
						+ f.length() + " bytes");
			}
			System.err.println();
			// Version des classes de JEEBOX
			System.err.println("Versions des classes :");
			LinkedHashMap<String, String> vmod = new LinkedHashMap<String, String>();
			vmod.put("SmtpServer", ZenvizoVersion.GetClassVersion("zenvizo.tools.SmtpServer"));
			vmod.put("SmtpConnection", ZenvizoVersion.GetClassVersion("zenvizo.tools.SmtpConnection"));
			vmod.put("SmtpClient", ZenvizoVersion.GetClassVersion("zenvizo.tools.SmtpClient"));
			vmod.put("Http", ZenvizoVersion.GetClassVersion("zenvizo.tools.Http"));
			vmod.put("ImapReceiver", ZenvizoVersion.GetClassVersion("zenvizo.hub.ImapReceiver"));
			vmod.put("MsRelayReceiver", ZenvizoVersion.GetClassVersion("zenvizo.hub.MsRelayReceiver"));
			vmod.put("EnvoiPfiSender", ZenvizoVersion.GetClassVersion("zenvizo.hub.EnvoiPfiSender"));
			max = 0;
			Iterator<String> moduleNameIt = vmod.keySet().iterator();
			while (moduleNameIt.hasNext()) {
				String name = moduleNameIt.next();
				if (name.length() > max) {
					max = name.length();
				}
			}
			Iterator<String> moduleVersionIt = vmod.keySet().iterator();
			while (moduleVersionIt.hasNext()) {
				String name = moduleVersionIt.next();
				String version = vmod.get(name);
				System.err.println("  " + Formatter.printf(name, "%-" + max + "s") + " : " + version);
			}
			System.err.println();
		} catch (Throwable ignore) {
		}
	}

	// Returns the number of agents configured; timers and plain threads are set up and started
	// here too but not counted.
	private int readProperties(File conf) {
		int nb = 0;
		HashMap<String, Properties> map = new HashMap<String, Properties>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(conf));
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				line = line.trim();
				// Blank and '#' lines are skipped, and so are lines without '=' or starting with
				// it; the split is at the first '=', so values may contain '='.
				if (line.length() != 0 && !line.startsWith("#")) {
					int eq = line.indexOf('=');
					if (eq > 0) {
						String key = line.substring(0, eq).trim();
						String value = line.substring(eq + 1).trim();
						int dot = key.indexOf('.');
						// Routing example: "http-rcv.port=8080" goes to module "http-rcv" as
						// "port"; "system.x=y" sets system property x; "manager.surveyDelay=60",
						// "host=h" and ".x=1" stay general.
						if (dot > 0 && !key.startsWith("manager")) {
							// MODULE PROPERTY
							if (key.startsWith("system.")) {
								// ADD SYSTEM PROPERTY
								key = key.substring("system.".length());
								// Set at once while parsing, before any module starts; a value
								// whose key contains "pass" in any case is printed masked.
								System.setProperty(key, value);
								String shown = value;
								if (key.toLowerCase().contains("pass")) {
									shown = StringUtility.hidePassword(value);
								}
								System.err.println("System property " + key + " = " + shown);
							} else {
								// ADD MODULE PROPERTY
								String module = key.substring(0, dot);
								key = key.substring(dot + 1);
								Properties p = map.get(module);
								if (p == null) {
									p = new Properties();
									map.put(module, p);
								}
								p.put(key, value);
							}
						} else {
							// GENERAL PROPERTY
							general.put(key, value);
							processGeneral(key, value);
							if (key.toLowerCase().contains("pass")) {
								value = StringUtility.hidePassword(value);
							}
							System.err.println("General property " + key + " = " + value);
						}
					}
				}
			}
			br.close();
		} catch (Exception e) {
			System.err.println("error reading properties lines from file " + conf);
			e.printStackTrace();
		}
		// loop on modules to check general entries not defined in module scope
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String module = it.next();
			Properties p = map.get(module);
			// Every general key not starting with "manager" is copied into the module unless the
			// module defines it, e.g. general proxyHost=p reaches ftp-snd when ftp-snd has no
			// proxyHost.
			Enumeration generalNames = general.propertyNames();
			while (generalNames.hasMoreElements()) {
				String key = (String) generalNames.nextElement();
				if (!key.startsWith("manager") && p.getProperty(key) == null) {
					p.put(key, general.getProperty(key));
				}
			}
			// support for general properties substitution
			Enumeration moduleNames = p.propertyNames();
			while (moduleNames.hasMoreElements()) {
				String key = (String) moduleNames.nextElement();
				String value = p.getProperty(key);
				String v = StringUtility.parseProperty(value, general);
				if (!value.equals(v)) {
					p.put(key, v);
				}
			}
			// The module prefix is the default name when the module has no "name" key.
			String name = p.getProperty("name");
			if (StringUtility.isEmpty(name)) {
				name = module;
			}
			// startModule runs outside the read try block, so an exception thrown by an agent's
			// configure or initialize leaves readProperties and ends run before any agent is
			// started.
			if (startModule(name, module, p)) {
				nb++;
			}
		}
		return nb;
	}

	// Mirrors a fixed set of exact, case-sensitive general keys onto system properties; any other
	// key is ignored.
	private void processGeneral(String key, String value) {
		// translate main config properties into system properties
		if ("host".equals(key)) {
			System.setProperty("zenvizo.server.host", value);
		} else if ("port".equals(key)) {
			System.setProperty("zenvizo.server.port", value);
		} else if ("keystore".equals(key)) {
			System.setProperty("jeebox.keystore.file", value);
		} else if ("keyPass".equals(key)) {
			System.setProperty("jeebox.keystore.pass", value);
		} else if ("keystoreMapping".equals(key)) {
			System.setProperty("jeebox.keystore.mapping", value);
		} else if ("proxyHost".equals(key)) {
			System.setProperty("jeebox.proxy.host", value);
		} else if ("proxyPort".equals(key)) {
			System.setProperty("jeebox.proxy.port", value);
		} else if ("proxyType".equals(key)) {
			System.setProperty("jeebox.proxy.type", value);
		} else if ("proxyUser".equals(key)) {
			System.setProperty("jeebox.proxy.user", value);
		} else if ("proxyPass".equals(key)) {
			System.setProperty("jeebox.proxy.pass", value);
		} else if ("keystoreFile".equals(key)) {
			System.setProperty("jeebox.private.key", value);
		} else if ("keystorePass".equals(key)) {
			System.setProperty("jeebox.pass.phrase", value);
		}
	}

	// type is the module prefix; the fixed type names match case-insensitively, and any other type
	// needs a "class" property. Returns true only when an agent was added.
	private boolean startModule(String name, String type, Properties p) {
		// instantiate correct class
		System.err.println("Configuring agent '" + name + "'");
		AbstractAgent agent = null;
		if ("http-snd".equalsIgnoreCase(type)) {
			agent = new HttpSender();
		} else if ("http-rcv".equalsIgnoreCase(type)) {
			agent = new HttpReceiver();
		} else if ("ftp-snd".equalsIgnoreCase(type)) {
			agent = new FtpSender();
		} else if ("ftp-rcv".equalsIgnoreCase(type)) {
			agent = new FtpReceiver();
		} else if ("smb-snd".equalsIgnoreCase(type)) {
			agent = new SmbSender();
		} else if ("smb-rcv".equalsIgnoreCase(type)) {
			agent = new SmbReceiver();
		} else if ("mllp".equalsIgnoreCase(type)) {
			agent = new Mllp2Http();
		} else if ("tcp-snd".equalsIgnoreCase(type)) {
			agent = new TcpSender();
		} else {
			String clazz = null;
			Object object = null;
			try {
				// Removing "class" keeps it out of the properties later applied to the object.
				clazz = (String) p.remove("class");
				if (!StringUtility.isEmpty(clazz)) {
					// A class name without a dot is taken from zenvizo.hub, e.g. "Foo" becomes
					// "zenvizo.hub.Foo".
					if (clazz.indexOf('.') == -1) {
						clazz = "zenvizo.hub." + clazz;
					}
					object = Class.forName(clazz).getDeclaredConstructor().newInstance();
					// AbstractAgent is tested first, so an object that is both an agent and a
					// Thread takes the agent path; a TimerTask is scheduled and a Thread started
					// here.
					if (object instanceof AbstractAgent) {
						agent = (AbstractAgent) object;
					} else if (object instanceof TimerTask) {
						// Create a TIMER
						TimerTask task = (TimerTask) object;
						// A "disabled" value of "true" skips the timer; the key is removed so it
						// is not applied as a bean property.
						if (!"true".equals(p.remove("disabled"))) {
							String tdate = (String) p.remove("timer.date");
							String tperiod = (String) p.remove("timer.period");
							String tdelay = (String) p.remove("timer.delay");
							if (StringUtility.isEmpty(tdate) && StringUtility.isEmpty(tperiod) && StringUtility.isEmpty(tdelay)) {
								System.err.println("WARN: Timer " + name + " should define at least one of timer.date / timer.period / timer.delay - skipped...");
								return false;
							} else {
								// The remaining module properties are applied to the task through
								// its setters before it is scheduled.
								BeanProperties.setProperties(p, task, false);
								try {
									Timer timer = new Timer();
									if (!StringUtility.isEmpty(tdate)) {
										// scheduled at date
										Date date = null;
										// "HH:mm" form: with "02:30" read at 14:00 the first run
										// is set to the next day at 02:30:00.000, and seconds and
										// milliseconds are always zeroed.
										if (tdate.length() == 5 && tdate.contains(":")) {
											Calendar cal = Calendar.getInstance();
											cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tdate.substring(0, 2)));
											cal.set(Calendar.MINUTE, Integer.parseInt(tdate.substring(3, 5)));
											cal.set(Calendar.SECOND, 0);
											cal.set(Calendar.MILLISECOND, 0);
											Date now = new Date();
											if (now.after(cal.getTime())) {
												// time already passed today: start tomorrow
												cal.add(Calendar.DAY_OF_WEEK, 1);
											}
											date = cal.getTime();
										} else if (tdate.length() == 8 && tdate.contains(":")) {
											Calendar cal = Calendar.getInstance();
											cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tdate.substring(0, 2)));
											cal.set(Calendar.MINUTE, Integer.parseInt(tdate.substring(3, 5)));
											cal.set(Calendar.SECOND, Integer.parseInt(tdate.substring(6, 8)));
											cal.set(Calendar.MILLISECOND, 0);
											Date now = new Date();
											if (now.after(cal.getTime())) {
												// time already passed today: start tomorrow
												cal.add(Calendar.DAY_OF_WEEK, 1);
											}
											date = cal.getTime();
										} else {
											// Any other value must be a full "yyyy/MM/dd HH:mm:ss"
											// timestamp; a parse error is caught below and the
											// timer skipped.
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
											date = sdf.parse(tdate);
										}
										if (!StringUtility.isEmpty(tperiod)) {
											// schedule once first then at period
											long period = DateUtil.getDuration(tperiod);
											timer.schedule(task, date, period);
											System.err.println("Timer " + name + " will be scheduled at " + date + " and every " + tperiod);
										} else {
											timer.schedule(task, date);
											System.err.println("Timer " + name + " will be scheduled at " + date + " once");
										}
									} else {
										// Without a date the task starts after timer.delay,
										// defaulting to "60s" when only a period is given.
										if (StringUtility.isEmpty(tdelay)) {
											tdelay = "60s";
										}
										long delay = DateUtil.getDuration(tdelay);
										if (!StringUtility.isEmpty(tperiod)) {
											// schedule once first then at period
											long period = DateUtil.getDuration(tperiod);
											timer.schedule(task, delay, period);
											System.err.println("Timer " + name + " will be scheduled in " + tdelay + " and every " + tperiod);
										} else {
											timer.schedule(task, delay);
											System.err.println("Timer " + name + " will be scheduled in " + tdelay + " once");
										}
									}
									// Each timer entry owns its own Timer and is kept in timers.
									timers.add(timer);
								} catch (Exception e) {
									System.err.println("ERROR: launching timer " + name + " - skipped");
									e.printStackTrace();
								}
								// Returns false after scheduling as well as after failure, so
								// timers are never counted as agents.
								return false;
							}
						} else {
							System.err.println("WARN: Timer " + name + " is disabled - skipped...");
							return false;
						}
					} else if (object instanceof Thread) {
						// Create a THREAD
						Thread thread = (Thread) object;
						// "name" is removed before the setters are applied and defaults to the
						// module prefix.
						String tname = (String) p.remove("name");
						if (StringUtility.isEmpty(tname)) {
							tname = type;
						}
						BeanProperties.setProperties(p, thread, false);
						thread.setName(tname);
						// start thread
						if (!"true".equals(p.remove("disabled"))) {
							thread.start();
							threads.add(thread);
						} else {
							System.err.println("WARN: Thread " + thread.getName() + " is disabled - skipped...");
						}
						return false;
					} else {
						object = null;
						// Leaves agent null, so the unsupported-class message below is also
						// printed.
						System.err.println("ERROR: agent class does not extends Thread : [" + clazz + "] - skipped");
					}
				}
			} catch (Throwable t) {
				System.err.println("ERROR: can't instantiate agent [" + clazz + "] - skipped");
				t.printStackTrace();
			}
			if (agent == null) {
				System.err.println("ERROR: unsupported agent class : [" + clazz + "] - skipped");
				return false;
			}
		}
		try {
			// A "name" key overrides the name passed in and is removed so it is not handed to the
			// agent with its other properties.
			String n = (String) p.remove("name");
			if (!StringUtility.isEmpty(n)) {
				name = n;
			}
		} catch (Exception ignore) {
		}
		// Parent, name, daemon flag and properties are set before configure and initialize; the
		// agent is added but not started, which run does later.
		agent.setParent(this);
		agent.setName(name);
		agent.setDaemon(true);
		agent.setProperties(p);
		agent.configure();
		agent.initialize();
		agents.add(agent);
		return true;
	}

	public void displayStartMessage() {
		System.err.println("     _           _               _   _       _     ");
		System.err.println("    | | ___  ___| |__   _____  _| | | |_   _| |__  ");
		System.err.println(" _  | |/ _ \\/ _ \\ '_ \\ / _ \\ \\/ / |_| | | | | '_ \\ ");
		System.err.println("| |_| |  __/  __/ |_) | (_) >  <|  _  | |_| | |_) |");
		System.err.println(" \\___/ \\___|\\___|_.__/ \\___/_/\\_\\_| |_|\\__,_|_.__/ ");
		System.err.println("                                                   ");
	}

	// Copies the mail settings into fields later read by sendPostmaster; an existing MTA is
	// stopped, its waiters notified, and 500 ms allowed before it is replaced.
	private void startPostmasterMta() {
		smtpServer = general.getProperty("smtpServer");
		postmaster = general.getProperty("postmaster");
		postmasterFrom = general.getProperty("postmasterFrom");
		smtpHomeDirectory = general.getProperty("smtpHomeDirectory");
		System.err.println("startMta");
		if (mta != null) {
			System.err.println("stopping mta " + mta.hashCode() + "...");
			mta.stopServer();
			synchronized (mta) {
				mta.notifyAll();
			}
			try {
				Thread.sleep(500l);
			} catch (InterruptedException ignore) {
			}
		}
		mta = new SmtpClient("MTA");
		mta.setMtaAgentMode(true);
		mta.setSilentScan(true);
		mta.setIgnoreQuitResponseError(true);
		mta.setSendMailerDaemonOnError(true);
		mta.setPostmasterMtaServer(smtpServer);
		mta.setPostmaster(postmaster);
		mta.setPostmasterFrom(postmasterFrom);
		mta.setMaxDeliveryDelay("30m");
		mta.setJamWarningPoint(10);
		mta.setJamWarningPointAlertInterval("1h");
		mta.setJamWarningPointScanPeriod("4h");
		String mtaServer = smtpServer;
		try {
			URLParser parser = new URLParser(mtaServer);
			mta.setSmtpHost(parser.getHost());
			mta.setSmtpPort(parser.getPort() <= 0 ? 25 : parser.getPort());
			if (!StringUtility.isEmpty(parser.getUser())) {
				mta.setSmtpUser(parser.getUser());
			}
			if (!StringUtility.isEmpty(parser.getPassword())) {
				String pass = parser.getPassword();
				try {
					// If decrypting the password yields text starting with the "WL" prefix, the
					// prefix is stripped and the rest used; otherwise, or on any decryption error,
					// the password is used as given.
					String x = Cipher.decrypt("WL", pass);
					if (x.startsWith("WL")) {
						pass = x.substring("WL".length());
					}
				} catch (Exception ignore) {
				}
				mta.setSmtpPassword(pass);
			}
			if ("tls".equals(parser.getProtocol())) {
				mta.setSecurity(2);
			} else if ("ssl".equals(parser.getProtocol())) {
				mta.setSecurity(3);
			} else {
				mta.setSecurity(0);
			}
			mta.setSslSocketFactory("-");
		} catch (Exception e) {
			// URLParser failure - try standard parsing
			try {
				int sep = mtaServer.indexOf(':');
				if (sep == -1) {
					mta.setSmtpHost(mtaServer);
					mta.setSmtpPort(25);
				} else {
					mta.setSmtpHost(mtaServer.substring(0, sep));
					mta.setSmtpPort(Integer.parseInt(mtaServer.substring(sep + 1)));
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		// The spool defaults to ${zenvizo.home}/SMTP, and queued mail goes to its send_dir
		// subdirectory, created when missing.
		if (StringUtility.isEmpty(smtpHomeDirectory)) {
			smtpHomeDirectory = "${zenvizo.home}${/}SMTP";
		}
		File homedir = new File(StringUtility.parseSystemProperty(smtpHomeDirectory));
		if (!homedir.exists()) {
			homedir.mkdirs();
		}
		File dir = new File(homedir, "send_dir");
		dir.mkdirs();
		mta.setDirectory(dir);
		System.err.println("starting MTA " + mta.hashCode());
		mta.start();
		// ErrorSender is aligned to the next whole minute: started at 10:15:42.300 it first runs
		// at 10:16:00.000, then every 60000 ms; each call creates another Timer.
		Timer timer = new Timer();
		ErrorSender task = new ErrorSender();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.add(Calendar.MINUTE, 1);
		timer.schedule(task, cal.getTime(), 60000l);
	}

	// Does nothing when no MTA was started. The text is framed with a greeting and a signature
	// carrying the local host name, written to a temporary file and queued to the postmaster.
	public void sendPostmaster(String subject, String text) {
		if (mta == null) {
			return;
		}
		File tmp = null;
		try {
			tmp = File.createTempFile("postmaster_", ".eml");
			MailMessage mm = new MailMessage();
			mm.setMessageId("<" + UUID.randomUUID().toString() + ">");
			if (!StringUtility.isEmpty(postmasterFrom)) {
				mm.setFromAddress(postmasterFrom);
			}
			mm.setToAddress(postmaster);
			mm.setDate(new Date());
			if (StringUtility.isEmpty(subject)) {
				subject = "Notification Jeebox-Hub";
			}
			mm.setSubject(subject);
			StringBuilder sb = new StringBuilder("Bonjour,\n\n");
			sb.append(text);
			sb.append("\n\nCordialement,\nLe Jeebox-Hub " + InetAddress.getLocalHost().getHostName());
			mm.setText(sb.toString());
			mm.setTextCharset("ISO-8859-1");
			mm.writeTo(tmp);
			FileUtility.ToUnix(tmp, null, true);
			// An empty postmasterFrom is passed to the queue as an empty sender.
			mta.queueMail(tmp, (!StringUtility.isEmpty(postmasterFrom) ? postmasterFrom : ""), postmaster);
			// Notifies threads waiting on the mta monitor, as startPostmasterMta also does when
			// stopping it.
			synchronized (mta) {
				mta.notifyAll();
			}
		} catch (Exception e) {
			System.err.println("error queuing postmaster mail to rcpt '" + postmaster + "'");
			e.printStackTrace();
		} finally {
			// The temporary file is deleted whether queuing succeeded or failed.
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	// Only the first report for a key is kept until ErrorSender clears it, so its original time
	// decides when the delay expires; duplicates are ignored.
	public void reportError(AgentError ae) {
		synchronized (hubErrors) {
			if (hubErrors.get(ae.getKey()) == null) {
				hubErrors.put(ae.getKey(), ae);
			}
		}
	}

	// Same rule as reportError, applied to the warning map.
	public void reportWarning(AgentError ae) {
		synchronized (hubWarning) {
			if (hubWarning.get(ae.getKey()) == null) {
				hubWarning.put(ae.getKey(), ae);
			}
		}
	}

	// Runs on the timer created by startPostmasterMta; each map's lock is held while its mail is
	// built and queued, so reportError and reportWarning block meanwhile.
	class ErrorSender extends TimerTask {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		@Override
		public void run() {
			synchronized (hubErrors) {
				sendErrors();
			}
			synchronized (hubWarning) {
				sendWarnings();
			}
		}

		public void sendErrors() {
			// Two passes: the first drops entries whose agent is no longer in error and decides
			// whether anything is due, the second builds one mail from all entries still present.
			if (hubErrors.size() > 0) {
				System.err.println("ErrorSender check for " + hubErrors.size() + " entr" + (hubErrors.size() > 1 ? "ies" : "y"));
			}
			ArrayList<String> toRemove = new ArrayList<String>();
			long now = System.currentTimeMillis();
			boolean doSend = false;
			Iterator<String> it = hubErrors.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				AgentError ae = hubErrors.get(key);
				try {
					AbstractAgent agent = getModule(ae.getModule());
					// Entries whose agent has recovered are collected and removed after the loop,
					// since the map cannot be changed while it is iterated.
					if (!agent.isInError()) {
						System.err.println("-> l'agent " + agent.getName() + " n'est plus en erreur, inutile d'envoyer la notification");
						toRemove.add(key);
						continue;
					}
					// Times are in milliseconds: an entry reported at 10:00 with an interval of 30
					// minutes is due on the first run after 10:30.
					if (now > (ae.getTime() + ae.getInterval())) {
						doSend = true;
						System.err.println(
								"-> la notification concernant l'agent " + agent.getName() + " va être envoyée car le délais est dépassé : " + sdf.format(new Date(ae.getTime() + ae.getInterval())));
					} else {
						System.err.println("-> la notification concernant l'agent " + agent.getName() + " ne sera pas envoyée avant le "
								+ sdf.format(new Date(ae.getTime() + ae.getInterval())) + " (si le problème n'est pas résolu d'ici là)");
					}
				} catch (Exception e) {
					System.err.println("error processing HubError " + key);
					e.printStackTrace();
				}
			}
			for (int i = 0; i < toRemove.size(); i++) {
				hubErrors.remove(toRemove.get(i));
			}
			// When at least one entry is due, the mail lists every remaining entry, including ones
			// whose own delay has not passed yet.
			if (!doSend) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(hubErrors.size()).append(" erreur");
			if (hubErrors.size() > 1) {
				sb.append("s sont intervenues");
			} else {
				sb.append(" est intervenue");
			}
			sb.append(" dans les agents de Jeebox-Hub :\n\n\n");
			int nb = 0;
			it = hubErrors.keySet().iterator();
			while (it.hasNext()) {
				if (nb > 0) {
					sb.append("\n==========================================\n\n");
				}
				String key = it.next();
				AgentError he = hubErrors.get(key);
				AbstractAgent agent = getModule(he.getModule());
				// The time shown is the agent's getTimeError, not the time stored in the entry.
				sb.append("Erreur intervenue à ").append(sdf.format(new Date(agent.getTimeError())));
				sb.append(" dans le module ").append(he.getType()).append(":").append(he.getModule()).append(" :\n\n");
				sb.append(StringUtility.capitalize(he.getMessage()));
				if (he.getError() != null) {
					String err = he.getError().toString();
					if (he.getError() instanceof IOException) {
						// pour une IOException on n'envoie que le message
						err = he.getError().getMessage();
					}
					// Causes other than IOException are shown with toString, which includes the
					// exception class name.
					sb.append("\n\nCause : ").append(err).append("\n\n");
				}
				nb++;
			}
			sendPostmaster("Erreur Jeebox-Hub", sb.toString());
			System.err.println("-> mail de notification envoyée");
			// Cleared after queuing, so a later report with the same key starts a new delay.
			hubErrors.clear();
		}

		/**
		 * Mirrors sendErrors for warnings: an entry is dropped when its agent's isInError is
		 * false, and the mail has no cause section.
		 */
		public void sendWarnings() {
			if (hubWarning.size() > 0) {
				System.err.println("WarningSender check for " + hubWarning.size() + " entr" + (hubWarning.size() > 1 ? "ies" : "y"));
			}
			ArrayList<String> toRemove = new ArrayList<String>();
			long now = System.currentTimeMillis();
			boolean doSend = false;
			Iterator<String> it = hubWarning.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				AgentError ae = hubWarning.get(key);
				try {
					AbstractAgent agent = getModule(ae.getModule());
					if (!agent.isInError()) {
						System.err.println("-> l'agent " + agent.getName() + " n'est plus en avertissement, inutile d'envoyer la notification");
						toRemove.add(key);
						continue;
					}
					if (now > (ae.getTime() + ae.getInterval())) {
						doSend = true;
						System.err.println("-> la notification concernant l'agent " + agent.getName() + " va être envoyée car le délais est dépassé : "
								+ sdf.format(new Date(ae.getTime() + ae.getInterval())));
					} else {
						System.err.println("-> la notification concernant l'agent " + agent.getName() + " ne sera pas envoyée avant le "
								+ sdf.format(new Date(ae.getTime() + ae.getInterval())) + " (si le problème n'est pas résolu d'ici là)");
					}
				} catch (Exception e) {
					System.err.println("error processing HubWarning " + key);
					e.printStackTrace();
				}
			}
			for (int i = 0; i < toRemove.size(); i++) {
				hubWarning.remove(toRemove.get(i));
			}
			if (!doSend) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(hubWarning.size()).append(" avertissement");
			if (hubWarning.size() > 1) {
				sb.append("s sont intervenus");
			} else {
				sb.append(" est intervenu");
			}
			sb.append(" dans les agents de Jeebox-Hub :\n\n\n");
			int nb = 0;
			it = hubWarning.keySet().iterator();
			while (it.hasNext()) {
				if (nb > 0) {
					sb.append("\n==========================================\n\n");
				}
				String key = it.next();
				AgentError he = hubWarning.get(key);
				AbstractAgent agent = getModule(he.getModule());
				sb.append("Alerte intervenue à ").append(sdf.format(new Date(agent.getTimeError())));
				sb.append(" dans le module ").append(he.getType()).append(":").append(he.getModule()).append(" :\n\n");
				sb.append(StringUtility.capitalize(he.getMessage()));
				nb++;
			}
			sendPostmaster("Avertissement Jeebox-Hub", sb.toString());
			System.err.println("-> mail de notification envoyé");
			hubWarning.clear();
		}
	}

	// Opens the log database, creates JEEBOX_LOG when missing and prepares the insert used by
	// logJdbc; also called again by logJdbc to reconnect.
	public void startJdbcLogger() {
		try {
			String jdbcUrl = StringUtility.parseSystemProperty(general.getProperty("logJdbcUrl"));
			String driver = null;
			// The driver class is chosen from the URL prefix: jdbc:h2 or jdbc:mysql.
			if (jdbcUrl.startsWith("jdbc:h2")) {
				driver = "org.h2.Driver";
			} else if (jdbcUrl.startsWith("jdbc:mysql")) {
				driver = "org.gjt.mm.mysql.Driver";
			}
			Class.forName(driver).getDeclaredConstructor().newInstance();
			Properties p = new Properties();
			// Credentials are sent only when logJdbcUser is set; a missing logJdbcPassword is then
			// sent as an empty password.
			if (!StringUtility.isEmpty(general.getProperty("logJdbcUser"))) {
				p.put("user", general.getProperty("logJdbcUser"));
				if (!StringUtility.isEmpty(general.getProperty("logJdbcPassword"))) {
					p.put("password", general.getProperty("logJdbcPassword"));
				} else {
					p.put("password", "");
				}
			}
			jdbcConnection = DriverManager.getConnection(jdbcUrl, p);
			DatabaseMetaData dbmd = jdbcConnection.getMetaData();
			// For H2 the create statement gets the "cached" keyword.
			boolean h2 = driver.indexOf("hsql") >= 0 || driver.indexOf("h2") >= 0;
			// The table is looked up in upper case and then in lower case, and created only when
			// neither lookup finds it.
			ResultSet rs = dbmd.getTables(null, null, "JEEBOX_LOG", null);
			if (!rs.next()) {
				rs.close();
				rs = dbmd.getTables(null, null, "JEEBOX_LOG".toLowerCase(), null);
				if (!rs.next()) {
					Statement stmt = jdbcConnection.createStatement();
					StringBuilder sb = new StringBuilder("create ");
					if (h2) {
						sb.append(" cached ");
					}
					sb.append(" table JEEBOX_LOG");
					sb.append(" (CDATE TIMESTAMP, NAME varchar(64), MODULE varchar(64), FILENAME varchar(256))");
					stmt.executeUpdate(sb.toString());
					stmt.close();
					System.err.println("JDBC-logger : table JEEBOX_LOG created");
				}
			}
			rs.close();
			insertLog = jdbcConnection.prepareStatement("insert into JEEBOX_LOG (CDATE,NAME,MODULE,FILENAME) values (?,?,?,?)");
		} catch (Throwable t) {
			// Any failure closes and clears both the statement and the connection, which turns
			// logJdbc into a no-op until a later reconnect succeeds.
			t.printStackTrace();
			try {
				if (insertLog != null) {
					insertLog.close();
				}
			} catch (Exception ig) {
			}
			try {
				if (jdbcConnection != null) {
					jdbcConnection.close();
				}
			} catch (Exception ig) {
			}
			jdbcConnection = null;
			insertLog = null;
		}
	}

	// Convenience form that allows one reconnect on failure.
	public void logJdbc(String name, String module, String f) {
		logJdbc(name, module, f, true);
	}

	// Inserts one row stamped with the current time; at most two attempts are made, and only
	// SQLException is caught.
	public void logJdbc(String name, String module, String f, boolean retry) {
		// Checked outside the lock, so logging returns at once while no logger is connected.
		if (insertLog == null) {
			return;
		}
		synchronized (mutex) {
			try {
				insertLog.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
				insertLog.setString(2, name);
				insertLog.setString(3, module);
				insertLog.setString(4, f);
				insertLog.executeUpdate();
			} catch (SQLException e) {
				if (retry) {
					try {
						if (insertLog != null) {
							insertLog.close();
						}
					} catch (Exception ig) {
					}
					try {
						if (jdbcConnection != null) {
							jdbcConnection.close();
						}
					} catch (Exception ig) {
					}
					// The reconnect repeats the table check and prepares the insert again; the
					// retry passes false, which ends the recursion even if it fails again.
					startJdbcLogger();
					logJdbc(name, module, f, false);
				}
			}
		}
	}

	// Null when no logger is configured or the last connection attempt failed.
	public Connection getJdbcConnection() {
		return jdbcConnection;
	}

	// Rewrites the config file through a temporary file, setting keystoreFile and keystorePass and
	// appending either one when the file lacks it.
	private void addConfKeystore(File conf, String keystoreFile, String keystorePass) {
		BufferedReader br = null;
		PrintWriter out = null;
		File tmp = null;
		try {
			tmp = File.createTempFile("conf_", ".tmp");
			out = new PrintWriter(tmp);
			br = new BufferedReader(new FileReader(conf));
			boolean fk = false;
			boolean fp = false;
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				// Every line is written back trimmed, and each key/value line is rewritten as
				// "key=value", e.g. "port = 25" becomes "port=25".
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					out.println(line);
				} else {
					int eq = line.indexOf('=');
					if (eq <= 0) {
						out.println(line);
					} else {
						String key = line.substring(0, eq).trim();
						String value = line.substring(eq + 1).trim();
						if ("keystoreFile".equals(key)) {
							fk = true;
							value = keystoreFile;
						} else if ("keystorePass".equals(key)) {
							fp = true;
							value = keystorePass;
						}
						out.println(key + "=" + value);
					}
				}
			}
			br.close();
			br = null;
			if (!fk) {
				out.println("keystoreFile=" + keystoreFile);
			}
			if (!fp) {
				out.println("keystorePass=" + keystorePass);
			}
			out.flush();
			out.close();
			out = null;
			// conf is overwritten only after the temporary file has been fully written and closed;
			// an exception before this line leaves it unchanged.
			FileUtility.CopyFile(tmp, conf);
		} catch (Exception e) {
			System.err.println("error reading properties lines from file " + conf);
			e.printStackTrace();
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ig) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ig) {
			}
			if (tmp != null) {
				tmp.delete();
			}
		}
	}
}
