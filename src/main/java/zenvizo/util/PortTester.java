/*
 * Tests connectivity to a configured endpoint from a text request and returns a string that starts
 * with "OK " or "ERR ", usually followed by a captured trace. The first testPort reads the test
 * type and class from the first two lines. It turns the remaining body into either an object
 * mapped from XML (gateway, mail account, SMTP client or JDBC resource), which it keeps in a
 * field, or into plain properties, and records a "type" key. The second testPort consumes the
 * control keys, instantiates the requested class when one is named, and dispatches on the type to
 * connect, list or send while capturing debug output. The fields are never reset, so a call can
 * see objects left by an earlier call on the same instance.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.util.Properties;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.gw.EndpointDefinition;
import zenvizo.jms.gw.FtpClient;
import zenvizo.jms.gw.FtpEndpointDefinition;
import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.MailClient;
import zenvizo.jms.gw.MailEndpointDefinition;
import zenvizo.jms.gw.QueueEndpointDefinition;
import zenvizo.jms.gw.SmbClient;
import zenvizo.jms.gw.SmbEndpointDefinition;
import zenvizo.jms.gw.SmbjClient;
import zenvizo.port.ldap.LdapClient;
import zenvizo.port.smb.SyncSmbClient;
import zenvizo.port.vfs.VfsClient;
import zenvizo.process.bi.DBConnector;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.tools.Ftp;
import zenvizo.tools.Mail;
import zenvizo.tools.Sftp;
import zenvizo.tools.SmtpClient;
import zenvizo.tools.SmtpServer;
import zenvizo.tools.SshLogger;

@ClassVersion(
date= {"08/07/2020", "30/03/2021", "29/04/2021", "05/08/2021", "09/12/2021", "10/12/2021", "22/09/2022", "09/02/2023"},
reason={"test jdbc via le serveur", "bugfixed for type 'mail' : 'isReceive' 'true' added in properties",
"smb-sync uses SyncSmbClient", 
"traces truncated to 10000 bytes (error in ACP protocol)", "use SmbjClient if type=smbj option is set",
"bugfixed for type 'smtp' + mssante", "charset in ftp + process simpleList errors + set right param for ftp-async",
"IMAP + XOAUTH2"
})
public class PortTester {

	// Set only by a "gateway" request and passed on as the gw argument, so later requests of other
	// types still receive the last gateway parsed, or null if there was none.
	private GatewayDefinition gw;
	// Filled by a "mail" request; the mail branch uses it only when no gateway is available.
	private MailAccount mailAccount;
	// Built either from XML by an "smtp" request or from properties by a "properties" request
	// whose body says type=smtp; the smtp branch reads it.
	private SmtpClient smtpClient;
	// Filled by a "jdbc" request; only its first JdbcSource is tested.
	private JdbcResource rsrc;
	
	// When true, the request, the parsed properties and the result are echoed to stderr, and
	// caught exceptions are printed.
	boolean debug;

	// Any exception while parsing, including empty text where readLine returns null, is caught
	// below and returned as "ERR " plus the exception text instead of being thrown.
	public String testPort(final String text) {
		if (debug) {
			System.err.println("====================================================");
			System.err.println("PortTester.testPort: \n" + text);
			System.err.println("====================================================");
		}
		try {
			final Properties p = new Properties();
			final BufferedReader br = new BufferedReader(new StringReader(text));
			String testType = br.readLine();
			// The prefix is optional: "test-type=smtp" and a bare "smtp" both give "smtp".
			if (testType.startsWith("test-type=")) {
				testType = testType.substring("test-type=".length());
			}
			String testClass = br.readLine();
			if (testClass.startsWith("test-class=")) {
				testClass = testClass.substring("test-class=".length());
			}
			if (debug) {
				System.err.println("testType=" + testType);
				System.err.println("testClass=" + testClass);
			}
			final StringBuilder sb = new StringBuilder();
			// The remaining lines are joined again with newlines, so the body can be either an XML
			// document or a properties list.
			for (String l = br.readLine(); l != null; l = br.readLine()) {
				sb.append(l).append("\n");
			}

			// The XML branches use the trimmed body, while the properties branch loads the
			// untrimmed builder content.
			final String content = sb.toString().trim();
			if (testType.equals("gateway")) {
				final XMLJava x2j = new XMLJava();
				x2j.setFormat("ignore-comments=false");
				gw = (GatewayDefinition) x2j.convert(content, new GatewayDefinition());
				EndpointDefinition epd = null;
				// Direction is taken from the gateway: when it reads from a queue, the endpoint
				// under test is the write side (outgoing), otherwise the read side (incoming);
				// only ftp, smb and mail endpoints get a type.
				if (gw.getReadFrom() instanceof QueueEndpointDefinition) {
					// sortant
					p.put("isReceive", "false");
					epd = gw.getWriteTo();
				} else {
					// entrant
					p.put("isReceive", "true");
					epd = gw.getReadFrom();
				}
				if (epd instanceof FtpEndpointDefinition) {
					p.put("type", "ftp");
				} else if (epd instanceof SmbEndpointDefinition) {
					p.put("type", "smb");
				} else if (epd instanceof MailEndpointDefinition) {
					p.put("type", "mail");
				}
			} else if (testType.equals("mail")) {
				final XMLJava x2j = new XMLJava();
				x2j.setFormat("ignore-comments=false");
				// These "exclude=" options name properties that the XML mapping leaves out; the
				// same list is repeated for the SMTP client and in main.
				x2j.setFormat("exclude=contextClassLoader");
	            x2j.setFormat("exclude=uncaughtExceptionHandler");
	            x2j.setFormat("exclude=threadGroup");
	            x2j.setFormat("exclude=parent");
	            x2j.setFormat("exclude=state");
	            x2j.setFormat("exclude=daemon");
	            x2j.setFormat("exclude=interrupted");
				mailAccount = (MailAccount) x2j.convert(content, new MailAccount());
				p.put("type", "mail");
				p.put("isReceive", "true");
			} else if (testType.equals("smtp")) {
				final XMLJava x2j = new XMLJava();
				x2j.setFormat("ignore-comments=false");
				x2j.setFormat("exclude=contextClassLoader");
	            x2j.setFormat("exclude=uncaughtExceptionHandler");
	            x2j.setFormat("exclude=threadGroup");
	            x2j.setFormat("exclude=parent");
	            x2j.setFormat("exclude=state");
	            x2j.setFormat("exclude=daemon");
	            x2j.setFormat("exclude=interrupted");
				x2j.setFormat("exclude=contextClassLoader");
				x2j.setFormat("exclude=context-class-loader");
				smtpClient = (SmtpClient) x2j.convert(content, new SmtpClient());
				p.put("type", "smtp");
			} else if (testType.equals("jdbc")) {
				final XMLJava x2j = new XMLJava();
				x2j.setFormat("ignore-comments=false");
				rsrc = (JdbcResource) x2j.convert(content, new JdbcResource());
				p.put("type", "jdbc");
			} else {
				// the old Smb tool class is tested through SyncSmbClient
				if ("zenvizo.tools.Smb".equals(testClass)) {
					testClass = "zenvizo.port.smb.SyncSmbClient";
				}
				// The class is stored before the body is loaded, so a "class" line in the body
				// replaces it; "type" and "isReceive" likewise come from the body in this branch.
				p.put("class", testClass);
				p.load(new StringReader(sb.toString()));
			}
			if (debug) {
				System.err.println("FINALLY Properties=\n" + StringUtility.printProperties(p));
			}
			// Only requests of type "properties" whose body sets type=smtp build a client here,
			// and connection settings are copied only for the SyncMailSender class; any other
			// class gets a bare client with tracing enabled.
			if ("properties".equals(testType) && "smtp".equals(p.getProperty("type"))) {
				smtpClient = new SmtpClient();
				smtpClient.setDebug(true);
				smtpClient.setVerbose(true);
				smtpClient.setInternalTrace();
				smtpClient.setClientMode(true);
				if("zenvizo.port.smtp.SyncMailSender".equals(testClass)) {
					smtpClient.setSmtpHost(p.getProperty("host"));
					// A missing port parses as 0; a non-numeric port throws NumberFormatException,
					// which ends as an "ERR " reply.
					smtpClient.setSmtpPort(Integer.parseInt(p.getProperty("port", "0")));
					smtpClient.setSmtpUser(p.getProperty("user"));
					String s = p.getProperty("password");
					try {
						// Each password is passed through Cipher.decrypt; the value is replaced
						// only when the result starts with "WL", with that prefix stripped,
						// otherwise the value is kept as given, including when decrypt throws.
						String t = Cipher.decrypt("WL", s);
						if (t.startsWith("WL"))
							s = t.substring(2);
					} catch (Exception ignore) {
					}
					smtpClient.setSmtpPassword(s);
					smtpClient.setKeystore(p.getProperty("keystore"));
					s = p.getProperty("keypass");
					try {
						String t = Cipher.decrypt("WL", s);
						if (t.startsWith("WL"))
							s = t.substring(2);
					} catch (Exception ignore) {
					}
					smtpClient.setKeystorePassword(s);
					smtpClient.setTruststore(p.getProperty("truststore"));
					s = p.getProperty("trustpass");
					try {
						String t = Cipher.decrypt("WL", s);
						if (t.startsWith("WL"))
							s = t.substring(2);
					} catch (Exception ignore) {
					}
					smtpClient.setTruststorePassword(s);
					smtpClient.setOptions(p.getProperty("options"));
					smtpClient.setSecurityMode(p.getProperty("security"));
					// When the options contain "mssante=true", the client is pinned to TLSv1.2
					// with a fixed cipher suite list, certificate date and OCSP checks and client
					// authentication; the smtp branch later relies on the OCSP URL set here to
					// choose sender and recipient.
					if (p.getProperty("options") != null && p.getProperty("options").contains("mssante=true")) {
						smtpClient.setTlsProtocol("TLSv1.2");
						smtpClient.setEnabledCipherSuites(SmtpServer.mssanteCipherSuitesCommaSeparated);
						smtpClient.setCheckCertDate(true);
						smtpClient.setOcspUrl("http://ocsp.esante.gouv.fr");
						smtpClient.setNeedClientAuth(true);
						// A default truststore from the base directory is used only when none was
						// configured and the file exists; a default password is filled in only if
						// none was given.
						if (StringUtility.isEmpty(smtpClient.getTruststore())) {
							File ts = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates${/}igc-sante-truststore.jks"));
							if (ts.exists()) {
								smtpClient.setTruststore(ts.getAbsolutePath());
								if (StringUtility.isEmpty(smtpClient.getTruststorePassword())) {
									smtpClient.setTruststorePassword("secret");
								}
							}
						}
					}
					if (debug)
						System.err.println("smtpClient OK...");
				}
			}
			// gw is the field, so non-gateway requests pass whatever an earlier gateway request
			// left, or null.
			return testPort(gw, p);

		} catch (final Exception e) {
			e.printStackTrace();
			return "ERR " + e.toString();
		}
	}

	// Removes the control keys first so that only the remaining entries are applied as bean
	// properties to the target; every Throwable is turned into "ERR " plus a stack trace at the
	// end.
	public String testPort(final GatewayDefinition gw, final Properties p) {
		String msg = null;
		try {
			final String type = (String) p.remove("type");
			// Any value other than exactly "true", including a missing one, means an outgoing
			// test.
			final boolean isReceive = "true".equals((String) p.remove("isReceive"));
			final String clazz = (String) p.remove("class");
			Object target = null;
			if (clazz != null) {
				// The named class must have a no-argument constructor; a missing class or
				// constructor fails into the outer catch.
				target = Class.forName(clazz).getDeclaredConstructor().newInstance();
				BeanProperties.setProperties(p, target, false);
			}
			if (debug) {
				System.err.println("PortTester : type=[" + type + "] ==========================");
				System.err.println("PortTester : clazz=[" + clazz + "] ==========================");
				System.err.println("PortTester : target=[" + target + "] ==========================");
			}
			if ("ftp".equals(type)) {
				// The direction code is 1 for incoming and 2 for outgoing; the SMB and mail
				// clients below use the same convention.
				final FtpClient client = new FtpClient(gw, (isReceive ? 1 : 2));
				client.setDebug(true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Debug output goes to an in-memory buffer so that it can be returned as the
				// trace.
				client.setDebugWriter(new PrintWriter(baos, true));
				boolean b = client.connect();
				int nbfiles = 0;
				if (b) {
					try {
						// A negative count from simpleList counts as failure; an IOException
						// during LIST disconnects and is rethrown wrapped, so the reply carries
						// the stack trace instead of the connection trace.
						nbfiles = client.simpleList();
						b = nbfiles >= 0;
					} catch (IOException e) {
						try {
							client.disconnect();
						} catch (Exception ignore) {
						}
						throw new IOException("Connect OK but LIST got error", e);
					}
				}
				client.disconnect();
				baos.flush();
				String trace = baos.toString();
				if (!b) {
					msg = "ERR " + trace;
				} else {
					msg = "OK " + trace;
				}
			} else if ("smb".equals(type)) {
				// The endpoint is picked with the same direction rule that set type "smb" in the
				// gateway parse.
				final SmbEndpointDefinition ep = (SmbEndpointDefinition) (isReceive ? gw.getReadFrom() : gw.getWriteTo());
				String options = ep.getOptions();
				boolean smbj = false;
				if (options != null) {
					// Options are semicolon-separated key=value pairs compared without case, e.g.
					// "domain=X; type=SMBJ" selects SMBJ; entries without a key before '=' are
					// skipped.
					String[] tab = StringUtility.toArray(options, ";", true);
					for (int i = 0; i < tab.length; i++) {
						int eq = tab[i].indexOf('=');
						if (eq >= 1) {
							String k = tab[i].substring(0, eq).trim();
							String v = tab[i].substring(eq + 1).trim();
							if ("type".equalsIgnoreCase(k) && "smbj".equalsIgnoreCase(v)) {
								smbj = true;
								break;
							}
						}
					}
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int nbfiles = 0;
				boolean b = false;
				if (!smbj) {
					baos.write("Testing connection using JCIFS library\r\n".getBytes());
					baos.flush();
					final SmbClient client = new SmbClient(gw, (isReceive ? 1 : 2));
					client.setDebug(true);
					client.setDebugWriter(new PrintWriter(baos, true));
					b = client.connect();
					if (b) {
						nbfiles = client.simpleList();
						b = nbfiles >= 0;
					}
					client.disconnect();
				} else {
					baos.write("Testing connection using SMBJ library\r\n".getBytes());
					baos.flush();
					final SmbjClient client = new SmbjClient(gw, (isReceive ? 1 : 2));
					client.setDebug(true);
					client.setDebugWriter(new PrintWriter(baos, true));
					b = client.connect();
					if (b) {
						nbfiles = client.simpleList();
						b = nbfiles >= 0;
					}
					client.disconnect();
				}
				baos.flush();
				String trace = baos.toString();
				if (!b) {
					msg = "ERR " + trace;
				} else {
					msg = "OK " + trace;
				}
			} else if ("mail".equals(type) && isReceive) { // entrant
				// A gateway's mail account takes precedence over one parsed by a "mail" request.
				MailAccount account = null;
				if (gw != null) {
					final MailClient client = new MailClient(gw, (isReceive ? 1 : 2));
					account = client.getMailAccount();
				} else if (mailAccount != null) {
					account = mailAccount;
				}
				Mail tool = new Mail();
				tool.setDebug(true);
				// IMAP + XOAUTH2
				if (!StringUtility.isEmpty(account.getAuthMecanism()))
					tool.setImapAuthMechanisms(account.getAuthMecanism());
				// OAuth2 and IMAP settings are copied only when non-empty, otherwise the tool's
				// values are left untouched.
				if (!StringUtility.isEmpty(account.getOauth2TenantId()))
					tool.setOauth2TenantId(account.getOauth2TenantId());
				if (!StringUtility.isEmpty(account.getOauth2ClientId()))
					tool.setOauth2ClientId(account.getOauth2ClientId());
				if (!StringUtility.isEmpty(account.getOauth2ClientSecret()))
					tool.setOauth2ClientSecret(account.getOauth2ClientSecret());
				try {
					tool.checkMailbox(account, 30000, true);
					msg = "OK " + tool.getTrace();
				} catch (Exception e) {
					// The exception itself is dropped; only the tool's trace is returned after
					// "ERR ".
					msg = "ERR " + tool.getTrace();
				}
			} else if ("smtp".equals(type)) {
				String trace = null;
				smtpClient.getSmtpHost();
				int port = smtpClient.getSmtpPort();
				if (port == 0)
					port = 25;
				try {
					smtpClient.setSmtpTimeout(10000);
					smtpClient.setFake(true);
					// MSSante test: sender is the SMTP user, recipient is the auto-reply mailbox
					if ("http://ocsp.esante.gouv.fr".equals(smtpClient.getOcspUrl())) {
						if (!StringUtility.isEmpty(smtpClient.getSmtpUser())) {
							smtpClient.setFrom(smtpClient.getSmtpUser());
						} else {
							// Without an SMTP user the sender is set to an empty string.
							smtpClient.setFrom("");
						}
						smtpClient.setRcptTo("auto-reply@test.mssante.example");
					} else {
						smtpClient.setFrom("test@mail.example");
						smtpClient.setRcptTo("noreply@mail.example");
					}
					// Success is the boolean from sendRemote; the trace is capped, e.g. a
					// 12000-character trace keeps its first 10000 characters plus "\n...".
					boolean b = smtpClient.sendRemote((File) null);
					trace = smtpClient.getTraces();
					if(trace != null && trace.length() > 10000) {
						trace = trace.substring(0, 10000) + "\n...";
					}
					if (b) {
						msg = "OK " + trace;
					} else {
						msg = "ERR " + trace;
					}
				} catch (Exception e) {
					if (debug)
						e.printStackTrace();
					trace = smtpClient.getTraces();
					msg = "ERR " + trace;
				}
			} else if("jdbc".equals(type)) {
				Connection con = null;
				try {
					// Only the first JdbcSource is tried; an empty array throws and is reported as
					// "ERR " with the message, and an open connection is always closed in the
					// finally block.
					JdbcSource ds = rsrc.getJdbcSource()[0];
					con = DBConnector.getConnection(rsrc, ds, null, null);
					if(con != null) {
						msg = "OK ";
					} else {
						msg = "ERR ";
					}
				} catch(Exception e) {
					if (debug)
						e.printStackTrace();
					msg = "ERR " + e.getMessage();
				} finally {
					if(con != null)
						DBConnector.closeConnection(con);
				}
			} else if("ftp-sync".equals(type) || "ftpsync".equals(type)) {
				boolean b = false;
				String trace = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final PrintWriter pw = new PrintWriter(baos, true);
				pw.println("TRACE de connexion :");
				String error = "";
				int nbfiles = 0;
				// The password is decrypted here and set again on the target, replacing the value
				// that the bean mapping copied from the properties.
				String pass = p.getProperty("password");
				if (!StringUtility.isEmpty(pass)) {
					try {
						String s = Cipher.decrypt("WL", pass);
						if (s.startsWith("WL"))
							pass = s.substring(2);
					} catch (Exception ignore) {
					}
				}
				// A "security" value of "sftp" in any case casts the target to Sftp, otherwise to
				// Ftp; a class that does not match fails with ClassCastException into the outer
				// catch.
				if ("sftp".equalsIgnoreCase(p.getProperty("security"))) {
					final Sftp sftp = (Sftp) target;
					SshLogger logger = new SshLogger();
					logger.setLevel(SshLogger.DEBUG);
					logger.setDebugWriter(pw);
					sftp.setLogger(logger);
					sftp.setDebug(true);
					sftp.setPassword(pass);
					pw.println("Trying to connect to " + sftp.toString() + "\n\n");
					try {
						sftp.connect();
						b = true;
					} catch (Exception e) {
						b = false;
						error = e.getMessage();
					}
					if (b) {
						nbfiles = sftp.simpleList();
						b = nbfiles >= 0;
						sftp.disconnect();
					}
				} else {
					final Ftp ftp = (Ftp) target;
					ftp.setLaconicLog(true);
					ftp.setDebugWriter(pw);
					ftp.setDebug(true);
					ftp.setPassword(pass);
					ftp.setMode(p.getProperty("connectMode"));
					ftp.setRemoteDir(p.getProperty("directory"));
					// Keystore and truststore passwords are decrypted and set only when present in
					// the properties.
					if (!StringUtility.isEmpty(p.getProperty("keystorePass"))) {
						pass = p.getProperty("keystorePass");
						try {
							String s = Cipher.decrypt("WL", pass);
							if (s.startsWith("WL"))
								pass = s.substring(2);
						} catch (Exception ignore) {
						}
						ftp.setKeystorePass(pass);
					}
					if (!StringUtility.isEmpty(p.getProperty("truststorePass"))) {
						pass = p.getProperty("truststorePass");
						try {
							String s = Cipher.decrypt("WL", pass);
							if (s.startsWith("WL"))
								pass = s.substring(2);
						} catch (Exception ignore) {
						}
						ftp.setTruststorePass(pass);
					}
					pw.println("Trying to connect to " + ftp.getUrl() + "\n\n");
					try {
						ftp.connect();
						b = true;
					} catch (Exception e) {
						b = false;
						error = e.getMessage();
						e.printStackTrace();
					}
					if (b) {
						try {
							// A LIST failure is rethrown wrapped after the disconnect in finally,
							// so it reaches the outer catch and the reply carries the stack trace
							// instead of the connection trace.
							nbfiles = ftp.simpleList();
							b = nbfiles >= 0;
						} catch (IOException e) {
							throw new IOException("Connect OK but LIST got error", e);
						} finally {
							try {
								ftp.disconnect();
							} catch (Exception ignore) {
							}
						}
					}
				}
				// The writer is flushed before the buffer is read so that the whole trace is
				// included.
				pw.flush();
				pw.close();
				baos.flush();
				trace = baos.toString();
				if (!b) {
					msg = "ERR " + trace;
				} else {
					msg = "OK " + trace;
				}
			} else if ("vfs-sync".equals(type) || "vfssync".equals(type)) {
				// Unlike the other branches, this reply holds the error message or the file count
				// instead of a trace, e.g. "OK 3".
				boolean b = false;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				new PrintWriter(baos, true);
				String error = "";
				int nbfiles = 0;
				VfsClient vfs = (VfsClient) target;
				vfs.setDebug(true);
				vfs.setVerbose(true);
				String pass = p.getProperty("password");
				if (!StringUtility.isEmpty(pass)) {
					try {
						String s = Cipher.decrypt("WL", pass);
						if (s.startsWith("WL"))
							pass = s.substring(2);
					} catch (Exception ignore) {
					}
				}
				vfs.setPassword(pass);
				try {
					vfs.connect();
					b = true;
				} catch (Exception e) {
					b = false;
					error = e.getMessage();
				}
				if (b) {
					try {
						nbfiles = vfs.simpleList();
						b = nbfiles >= 0;
					} catch (Exception e) {
						throw new IOException("Connect OK but LIST got error", e);
					} finally {
						try {
							vfs.disconnect();
						} catch (Exception ignore) {
						}
					}
				}
				baos.flush();
				String trace = baos.toString();
				if (!b) {
					msg = "ERR " + error;
				} else {
					msg = "OK " + nbfiles;
				}
			} else if("smb-sync".equals(type) || "smbsync".equals(type)) {
				boolean b = false;
				String trace = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final PrintWriter pw = new PrintWriter(baos, true);
				
				// The Kerberos KDC and realm system properties are saved before the test and
				// restored after it, or removed if they were unset, so these JVM-wide settings end
				// as they were before the call; both states are written to the trace.
				String kdc = System.getProperty("java.security.krb5.kdc");
				String realm = System.getProperty("java.security.krb5.realm");
				// The anonymous subclass sends printDebug messages and stack traces into the trace
				// writer.
				SyncSmbClient smb = new SyncSmbClient() {
					@Override
					public void printDebug(String msg, Throwable t) {
						pw.println(msg);
						if (t != null) {
							t.printStackTrace(pw);
						}
					}
				};
				// Request properties are applied first, so the fixed in-process and debug settings
				// that follow override any values from the request.
				BeanProperties.setProperties(p, smb, false);
				smb.setInProcess(false);
				smb.setDebug(true);
				smb.setDebugWriter(pw);
				if(smb.wantUseSmbj()) {
					pw.println("Testing connection using SMBJ library");
				} else {
					pw.println("Testing connection using JCIFS library");
				}
				String pass = p.getProperty("password");
				if (!StringUtility.isEmpty(pass)) {
					try {
						String s = Cipher.decrypt("WL", pass);
						if (s.startsWith("WL"))
							pass = s.substring(2);
					} catch (Exception ignore) {
					}
					// The password is set only when non-empty; otherwise the value from the bean
					// mapping stays.
					smb.setPassword(pass);
				}
				pw.println();
				pw.println("KDC=" + System.getProperty("java.security.krb5.kdc"));
				pw.println("REALM=" + System.getProperty("java.security.krb5.realm"));
				pw.println();
				pw.println("Trying to connect to " + smb.getUrl() + "\n\n");
				String error = "";
				int nbfiles = 0;
				try {
					try {
						// The listing serves as the connection test; the count is printed before
						// the names when it is 0 or above 30 and after any non-empty list, so 40
						// files print the count twice, 5 files once after the names, and 0 files
						// once.
						final String[] l = smb.list();
						nbfiles = l.length;
						if (nbfiles == 0 || nbfiles > 30) {
							pw.println(nbfiles + " file(s) in directory");
						}
						if (nbfiles > 0) {
							for (int i = 0; i < nbfiles; i++) {
								pw.println(l[i]);
							}
							pw.println(nbfiles + " file(s) in directory");
						}
						b = true;
					} catch (Exception e) {
						b = false;
						error = e.getMessage();
					}
				} finally {
					// The disconnect runs even when the listing fails.
					smb.disconnect();
				}
				
				try {
					if(StringUtility.isEmpty(kdc)) {
						System.getProperties().remove("java.security.krb5.kdc");
					} else { 
						System.setProperty("java.security.krb5.kdc", kdc);
					}
					if(StringUtility.isEmpty(realm)) {
						System.getProperties().remove("java.security.krb5.realm");
					} else { 
						System.setProperty("java.security.krb5.realm", realm);
					}
				} catch (Throwable e) {
					pw.println("Error trying ti restore java.security.krb5.kdc and java.security.krb5.realm system properties :");
					e.printStackTrace(pw);
				}
				
				pw.println();
				pw.println("FINALLY KDC=" + System.getProperty("java.security.krb5.kdc"));
				pw.println("FINALLY REALM=" + System.getProperty("java.security.krb5.realm"));
				pw.println();
				
				pw.flush();
				baos.flush();
				trace = baos.toString();
				if (!b) {
					msg = "ERR " + trace;
				} else {
					msg = "OK " + trace;
				}
			} else if ("ldap".equals(type)) {
				// Success means connect returned without an exception; any exception skips the "OK
				// " and reaches the outer catch, while disconnect always runs.
				final LdapClient ldap = (LdapClient) target;
				ldap.setDebug(true);
				ldap.setInProcess(false);
				try {
					ldap.connect();
				} finally {
					ldap.disconnect();
				}
				msg = "OK ";
			}
		} catch (Throwable e) {
			if (debug)
				e.printStackTrace();
			String trace = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final PrintWriter pw = new PrintWriter(baos, true);
			try {
				e.printStackTrace(pw);
				baos.flush();
				trace = baos.toString();
			} catch (IOException ignore) {
			} finally {
				try {baos.close();} catch(Exception ignore) {}
				try {pw.close();} catch(Exception ignore) {}
			}
			msg = "ERR " + trace;
		}
		// Replies are capped at 10000 characters, with a note appended to say the trace was cut.
		if(msg.length() > 10000) {
			msg = msg.substring(0, 10000) + "\n(traces truncated to 10000 bytes)...";
		}
		if (debug) {
			System.err.println("PortTester returns : " + msg);
		}
		return msg;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	// Prints the XML form of a default SmtpClient, using the same exclusions that an "smtp"
	// request body is parsed with.
	public static void main(String[] args) throws Exception {
		SmtpClient smtp = new SmtpClient();
		JavaXML j2x = new JavaXML();
		j2x.setFormat("allow-java-encodings=false");
		j2x.setFormat("exclude=contextClassLoader");
        j2x.setFormat("exclude=uncaughtExceptionHandler");
        j2x.setFormat("exclude=threadGroup");
        j2x.setFormat("exclude=parent");
        j2x.setFormat("exclude=state");
        j2x.setFormat("exclude=daemon");
        j2x.setFormat("exclude=interrupted");
		System.out.println(j2x.convert(smtp));
	}
}
