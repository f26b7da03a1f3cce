package zenvizo.tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Map;

import javax.rmi.PortableRemoteObject;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;
import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.license.LicenseServerConfig;
import zenvizo.scheduler.CronTriggerEntry;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.scheduler.TriggerEntry;
import zenvizo.scheduler.TriggerGroupEntry;
import zenvizo.server.deploy.ActivationConfigProperty;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.DeployDescriptor;
import zenvizo.server.deploy.runtime.CustomerDomain;
import zenvizo.server.deploy.runtime.DeployedModules;
import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.server.deploy.runtime.EnterpriseApplication;
import zenvizo.server.deploy.runtime.FailOverConfig;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.ZenvizoEa;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.Resources;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.server.deploy.runtime.RtMessageDriven;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.system.deploy.Deployment;
import zenvizo.server.system.deploy.DeploymentHome;
import zenvizo.server.system.deploy.DeploymentOperation;
import zenvizo.transaction.TxContext;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.FileUtility;
import zenvizo.util.JarUtility;
import zenvizo.util.LogUtil;
import zenvizo.util.StringUtility;
import zenvizo.util.URLParser;
import zenvizo.widget.WidgetSet;

/**
 * <p>
 * Zenvizo Server Deployer
 * </p>
 * <p>
 * This class allows to deploy application to Zenvizo Server
 * </p>
 */
@ClassVersion(date={"17/02/2010","16/11/2011","26/06/2012","08/10/2012","12/08/2014","16/06/2017","13/07/2017","21/12/2017","07/08/2018","18/12/2018","20/03/2019","16/02/2022","04/05/2022","12/05/2022"},
    reason={"ip-addr","text-properties","version 46 (reload external + cep config)","ssh tunneling","manageTrigger","bug fixed : manageTrigger for zenvizo.jms.AttachmentMailProcessed","bug fixed : replace 'older' config property by 'olderThan' when creating a ZipJob in manageTrigger","checking URL before add /mgmt/Deploy in connect()","bug fixed managetrigger for processes in customer domain","manageTrigger for RtMessageDriven (backup tcp input)","bug fixed : manageTrigger handles triggerZipPath even if zip is not defined","logDebug", "isAcpConnect","when isAcpConnect : ignore CustomerDomain error + every commit in finally clause"})
public class DeployTool implements DeploymentOperation
{
	// The open server session. Null means not connected, and process() connects first in that
	// case.
	Deployment deployment;

	String user;
	String password;
	String customerDomain;

	// -1 marks operation and target as not chosen. process() rejects either one if it is still -1
	// when the main switch is reached.
	int operation = -1;
	int target = -1;
	DeployedObject deployedObject;
	String path;
	String fileName;
	String archive;
	String name;
	String parameter;
	String url;
	XMLJava xml2java = new XMLJava();
	JavaXML java2xml = new JavaXML();
	// Each -T entry holds operation, target, file, archive and path, as captured at that point of
	// the command line.
	ArrayList transaction;
	boolean all;
	boolean forceDeploy;
	boolean debug;

	SshTunnel sshTunnel;
	// Set by connectAcp; selects the streamed form of the configuration getters and setters.
	boolean isAcpConnect;

	/**
	 * <p>
	 * Create a DeployTool
	 * </p>
	 */
	public DeployTool()
	{
		// All three constructors apply the same three java2xml format settings.
		java2xml.setFormat("allow-java-encodings=false");
		java2xml.setFormat("class-comments=false");
		java2xml.setFormat("indent=2");
	}

	/**
	 * <p>
	 * Create a DeployTool connected to Zenvizo Server
	 * </p>
	 * 
	 * @param url
	 *            : Zenvizo server URL (rmi://, acp://, http:// or https://)
	 * @throws Exception
	 */
	public DeployTool(String url) throws Exception
	{
		// This constructor connects at once. User and password are still unset here, so connect
		// falls back to conf/principals.xml when zenvizo.base is set.
		DeployDescriptor.setXCatalog(null);
		this.url = url;
		connect();
		java2xml.setFormat("allow-java-encodings=false");
		java2xml.setFormat("class-comments=false");
		java2xml.setFormat("indent=2");
	}

	/**
	 * <p>
	 * Create a DeployTool ready to connect to Zenvizo Server using classic java command line argmuent
	 * </p>
	 * 
	 * @param args
	 *            : command line arguments
	 * @throws Exception
	 */
	public DeployTool(String args[]) throws Exception
	{
		java2xml.setFormat("allow-java-encodings=false");
		java2xml.setFormat("class-comments=false");
		java2xml.setFormat("indent=2");

		try
		{
			// Parsing errors are printed with the help prefix and rethrown, so no instance is
			// returned.
			getOpt(args);
		}
		catch (Exception x)
		{
			printHelp(x.getMessage());
			throw x;
		}
	}

	/**
	 * set the Zenvizo server URL
	 * @param url
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	/**
	 * set the Zenvizo server user name
	 * @param user
	 */
	public void setUser(String user)
	{
		this.user = user;
	}
	
	/**
	 * set the Zenvizo server user password
	 * @param password
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	/**
	 * set the customer domain
	 * @param customerDomain
	 */
	public void setCustomerDomain(String customerDomain)
	{
		this.customerDomain = customerDomain;
	}
	
	// returns the customer domain as set, including the default customer domain
	private String getRealCustomerDomain()
	{
		return customerDomain;
	}
	
	// returns the customer domain, or null for the default customer domain
	private String getCustomerDomain()
	{
		if (StringUtility.isEmpty(customerDomain) || "default".equals(customerDomain))
		{
			return null;
		}
		return customerDomain;
	}
	/**
	 * set the target 
	 * @param target
	 */
	public void setTarget(int target)
	{
		this.target = target;
	}
	
	/**
	 * set the name 
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * set the operation 
	 * @param operation
	 */
	public void setOperation(int operation)
	{
		this.operation = operation;
	}
	
	/**
	 * set the local file name
	 * @param fileName
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	/**
	 * set the deployed object
	 * @param deployedObject
	 */
	public void setDeployedObject(DeployedObject deployedObject)
	{
		this.deployedObject = deployedObject;
		// The domain is stamped when the object is set, so a later setCustomerDomain does not
		// change it.
		this.deployedObject.setCustomerDomain(getCustomerDomain());
	}
	
	/**
	 * set the archive path
	 * @param archive
	 */
	public void setArchive(String archive)
	{
		this.archive = archive;
	}
	
	/**
	 * set the deploy operation to force
	 * @param forceDeploy
	 */
	public void setForceDeploy(boolean forceDeploy)
	{
		this.forceDeploy = forceDeploy;
	}
	
	/**
	 * get the ssh tunnel configuration
	 * @return the ssh tunnel configuration
	 */
	public SshTunnel getSshTunnel()
	{
		return sshTunnel;
	}

	/**
	 * set the ssh tunnel configuration (if set, will be used to connect to remote server)
	 * @param sshTunnel the ssh tunnel configuration
	 */
	public void setSshTunnel(SshTunnel sshTunnel)
	{
		this.sshTunnel = sshTunnel;
	}

	// Print utilisation
	private void printHelp(String msg)
	{
		System.err.println("Help:" + msg);
	}

	/**
	 * <p>
	 * Print detailled usage
	 * </p>
	 */
	public static void printUsage()
	{
		System.err.println("Usage : DeployTool OPTIONS");
		System.err.println("\twhere OPTIONS are:");
		System.err.println("\t[-U(rl) url] : Zenvizo server URL (ie rmi://localhost:1099)");
		System.err.println("\t[-u(ser) userName] : Administration user name");
		System.err.println("\t[-p(assword) password] : Administration user password");
		System.err.println("\t[-c customer_domain] : Customer domain");
		System.err.print("\t-o(peration) oper : ");
		// operationName and targetName are indexed by the same codes stored in operation and
		// target, so their order must match the numbers used in process().
		for (int i = 0; i < operationName.length; i++)
		{
			if (i != 0)
				System.err.print(" | ");
			System.err.print(operationName[i]);
		}
		System.err.println();
		System.err.print("\t-t(arget) target : ");
		for (int i = 0; i < targetName.length; i++)
		{
			if (i > 0)
				System.err.print(",");
			System.err.print(targetName[i]);
			// application (7) and resource adapter (8) need a name, principals (1) may have one
			if (i == 7 || i == 8)
				System.err.print("<name>");
			else if (i == 1)
				System.err.print("[name]");
		}
		System.err.println();
		System.err.println("\twhere target are :");
		System.err
				.println("\t\tS=Zenvizo Server | P=Principals [name] | M=Modules | R=Resources | NJR=Non-JeeFS resources | GR=GlobalResources");
		System.err
				.println("\t\tL=Licenses | JMS=JeeFS server | SCH=Scheduler | FO=FailOver");
		System.err
				.println("\t\tA=Application | RA=ResourceAdapter | W=WebService");
		System.err
				.println("\t\tLIB=Library | CLASS=Classes | FILE=fileContent");
		System.err
				.println("\t\tSLIB=Shared Library | SCLASS=Shared Classes | TP=text-properties | EC=ExternalConfig | CEP=CEPConfig | CD=CustomerDomain");
		System.err
				.println("\t[-n name] : name of the Application / ResourceAdapter / WebService / Library to be read / undeploy");
		System.err
				.println("\t[-a(rchive) fileName] : ear | rar | jar file to be deployed / read");
		System.err.println("\t[-f fileName] : input / output file");
		System.err.println("\t[-x parameter]");
		System.err.println();
	}
	
	/**
	 * connect to Zenvizo Server using the current URL
	 * @throws Exception
	 */
	public void connect() throws Exception
	{
		if(isDebug())
		{
			LogUtil.logDebug("DeployTool.connect("+user + " , "+StringUtility.hidePassword(password)+") ===============================");
		}
		try
		{
			// Without an explicit URL, a local install under zenvizo.base is assumed. The RMI port
			// is read from conf/server.xml, and the URL always points to localhost.
			String zenvizoBase = System.getProperty("zenvizo.base");

			if (url == null && zenvizoBase != null)
			{
				// URL Null, take zenvizo.base to locate zenvizo setup
				StringBuffer sb = new StringBuffer(zenvizoBase);
				sb.append(File.separatorChar).append("conf");
				sb.append(File.separatorChar).append("server.xml");

				ZenvizoServer server = new ZenvizoServer(sb.toString());
				sb = new StringBuffer("rmi://localhost:");
				RmiObjectRegistry registry = server.getRmiObjectRegistry();
				String portNumber = "1099";
				ConfigProperty[] prop = registry.getConfigProperty();
				int j = 0;
				for (; j < prop.length; j++)
				{
					String propName = prop[j].getConfigPropertyName();

					if ("portNumber".equals(propName))
					{
						portNumber = (String) prop[j].getConfigPropertyValue();
						break;
					}
					else if ("url".equals(propName))
					{
						URLParser serverUrl = new URLParser((String) prop[j].getConfigPropertyValue());
						portNumber = Integer.toString(serverUrl.getPort());
						break;
					}
				}
				sb.append(portNumber);
				url = sb.toString();
			}

			// This is the last fallback, used when neither a URL nor zenvizo.base is given.
			if (url == null)
			{
				url = "rmi://localhost:1099";
				LogUtil.logDebug("URL is null - using default '"+url+"'");
			}

			// Missing credentials are taken from the first member of the "system" group in
			// conf/principals.xml, and both user and password are replaced. An encrypted password
			// is decrypted; otherwise the plain one is used. Any failure here is printed, and the
			// connection is still attempted with what is set.
			if ((user == null || password == null) && zenvizoBase != null)
			{
				try
				{
					StringBuffer principalsBuilder = new StringBuffer(zenvizoBase);
					principalsBuilder.append(File.separatorChar).append("conf");
					principalsBuilder.append(File.separatorChar).append("principals.xml");
					String principalsPath = principalsBuilder.toString();

					File principalsFile = new File(principalsPath);

					if (principalsFile.exists())
					{
						Principals principals = (Principals) FileUtility.ReadFromXml(principalsFile);
						Group system = principals.getGroup("system");
						if (system != null && system.getMember() != null && system.getMember().length > 0)
						{
							String[] admin = system.getMember();
							User adminUser = principals.getUser(admin[0]);

							user = adminUser.getName();
							password = adminUser.getEncryptedPassword();
							if (password != null)
							{
								password = adminUser.decrypt(password);
							}
							else
							{
								password = adminUser.getPassword();
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			URLParser parsed = new URLParser(url);
			if ("rmi".equals(parsed.getProtocol()))
			{
				// The suffix is added only when absent, so calling connect again on the same
				// instance does not repeat it.
				if (!this.url.endsWith("/mgmt/Deploy"))
				{
					this.url += "/mgmt/Deploy";
				}

				// set the user credentials in the TxContext
				TxContext ctx = new TxContext();

				// A non-default customer domain travels inside the user name: user "admin" in
				// domain "cd1" logs in as "admin@cd1".
				String realUser = user;
				String cd = getCustomerDomain(); 
				if (cd != null)
				{
					realUser += "@"+cd;
				}
				
				ctx.setUser(realUser);
				ctx.setPassword(password);

				// resolve the local address used to reach the server
				String ipaddr = null;

				try
				{
					try
					{
						// A short-lived socket to the server shows which local interface routes to
						// it. If that fails, the host's default address is used; if both fail, no
						// address is set.
						Socket socket = new Socket(parsed.getHost(), parsed.getPort());
						ipaddr = socket.getLocalAddress().getHostAddress();
						socket.close();
					}
					catch (Exception e)
					{
						// ignore
					}
					if (ipaddr == null)
					{
						ipaddr = InetAddress.getLocalHost().getHostAddress();
					}
					ctx.setIpAddress(ipaddr);
				}
				catch (Exception e)
				{
					// ignore
				}

				Object home = Naming.lookup(this.url);
				DeploymentHome deploymentHome = (DeploymentHome) PortableRemoteObject.narrow(home,
						DeploymentHome.class);
				deployment = deploymentHome.create();
				deployment.setCustomerDomain(getCustomerDomain());
				// Cleared so the configuration getters and setters use the RMI *AsString calls.
				isAcpConnect = false;
			}
			else if ("acp".equals(parsed.getProtocol()))
			{
				if (sshTunnel != null)
				{
					try
					{
						URLParser parser = new URLParser(url);
						sshTunnel.setRemoteHost(parser.getHost());
						sshTunnel.setRemotePort(parser.getPort());
						if (isDebug())
							System.err.println("DeployTool: connecting thru sshTunnel = " + sshTunnel.toString(true));
						sshTunnel.connect();
						int localPort = sshTunnel.getLocalPort();
						url = "acp://localhost:"+localPort;
					}
					catch (Exception e)
					{
						System.err.println("DeployTool: error while trying to connect to Zenvizo server " + url
								+ " using " + sshTunnel + " : " + e.getMessage());
						throw e;
					}
				}

				if (!this.url.endsWith("/mgmt/Deploy"))
				{
					this.url += "/mgmt/Deploy";
				}
				
				connectAcp(this.url);
			}
			else if ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
			{
				if (!url.endsWith("/acp/servlet/AcpConverter/local#mgmt/Deploy"))
				{
					url += "/acp/servlet/AcpConverter/local#mgmt/Deploy";
				}
				connectAcp(url);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * disconnect from current Zenvizo server
	 */
	public void disconnect()
	{
		// Without a session only the tunnel is closed. Errors from remove and from closing the
		// tunnel are ignored, so after a session existed, deployment is reset and isAcpConnect
		// cleared.
		if (deployment == null)
		{
			if (isDebug())
				System.err.println("deployment is null...");
			if (sshTunnel != null)
			{
				try
				{
					sshTunnel.disconnect();
				}
				catch (Exception e)
				{
				}
			}
			return;
		}

		try
		{
			deployment.remove();
		}
		catch (Exception e)
		{}
		deployment = null;
		if (sshTunnel != null)
		{
			try
			{
				sshTunnel.disconnect();
			}
			catch (Exception e)
			{
			}
		}
		isAcpConnect = false;
	}

	/**
	 * check if the connected user is an administrator
	 * @return true if the connected user is an administrator
	 * @throws Exception
	 */
	public boolean isAdmin() throws Exception
	{
		// The server answers with text; anything but "true" (in any case) reads as false.
		return Boolean.parseBoolean(deployment.isAdmin());
	}

	/**
	 * get the CustomerDomain configuration
	 * @return the current CustomerDomain configuration, or null if none was returned
	 * @throws Exception
	 */
	public CustomerDomain getCustomerDomainConfig() throws Exception
	{
		String xml = null;

		// In ACP mode the domain configuration is streamed as a "customer-domain" object. A
		// failure is only logged, leaving xml null, so null is returned. The raw domain name is
		// sent, so "default" is requested by name.
		if (isAcpConnect)
		{
			try
			{
				// get customer domain
				DeployedObject dobj = new DeployedObject();
				dobj.setType("customer-domain");
				dobj.setName(getRealCustomerDomain());
				
				deployment.startCommand(dobj, operationName[0]);

				byte[] buf = new byte[32768];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n;
				// available() gives the size of the next block, and only the first n bytes of the
				// buffer returned by read() are copied. The loop ends when available() reports 0.
				while ((n = deployment.available()) > 0)
				{
					buf = deployment.read();
					baos.write(buf, 0, n);
					baos.flush();
				}

				// Decoded with the platform default charset, the same one the ACP setters use to
				// encode.
				xml = baos.toString();

				if (isDebug())
				{
					LogUtil.logDebug("getCustomerDomainConfig: xml is " + xml.length() + " bytes");
				}
			}
			catch (Exception e)
			{
				LogUtil.logDebug("error loading CustomerDomain definition : "+e.toString());
			}
			finally
			{
				// Committing in finally closes the server command on both success and failure.
				deployment.endCommand("commit");
			}
		}
		else
		{
			xml = deployment.getInfo("customer-domain", getRealCustomerDomain());
		}

		if (StringUtility.isEmpty(xml))
		{
			return null;
		}
		return (CustomerDomain) new XMLJava().convert(xml, new CustomerDomain());
	}
	
	/**
	 * check if the current Zenvizo Server is connected
	 * @return true if connected to Zenvizo Server
	 */
	public boolean isConnected()
	{
		return deployment != null;
	}

	/**
	 * start a transaction
	 * @return the id of the started transaction
	 * @throws Exception
	 */
	public String beginTransaction() throws Exception
	{
		return deployment.beginTransaction();
	}

	/**
	 * end current transaction
	 * @param id : the transaction id
	 * @param cmd : the operation : commit or rollback
	 * @return : Map describing the DeployedObject committed
	 * @throws Exception
	 */
	public java.util.Map endTransaction(String id, String cmd) throws Exception
	{
		return deployment.endTransaction(id, cmd);
	}

	/**
	 * get the ZenvizoServer configuration
	 * @return the ZenvizoServer corresponding to the connected Zenvizo Sever
	 * @throws Exception
	 */
	public ZenvizoServer getZenvizoServer() throws Exception
	{
		String xml = null;
		
		if (isAcpConnect)
		{
			DeployedObject dobj = new DeployedObject();
			dobj.setType("config-files");
			dobj.setName("server.xml");

			try
			{
				deployment.startCommand(dobj, operationName[0]);

				byte[] buf = new byte[32768];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n;
				while ((n = deployment.available()) > 0)
				{
					buf = deployment.read();
					baos.write(buf, 0, n);
					baos.flush();
				}

				xml = baos.toString();

				if (isDebug())
				{
					LogUtil.logDebug("getZenvizoServer: xml is " + xml.length() + " bytes");
				}
			}
			catch (Exception e)
			{
				LogUtil.logDebug(e);
				throw e;
			}
			finally
			{
				deployment.endCommand("commit");
			}
		}
		else
		{
			// Over RMI a null answer yields null instead of an empty configuration.
			String[] t = deployment.getZenvizoServerAsString();
			if (t == null)
			{
				return null;
			}
			xml = StringUtility.ToString(t);
		}
		
		return (ZenvizoServer) FileUtility.FromXml(xml, new ZenvizoServer());
	}

	/**
	 * set the ZenvizoServer configuration
	 * @param server : ZenvizoServer to be set
	 * @return the timestamp
	 * @throws Exception
	 */
	public long setZenvizoServer(ZenvizoServer server) throws Exception
	{
		String xml = FileUtility.ToXml(server);
		return deployment.setZenvizoServerAsString(StringUtility.ToArray(xml));
	}

	/**
	 * get the Principals configuration
	 * @return the Principals configuration of the remote Zenvizo Server
	 * @throws Exception
	 */
	public Principals getPrincipals() throws Exception
	{
		String[] t = deployment.getPrincipalsAsString();
		String xml = StringUtility.ToString(t);
		return (Principals) FileUtility.FromXml(xml, new Principals());
	}

	/**
	 * set de Principals configuration
	 * @param principals : the Principals configuration to set
	 * @return the timestamp
	 * @throws Exception
	 */
	public long setPrincipals(Principals principals) throws Exception
	{
		String xml = FileUtility.ToXml(principals);
		
		// In ACP mode the XML is sent in 32 KB chunks and committed at once. No timestamp comes
		// back, so 0 is returned.
		if (isAcpConnect)
		{
			DeployedObject dobj = new DeployedObject();
			dobj.setType("config-files");
			dobj.setName("principals.xml");

			deployment.startCommand(dobj, operationName[1]);

			byte[] buf = new byte[32768];
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
			int n;
			while ((n = bais.read(buf, 0, 32768)) > 0)
			{
				deployment.write(buf, 0, n);
			}
			deployment.endCommand("commit");
			return 0;
		}
		return deployment.setPrincipalsAsString(StringUtility.ToArray(xml));
	}

	/**
	 * get a given Principals configuration
	 * @param name : the Principals name (not used when connected through acp)
	 * @return the Principals configuration 
	 * @throws Exception
	 */
	public Principals getPrincipals(String name) throws Exception
	{
		String xml = null;
		
		if (isAcpConnect)
		{
			DeployedObject dobj = new DeployedObject();
			dobj.setType("config-files");
			dobj.setName("principals.xml");

			try
			{
				deployment.startCommand(dobj, operationName[0]);

				byte[] buf = new byte[32768];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n;
				while ((n = deployment.available()) > 0)
				{
					buf = deployment.read();
					baos.write(buf, 0, n);
					baos.flush();
				}

				xml = baos.toString();

				if (isDebug())
				{
					LogUtil.logDebug("getPrincipals: xml is " + xml.length() + " bytes");
				}
			}
			catch (Exception e)
			{
				LogUtil.logDebug(e);
				throw e;
			}
			finally
			{
				deployment.endCommand("commit");
			}
		}
		else
		{
			String[] t = deployment.getPrincipalsAsString(name);
			xml = StringUtility.ToString(t);
		}
		
		return (Principals) FileUtility.FromXml(xml, new Principals());
	}

	/**
	 * set a given Principals configuration
	 * @param name : the Principals name
	 * @param principals : the Principals configuration to be set
	 * @return : the md5
	 * @throws Exception
	 */
	public String setPrincipals(String name, Principals principals) throws Exception
	{
		String xml = FileUtility.ToXml(principals);
		return deployment.setPrincipalsAsString(name, StringUtility.ToArray(xml));
	}

	/**
	 * get the current deployed module list
	 * @return the current deployed modules
	 * @throws Exception
	 */
	public DeployedModules getDeployedModules() throws Exception
	{
		String[] t = deployment.getDeployedModulesAsString();
		String xml = StringUtility.ToString(t);
		return (DeployedModules) FileUtility.FromXml(xml, new DeployedModules());
	}

	/**
	 * get the Resources configuration
	 * @return the actual Resource configuration of the current Zenvizo Server
	 * @throws Exception
	 */
	public Resources getResources() throws Exception
	{
		String xml = null;
		
		if (isAcpConnect)
		{
			DeployedObject dobj = new DeployedObject();
			dobj.setType("config-files");
			dobj.setName("resources.xml");

			try
			{
				deployment.startCommand(dobj, operationName[0]);

				byte[] buf = new byte[32768];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n;
				while ((n = deployment.available()) > 0)
				{
					buf = deployment.read();
					baos.write(buf, 0, n);
					baos.flush();
				}

				xml = baos.toString();

				if (isDebug())
				{
					LogUtil.logDebug("getResources: xml is " + xml.length() + " bytes");
				}
			}
			catch (Exception e)
			{
				LogUtil.logDebug(e);
				throw e;
			}
			finally
			{
				deployment.endCommand("commit");
			}
		}
		else
		{
			String[] t = deployment.getResourcesAsString();
			xml = StringUtility.ToString(t);
		}
		
		return (Resources) FileUtility.FromXml(xml, new Resources());
	}

	/**
	 * set the Resources configuration
	 * @param resources : the Resources configuration to be set
	 * @return : the timestamp
	 * @throws Exception
	 */
	public long setResources(Resources resources) throws Exception
	{
		String xml = FileUtility.ToXml(resources);
		if (isAcpConnect)
		{
			DeployedObject dobj = new DeployedObject();
			dobj.setType("config-files");
			dobj.setName("resources.xml");

			deployment.startCommand(dobj, operationName[1]);

			byte[] buf = new byte[32768];
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
			int n;
			while ((n = bais.read(buf, 0, 32768)) > 0)
			{
				deployment.write(buf, 0, n);
			}
			bais.close();
		
			deployment.endCommand("commit");
			return 0;
		}
		return deployment.setResourcesAsString(StringUtility.ToArray(xml));
	}

	/**
	 * set a Resources configuration for non Zenvizo modules
	 * @param resources : the Resources configuration to be set
	 * @return : the timestamp
	 * @throws Exception
	 */
	public long setNonJeefsResources(Resources resources) throws Exception
	{
		String xml = FileUtility.ToXml(resources);
		return deployment.setNonJeefsResourcesAsString(StringUtility.ToArray(xml));
	}

	/**
	 * set a Resources configuration that should by shared as global resources (by apps and non zenvizo modules) 
	 * @param resources : the Resources configuration to be set
	 * @return : the timestamp
	 * @throws Exception
	 */
	public long setGlobalResources(Resources resources) throws Exception
	{
		String xml = FileUtility.ToXml(resources);
		return deployment.setGlobalResourcesAsString(StringUtility.ToArray(xml));
	}

	/**
	 * remove the Global resources (@see setGlobalResources)
	 * @return : the timestamp
	 * @throws Exception
	 */
	public long removeGlobalResources(Resources resources) throws Exception
	{
		String xml = FileUtility.ToXml(resources);
		return deployment.removeGlobalResourcesAsString(StringUtility.ToArray(xml));
	}
	
	/**
	 * get the system WidgetSet of the Zenvizo System
	 * @return : the actual WidgetSet configuration of the remote Zenvizo Server
	 * @throws Exception
	 */
	public WidgetSet getSystemWidgets() throws Exception
	{
		String[] t = deployment.getSystemWidgetsAsString();
		String xml = StringUtility.ToString(t);
		return (WidgetSet) FileUtility.FromXml(xml, new WidgetSet());
	}

	/**
	 * set the system WidgetSet of the Zenvizo System
	 * @return : the timestamp
	 * @throws Exception
	 */
	public long setSystemWidgets(WidgetSet ws) throws Exception
	{
		String xml = FileUtility.ToXml(ws);
		return deployment.setSystemWidgetsAsString(StringUtility.ToArray(xml));
	}

	/**
	 * get the template WidgetSet of the Zenvizo System
	 * @return : the actual WidgetSet configuration of the remote Zenvizo Server
	 * @throws Exception
	 */
	public WidgetSet getTemplateWidgets() throws Exception
	{
		String[] t = deployment.getTemplateWidgetsAsString();
		String xml = StringUtility.ToString(t);
		return (WidgetSet) FileUtility.FromXml(xml, new WidgetSet());
	}

	/**
	 * set the template WidgetSet of the Zenvizo System
	 * @return : the timestamp
	 * @throws Exception
	 */
	public long setTemplateWidgets(WidgetSet ws) throws Exception
	{
		String xml = FileUtility.ToXml(ws);
		return deployment.setTemplateWidgetsAsString(StringUtility.ToArray(xml));
	}
	
	/**
	 * get the LicenseServerConfig configuration
	 * @return the LicenseServerConfig configuration
	 * @throws Exception
	 */
	public LicenseServerConfig getLicenseConfig() throws Exception
	{
		String[] t = deployment.getLicenseConfigAsString();
		if (t == null)
		{
			return null;
		}
		String xml = StringUtility.ToString(t);
		LicenseServerConfig r = (LicenseServerConfig) FileUtility.FromXml(xml, new LicenseServerConfig());
		return r;
	}

	/**
	 * set the LicenseServerConfig configuration
	 * @param config : the LicenseServerConfig configuration to be set
	 * @return the timestamp
	 * @throws Exception
	 */
	public long setLicenseConfig(LicenseServerConfig config) throws Exception
	{
		String xml = FileUtility.ToXml(config);
		return deployment.setLicenseConfigAsString(StringUtility.ToArray(xml));
	}
	
	/**
	 * get the JmsServer configuration
	 * @return the JmsServer configuration
	 * @throws Exception
	 */
	public JmsServer getJmsServer() throws Exception
	{
		String xml = null;
		
		if (isAcpConnect)
		{
			DeployedObject dobj = new DeployedObject();
			dobj.setType("config-files");
			dobj.setName("jeefs.xml");

			deployment.startCommand(dobj, operationName[0]);

			// get xml
			try
			{
				byte[] buf = new byte[32768];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n;
				while ((n = deployment.available()) > 0)
				{
					buf = deployment.read();
					baos.write(buf, 0, n);
					baos.flush();
				}

				xml = baos.toString();

				if (isDebug())
				{
					LogUtil.logDebug("getJmsServer: xml is " + xml.length() + " bytes");
				}
			}
			catch (Exception e)
			{
				LogUtil.logDebug(e);
				throw e;
			}
			finally
			{
				deployment.endCommand("commit");
			}
		}
		else
		{
			String[] t = deployment.getJmsServerConfigAsString();
			xml = StringUtility.ToString(t);
		}
		
		return (JmsServer) FileUtility.FromXml(xml, new JmsServer());
	}

	/**
	 * set the JmsServer configuration
	 * @param jmsServer : the JmsServer configuration to be set
	 * @return the timestamp
	 * @throws Exception
	 */
	public long setJmsServer(JmsServer jmsServer) throws Exception
	{
		String xml = FileUtility.ToXml(jmsServer);

		if (isAcpConnect)
		{
			DeployedObject dobj = new DeployedObject();
			dobj.setType("config-files");
			dobj.setName("jeefs.xml");

			deployment.startCommand(dobj, operationName[1]);

			byte[] buf = new byte[32768];
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
			int n;
			while ((n = bais.read(buf, 0, 32768)) > 0)
			{
				deployment.write(buf, 0, n);
			}

			deployment.endCommand("commit");
			return 0;
		}
		return deployment.setJmsServerConfigAsString(StringUtility.ToArray(xml));
	}
	
	/**
	 * get the QuartzServerConfig configuration
	 * @return the QuartzServerConfig configuration
	 * @throws Exception
	 */
	public QuartzServerConfig getQuartzServerConfig() throws Exception
	{
		String xml = null;
		
		if (isAcpConnect)
		{
			DeployedObject dobj = new DeployedObject();
			dobj.setType("config-files");
			dobj.setName("scheduler.xml");

			// Start the operation (get the definitions of remote object from
			// the server)
			try
			{
				deployment.startCommand(dobj, operationName[0]);

				byte[] buf = new byte[32768];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n;
				while ((n = deployment.available()) > 0)
				{
					buf = deployment.read();
					baos.write(buf, 0, n);
					baos.flush();
				}

				xml = baos.toString();

				if (isDebug())
				{
					LogUtil.logDebug("getQuartzServerConfig: xml is " + xml.length() + " bytes");
				}
			}
			catch (Exception e)
			{
				LogUtil.logDebug(e);
				throw e;
			}
			finally
			{
				deployment.endCommand("commit");
			}
		}
		else
		{
			String[] t = deployment.getQuartzServerConfigAsString();
			xml = StringUtility.ToString(t);
		}
		
		return (QuartzServerConfig) FileUtility.FromXml(xml, new QuartzServerConfig());
	}

	/**
	 * set the QuartzServerConfig configuration
	 * @param quartzConfig : the QuartzServerConfig configuration to be set
	 * @return the timestamp
	 * @throws Exception
	 */
	public long setQuartzServerConfig(QuartzServerConfig quartzConfig) throws Exception
	{
		String xml = FileUtility.ToXml(quartzConfig);
		
		if (isAcpConnect)
		{
			DeployedObject dobj = new DeployedObject();
			dobj.setType("config-files");
			dobj.setName("scheduler.xml");

			deployment.startCommand(dobj, operationName[1]);

			byte[] buf = new byte[32768];
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
			int n;
			while ((n = bais.read(buf, 0, 32768)) > 0)
			{
				deployment.write(buf, 0, n);
			}
			deployment.endCommand("commit");
			return 0;
		}
		return deployment.setQuartzServerConfigAsString(StringUtility.ToArray(xml));
	}

	/**
	 * get the FailOverConfig configuration
	 * @return the FailOverConfig configuration
	 * @throws Exception
	 */
	public FailOverConfig getFailOverConfig() throws Exception
	{
		String[] t = deployment.getFailOverConfigAsString();
		String xml = StringUtility.ToString(t);
		return (FailOverConfig) FileUtility.FromXml(xml, new FailOverConfig());
	}

	/**
	 * set the FailOverConfig configuration
	 * @param failOverConfig : the FailOverConfig configuration to be set
	 * @return the timestamp
	 * @throws Exception
	 */
	public long setFailOverConfig(FailOverConfig failOverConfig) throws Exception
	{
		String xml = FileUtility.ToXml(failOverConfig);
		return deployment.setFailOverConfigAsString(StringUtility.ToArray(xml));
	}
	
	/**
	 * list the CepConfig objects
	 * @param includeModel : true to list the definition modeles
	 * @return the list of CepConfig objects
	 * @throws Exception
	 */
	public String[] listCepConfigAsString(boolean includeModel) throws Exception
	{
		return deployment.listCepConfigAsString(includeModel);
	}

	/**
	 * get one CEP object definition
	 * @param what : type of object to return
	 * @param name : name of the desired object
	 * @return the xml definition of the desired object
	 * @throws Exception
	 */
	public String getCepObjectAsString(String what, String name) throws Exception
	{
		return StringUtility.ToString(deployment.getCepObjectAsString(what,name));
	}

	/**
	 * set one CEP object definition
	 * @param what : type of the object
	 * @param name : name of the desired object
	 * @param check : set to true to prevent deploying an obsolete object
	 * @param xml : the xml definition of the desired object
	 * @throws Exception
	 */
	public void setCepObjectAsString(String what, String name, boolean check, String xml) throws Exception
	{
		deployment.setCepObjectAsString(what, name, check, StringUtility.ToArray(xml));
	}
	
	/**
	 * delete one CEP object definition
	 * @param what : type of object to delete
	 * @param name : name of the object to delete
	 * @throws Exception
	 */
	public void deleteCepObject(String what, String name) throws Exception
	{
		deployment.deleteCepObject(what, name);
	}

	/**
	 * reload the whole CepConfig
	 * @throws Exception
	 */
	public void reloadCEP() throws Exception
	{
		deployment.reloadCEP();
	}

	/**
	 * set one single parameter on the Zenvizo server
	 * @param name : the name of the parameter
	 * @param parameter : the sting value of the parameter 
	 * @throws Exception
	 */
	public String setParameter(String name, String parameter) throws Exception
	{
		return deployment.setParameter(name, parameter);
	}
	
	/**
	 * send a command to the Zenvizo server
	 * @param obj : the command target
	 * @param name : the command
	 * @return the command result
	 * @throws Exception
	 */
	public Object command(Object obj, String name) throws Exception
	{
		if(isDebug())
		{
			System.err.println("DeployTool.command("+obj+","+name+") ===============================");
		}
		// The target is cast to String, and process() passes null.
		return deployment.command((String)obj, name);
	}
	
	/**
	 * read a Zenvizo Remote Object type of Application / ResourceAdapter / WebService / Library
	 * 
	 * @param dobj
	 *            : the Zenvizo Remote Object (Application / ResourceAdapter / WebService / Library
	 *            with name ...)
	 * @param arName
	 *            : the local file name to write
	 * @throws Exception
	 */
	public void getDeployedObject(DeployedObject dobj, String arName) throws Exception
	{
		dobj.setCustomerDomain(getCustomerDomain());

		// Start the operation (get the definitions of remote object from the
		// server)
		deployment.startCommand(dobj, operationName[0]);

		byte[] buf = new byte[32768];
		int n;
		int total = 0;
		FileOutputStream fos = new FileOutputStream(arName);

		while ((n = deployment.available()) > 0)
		{
			buf = deployment.read();
			fos.write(buf, 0, n);
			fos.flush();
			total += n;
		}
		fos.close();
		deployment.endCommand("commit");

		if (isDebug())
		{
			LogUtil.logDebug("getDeployedObject: '" + dobj.getName() + "' has read " + total + " bytes");
		}
	}

	/**
	 * upload a Zenvizo Remote Object type of Application / ResourceAdapter / WebService / Library to remote Zenvizo Server
	 * 
	 * @param dobj
	 *            : the Zenvizo Remote Object (Application / ResourceAdapter / WebService / Library
	 *            with name ...)
	 * @param arName
	 *            : the local file name to read
	 * @return a String[] containing the error, null if no error
	 * @throws Exception
	 */
	public String[] putDeployedObject(DeployedObject dobj, String arName) throws Exception
	{
		dobj.setCustomerDomain(getCustomerDomain());
		return sendDeployedObject(dobj, arName, 1);
	}

	/**
	 * upload a Zenvizo Remote Object type of Application / ResourceAdapter / WebService / Library for update to remote Zenvizo Server
	 * 
	 * @param dobj
	 *            : the Zenvizo Remote Object (Application / ResourceAdapter / WebService / Library
	 *            with name ...)
	 * @param arName
	 *            : the local file name to read
	 * @return a String[] containing the error, null if no error
	 * @throws Exception
	 */
	public String[] updateDeployedObject(DeployedObject dobj, String arName) throws Exception
	{
		dobj.setCustomerDomain(getCustomerDomain());
		return sendDeployedObject(dobj, arName, 2);
	}

	// Uploads the file in 32 KB chunks but leaves the command open. The caller must end it with
	// commitApplication, commitProcess or rollbackApplication. For "application" objects the
	// server's check result is returned first, so errors can be reviewed before committing; other
	// types return null.
	private String[] sendDeployedObject(DeployedObject dobj, String arName, int op) throws Exception
	{
		dobj.setCustomerDomain(getCustomerDomain());
		deployment.startCommand(dobj, operationName[op]);

		byte[] buf = new byte[32768];
		int n;
		FileInputStream fis = new FileInputStream(arName);

		while ((n = fis.read(buf, 0, 32768)) > 0)
		{
			deployment.write(buf, 0, n);
		}
		fis.close();

		if (dobj.getType().equals("application"))
		{
			return deployment.checkApplication();
		}
		else
		{
			// nothing special to check now for other types
			return null;
		}
	}

	/**
	 * confirm the send of an 'Application'
	 * 
	 * @throws Exception
	 */
	public void commitApplication() throws Exception
	{
		deployment.endCommand("commit");
	}

	/**
	 * confirm the send of an 'Process'
	 * 
	 * @throws Exception
	 */
	public void commitProcess() throws Exception
	{
		deployment.endCommand("commitProcess");
	}

	/**
	 * rollback the send of an 'Application'
	 * 
	 * @throws Exception
	 */
	public void rollbackApplication() throws Exception
	{
		deployment.endCommand("rollback");
	}

	/**
	 * delete a Zenvizo Remote Object type of Application / ResourceAdapter / WebService / Library
	 * 
	 * @param dobj
	 *            : the Zenvizo Remote Object (Application / ResourceAdapter / WebService / Library
	 *            with name ...)
	 * @throws Exception
	 */
	public void deleteDeployedObject(DeployedObject dobj) throws Exception
	{
		dobj.setCustomerDomain(getCustomerDomain());
		deployment.startCommand(dobj, operationName[3]);
		deployment.endCommand("commit");
	}

	/**
	 * list the content of remote 'library' directory.
	 * 
	 * @return String[] the list of file
	 * @throws Exception
	 */
	public String[] listLibrary() throws Exception
	{
		return listLib("library");
	}

	/**
	 * list the content of remote shared 'slibrary' directory.
	 * 
	 * @return String[] the list of file
	 * @throws Exception
	 */
	public String[] listSharedLibrary() throws Exception
	{
		return listLib("slibrary");
	}

	/**
	 * list the content of remote 'classes' directory.
	 * 
	 * @return String[] the list of file
	 * @throws Exception
	 */
	public String[] listClasses() throws Exception
	{
		return listLib("classes");
	}

	/**
	 * list the content of remote shared 'sclasses' directory.
	 * 
	 * @return String[] the list of file
	 * @throws Exception
	 */
	public String[] listSharedClasses() throws Exception
	{
		return listLib("sclasses");
	}

	/**
	 * list the content of remote directory of the given type, one line per file.
	 * 
	 * @return String[] the list of file
	 * @throws Exception
	 */
	private String[] listLib(String type) throws Exception
	{
		// The listing is streamed into a temporary file and read back one entry per line; the file
		// is deleted afterwards.
		DeployedObject deployedObject = new DeployedObject();
		deployedObject.setCustomerDomain(getCustomerDomain());
		deployedObject.setType(type);
		deployedObject.setName(type);

		// Start the list operation on the server
		deployment.startCommand(deployedObject, operationName[4]);

		byte[] buf = new byte[32768];
		int n;

		File arName = File.createTempFile(type + "_list", ".tmp");
		FileOutputStream fos = new FileOutputStream(arName);

		while ((n = deployment.available()) > 0)
		{
			// read the 32K buffer
			buf = deployment.read();
			fos.write(buf, 0, n);
			fos.flush();
		}
		fos.close();
		deployment.endCommand("commit");

		LineNumberReader reader = new LineNumberReader(new FileReader(arName));
		java.util.ArrayList lines = new java.util.ArrayList();
		String line;

		while ((line = reader.readLine()) != null)
		{
			lines.add(line);
		}
		reader.close();
		arName.delete();
		return (String[]) lines.toArray(new String[lines.size()]);
	}

	/**
	 * ask the zenvizo server to generate the client stubs for a remote wsdl
	 * 
	 * @param name
	 *            the name of the deployed webservice-client (must be unique)
	 * @param wsdl
	 *            the http URL of the wsdl file to load from distant web server
	 * @throws Exception
	 */
	public void generateWSClient(String name, String wsdl) throws Exception
	{
		DeployedObject deployedObject = new DeployedObject();
		deployedObject.setCustomerDomain(getCustomerDomain());
		deployedObject.setType("webservice");
		deployedObject.setName(name);
		deployedObject.setPath(wsdl);

		// Start the wsdl operation on the server
		deployment.startCommand(deployedObject, operationName[5]);
	}

	/**
	 * reload the external component in parameter
	 * @param impl name of the class
	 * @throws Exception
	 */
	public void reloadExternal(String impl) throws Exception
	{
		deployment.reloadExternal(impl);
	}

	/**
	 * create, update or remove the trigger entries for the ports of this process
	 * 
	 * @param what the operation (add, remove, modify)
	 * @param processName the fully qualified name of the process
	 * @param cfg the actual QuartzServerConfig
	 * @param jeefs the actual JmsServer
	 * @param checkOnly set to true if you want to check for modification
	 * @param debug set to true if you want to know how trigger is processed
	 * @param trgMap : the Map where to report the actual trigger programmed with operation (add/modify/remove)
	 * 
	 * @return true if configuration has been modified
	 */
	public static boolean manageTrigger(String what, String processName, QuartzServerConfig cfg, JmsServer jeefs, boolean checkOnly, boolean debug, Map<TriggerEntry, String> trgMap) throws Exception
	{
		return manageTrigger(what, processName, null, cfg, jeefs, checkOnly, debug, trgMap);
	}

	/**
	 * create, update or remove the trigger entries for the ports of this process
	 * 
	 * @param what the operation (add, remove, modify)
	 * @param processName the fully qualified name of the process
	 * @param customerDomain the customer domain in which the process will be deployed (if null, is supposed that absolute process name is specified)
	 * @param cfg the actual QuartzServerConfig
	 * @param jeefs the actual JmsServer
	 * @param checkOnly set to true if you want to check for modification
	 * @param debug set to true if you want to know how trigger is processed
	 * @param trgMap : the Map where to report the actual trigger programmed with operation (add/modify/remove)
	 * 
	 * @return true if configuration has been modified
	 */
	public static boolean manageTrigger(String what, String processName, String customerDomain, QuartzServerConfig cfg, JmsServer jeefs, boolean checkOnly, boolean debug, Map<TriggerEntry, String> trgMap) throws Exception
	{
		if(debug)
		{
			LogUtil.logDebug("==> DeployTool.manageTrigger("+what+","+processName+","+customerDomain+")");
		}
		
		// The queue definitions come from the JeeFS configuration. Each queue whose name begins
		// with the process name can own up to three ZipJob triggers, named <name>, <name>TTL and
		// <name>WC. All of them sit in one trigger group named after the process.
		QueueDefinition[] destination = jeefs.getQueueDefinition();
		
		// Everything from the last '_' on is dropped, so "orders_3" becomes "orders" and "a_b_c"
		// becomes "a_b". A name with no '_', or with '_' only at index 0, is kept whole. The
		// trigger group and the queue prefix are matched against the shortened name.
		int us = processName.lastIndexOf('_');
		if (us > 0)
		{
			// strip the id suffix after the last '_' before checking trigger action
			processName = processName.substring(0, us);
		}
		
		// With a customer domain, the group name becomes "<domain>/<process>", for example
		// "cd1/orders". The same text is the prefix that queue names are compared to below, and
		// the text that replaces %p in zip file names.
		if (!StringUtility.isEmpty(customerDomain))
		{
			processName = customerDomain+"/"+processName;
		}
		boolean doupd = false;
		
		// change operations: 1 = add, 2 = modify, 3 = remove
		if ("remove".equals(what))
		{
			// Removal deletes every trigger returned for the process group and then the group
			// itself. The group is only looked up when at least one trigger exists. Removals in
			// this branch are not reported in trgMap. In check-only mode nothing changes, but the
			// return value still says a change would happen.
			TriggerEntry[] te = cfg.getTrigger(processName);
			if (te != null)
			{
				for (int i = 0; i < te.length; i++)
				{
					if (!checkOnly)
					{
						cfg.changeTrigger(te[i].getName(), 3, te[i]);
					}
					if(debug)
					{
						LogUtil.logDebug("    => trigger "+te[i].getName()+"."+processName+" removed");
					}
					doupd = true;
				}

				TriggerGroupEntry tge = cfg.getTriggerGroup(processName);
				if (tge != null)
				{
					if (!checkOnly)
					{
						cfg.changeTriggerGroup(tge.getName(), 3, tge);
					}
				}
			}
		}
		else if (destination != null)
		{
			// Process has queue definitions
			TriggerGroupEntry tge = cfg.getTriggerGroup(processName);
			// A missing group is created before any trigger is added to it. In check-only mode it
			// is only built locally, and creating it does not by itself set doupd.
			if (tge == null)
			{
				tge = new TriggerGroupEntry();
				tge.setName(processName);
				tge.setDescription("Triggers of process " + processName);
				
				if (!checkOnly)
				{
					cfg.changeTriggerGroup(tge.getName(), 1, tge);
				}
				
				if(debug)
				{
					LogUtil.logDebug("TriggerGroup '"+tge.getName()+"' created");
				}
			}
			
			for (int i = 0; i < destination.length; i++)
			{
				if (destination[i].getName().startsWith(processName))
				{
					// the trigger name is the queue name without the "processName_" prefix
					String triggerName = destination[i].getName();
					// For example, process "orders" with queue "orders_in" gives trigger "in",
					// with companions "inTTL" and "inWC". A queue named exactly like the process
					// keeps its full name as the trigger name.
					if (triggerName.startsWith(processName+"_"))
					{
						triggerName = triggerName.substring(processName.length()+1);
					}
					
					TriggerEntry te = cfg.getTrigger(triggerName, processName);
					TriggerEntry tettl = cfg.getTrigger(triggerName+"TTL",processName);
					TriggerEntry tewc = cfg.getTrigger(triggerName+"WC",processName);
					// The three triggers are decided independently. Each flag starts true and is
					// cleared when its action is not configured, after any trigger left from an
					// earlier configuration has been removed.
					boolean foundOnAck=true;
					boolean foundOnTtl=true;
					boolean foundOnWC=true;
					
					if (StringUtility.isEmpty(destination[i].getTriggerAction()))
					{
						if (te != null)
						{
							if (!checkOnly)
							{
								cfg.changeTrigger(te.getName(), 3, te);
								// Removals are recorded in trgMap only when they are actually
								// applied, while adds and modifies further down are recorded in
								// check-only mode too.
								if(trgMap!=null)
								{
									trgMap.put(te, "remove");
								}
							}
							doupd = true;
							
							if(debug)
							{
								LogUtil.logDebug("    => " + destination[i].getName()+" : no trigger action defined - trigger removed");
							}
						}
						else if(debug)
						{
							LogUtil.logDebug("    => " + destination[i].getName()+" : no trigger action defined - trigger creation aborted");
						}
						foundOnAck = false;
					}
					
					if (StringUtility.isEmpty(destination[i].getTriggerActionTTL()))
					{
						if (tettl != null)
						{
							if (!checkOnly)
							{
								cfg.changeTrigger(tettl.getName(), 3, tettl);
								if(trgMap!=null)
								{
									trgMap.put(tettl, "remove");
								}
							}
							doupd = true;
							
							if(debug)
							{
								LogUtil.logDebug("    => " + destination[i].getName()+" : no ttl-trigger action defined - trigger removed");
							}
						}
						else if(debug)
						{
							LogUtil.logDebug("    => " + destination[i].getName()+" : no ttl-trigger action defined - trigger creation aborted");
						}
						foundOnTtl = false;
					}

					// The write-complete block may be absent. foundOnWC stays true only when the
					// block exists and has a triggerAction, and the write-complete branch below
					// relies on this when it reads the block's properties.
					if (destination[i].getWriteComplete() == null || StringUtility.isEmpty(ConfigProperty.getStringValue("triggerAction",destination[i].getWriteComplete().getConfigProperty())))
					{
						if (tewc != null)
						{
							if (!checkOnly)
							{
								cfg.changeTrigger(tewc.getName(), 3, tewc);
								if(trgMap!=null)
								{
									trgMap.put(tewc, "remove");
								}
							}
							doupd = true;
							
							if(debug)
							{
								LogUtil.logDebug("    => " + destination[i].getName()+" : no write-complete-trigger action defined - trigger entry removed");
							}
						}
						else if(debug)
						{
							LogUtil.logDebug("    => " + destination[i].getName()+" : no write-complete-trigger action defined - trigger entry creation aborted");
						}
						foundOnWC = false;
					}
					
					if(debug)
					{
						LogUtil.logDebug("    => foundOnAck="+foundOnAck+" foundOnTtl="+foundOnTtl+" foundOnWC="+foundOnWC);
					}
					
					if (foundOnAck || foundOnTtl || foundOnWC)
					{
						if(foundOnAck)
						{
							String directory = null;
							String descr = "";
							boolean skip = false;
							
							// on-acknowledge is either absent, "discard", a plain backup
							// directory, or "class=<impl>;key=value;...", where the directory
							// comes from the backup= entry. For example,
							// "class=x.Y;backup=/data/bk" gives "/data/bk". Entry 0 is the class
							// itself and is skipped. If the key occurs more than once, the last
							// one wins.
							if (destination[i].getOnAcknowledge() != null && !"discard".equals(destination[i].getOnAcknowledge()))
							{
								if (!destination[i].getOnAcknowledge().startsWith("class="))
								{
									directory = destination[i].getOnAcknowledge();
									descr = " (on-acknowledge backup path)";
								}
								else
								{
									String backupdir = "backup=";
									if(destination[i].getOnAcknowledge().startsWith("class=zenvizo.jms.AttachmentMailProcessed"))
									{
										// mail processing uses the output directory rather than the backup directory
										backupdir = "outputdir=";
									}
									String tab[] = StringUtility.toArray(destination[i].getOnAcknowledge(), ";");
									for (int ii = 1; ii < tab.length; ii++)
									{
										if (tab[ii].startsWith(backupdir))
										{
											directory = tab[ii].substring(backupdir.length());
											descr = " (on-acknowledge backup class path)";
										}
									}
								}
							}
							
							// Without a directory the job has nothing to clean. So even when a
							// trigger action is set, an old trigger is removed and no new one is
							// created.
							if(StringUtility.isEmpty(directory))
							{
								if (te != null)
								{
									if (!checkOnly)
									{
										cfg.changeTrigger(te.getName(), 3, te);
										if(trgMap!=null)
										{
											trgMap.put(te, "remove");
										}
									}
									doupd = true;
									
									if(debug)
									{
										LogUtil.logDebug("    => " + destination[i].getName()+" : no directory defined - on-ack-trigger entry removed");
									}
								}
								else if(debug)
								{
									LogUtil.logDebug("    => " + destination[i].getName()+" : no directory defined - on-ack-trigger entry creation aborted");
								}
								skip = true;
							}
							
							if (!skip)
							{
								int op = te == null ? 1 : 2;
	
								// An existing entry is reused, so its name and group stay the
								// same. Only a CronTriggerEntry gets the new cron expression;
								// other kinds keep their schedule and just receive the new data
								// map.
								if (te == null)
								{
									te = new CronTriggerEntry(triggerName, processName, "ZipJob", "DEFAULT", destination[i].getTriggerCronExpr());
									te.setDescription("JeeFS cleanup for " + destination[i].getName() + " port" + descr);
								}
								else
								{
									if (te instanceof CronTriggerEntry)
									{
										((CronTriggerEntry) te).setCronExpression(destination[i].getTriggerCronExpr());
									}
								}
	
								ArrayList<ConfigProperty> cp = new ArrayList<ConfigProperty>();
	
                            	// Any action text containing "delete", such as "zip+delete", sets
                            	// the delete flag. The olderThan value added next is in
                            	// milliseconds: 86,400,000 per day, multiplied as a long. So 30
                            	// days gives 2,592,000,000, which would not fit in an int.
                            	if (destination[i].getTriggerAction().indexOf("delete") != -1)
                            	{
                            		cp.add(createConfigProperty("delete", true));
                            	}
                            	// triggerNumberOfDays
                            	cp.add(createConfigProperty("olderThan", 24 * 60 * 60 * 1000 * Long.valueOf(destination[i].getTriggerNumberOfDays())));
                            	// triggerFileFilter
                            	if(!StringUtility.isEmpty(destination[i].getTriggerFileFilter()))
                            	{
                            		cp.add(createConfigProperty("fileFilter", destination[i].getTriggerFileFilter()));
                            	}
                            	// le chemin des fichiers a supprimer
                            	cp.add(createConfigProperty("directory",directory));
	                            // zipDir is the parent of the zip path after system property
	                            // expansion. zipFile is its last segment with every %p replaced by
	                            // the process name. For example, "/data/zip/arch_%p.zip" for
	                            // "orders" gives zipDir "/data/zip" and zipFile "arch_orders.zip".
	                            // A backup count of 0 or less adds no numberOfZipKept entry.
	                            if(!StringUtility.isEmpty(destination[i].getTriggerZipPath()))
	                            {
	                            	// le chemin d'acces au fichier ZIP
		                            File f = new File(StringUtility.parseSystemProperty(destination[i].getTriggerZipPath()));
		                            cp.add(createConfigProperty("zipDir", f.getParent())); 
	
		                            // le nom du fichier ZIP
		                            String name = f.getName();
	                            	int x;
		                            while ((x = name.indexOf("%p"))!=-1)
		                            {
		                            	name = name.substring(0, x) + processName + name.substring(x+2);
		                            }
		                            cp.add(createConfigProperty("zipFile", name)); 
	                                if (destination[i].getTriggerNumberOfBackups() > 0)
	                                {
	                                    cp.add(createConfigProperty("numberOfZipKept", destination[i].getTriggerNumberOfBackups()));
	                                }
	                            }
	                            
								// The data map is rebuilt and replaced as a whole each time. A
								// property dropped from the queue definition, such as the file
								// filter, disappears from the trigger as well.
								te.setDataMap(cp.toArray(new ConfigProperty[cp.size()]));
	
								if (!checkOnly)
								{
									cfg.changeTrigger(te.getName(), op, te);
								}
								// Adds and modifies are reported even when checkOnly is set, so
								// the map shows what would be programmed.
								if(trgMap!=null)
								{
									trgMap.put(te, op==1?"add":"modify");
								}
								if(debug)
								{
									LogUtil.logDebug("    => on-ack-trigger entry " + te.getName()+"."+te.getGroup() + " "+(op == 1?"added":"modified"));
								}
								doupd = true;
							}
						}
						
						if (foundOnTtl)
						{
							String directory = null;
							String descr = "";
							boolean skip = false;
							
							// A TTL trigger is only built for output-only queues. For any other
							// queue, directory stays null, so an existing TTL trigger is removed
							// below and none is created.
							if (destination[i].getOutputOnly())
                            {
                                // output only queue
                                if (destination[i].getOnExpiration() != null && !"discard".equals(destination[i].getOnExpiration()))
                                {
                                    if (!destination[i].getOnExpiration().startsWith("class="))
                                    {
                                        directory = destination[i].getOnExpiration();
                                        descr = " (on-expiration backup path)";
                                    }
                                    else
                                    {
                                    	String backupdir = "backup=";
                                    	if(destination[i].getOnExpiration().startsWith("class=zenvizo.jms.AttachmentMailProcessed"))
                                    	{
                                    		// mail processing uses the output directory rather than the backup directory
                                    		backupdir = "outputdir=";
                                    	}
                                    	String tab[] = StringUtility.toArray(destination[i].getOnExpiration(), ";");
                                    	for (int ii = 1; ii < tab.length; ii++)
                                    	{
		                                    if (tab[ii].startsWith(backupdir))
		                                    {
		                                        directory = tab[ii].substring(backupdir.length());
		                                        descr = " (on-expiration backup class path)";
		                                    }
                                    	}
                                    }
                                }
								else
                                {
                                    // With no on-expiration handler, or with "discard", the
                                    // expired files are looked for in the queue's own path.
                                    directory = destination[i].getPath();
                                    descr = " (output-only path)";
                                }
                            }
							
							if(StringUtility.isEmpty(directory))
							{
								if (tettl != null)
								{
									if (!checkOnly)
									{
										cfg.changeTrigger(tettl.getName(), 3, tettl);
										if(trgMap!=null)
										{
											trgMap.put(tettl, "remove");
										}
									}
									doupd = true;
									
									if(debug)
									{
										LogUtil.logDebug("    => " + destination[i].getName()+" : no directory defined - ttl-trigger entry removed");
									}
								}
								else if(debug)
								{
									LogUtil.logDebug("    => " + destination[i].getName()+" : no directory defined - ttl-trigger entry creation aborted");
								}
								skip = true;
							}
							
							if (!skip)
                            {
                                int op = tettl == null ? 1 : 2;

                                if (tettl == null)
                                {
                                	tettl = new CronTriggerEntry(triggerName+"TTL", processName, "ZipJob", "DEFAULT", destination[i].getTriggerCronExprTTL());
                                	tettl.setDescription("JeeFS cleanup for " + destination[i].getName() + " TTL port" + descr);
                                }
                                else
                                {
                                    if (tettl instanceof CronTriggerEntry)
                                    {
                                    	((CronTriggerEntry) tettl).setCronExpression(destination[i].getTriggerCronExprTTL());
                                    }
                                }

	                    		ArrayList<ConfigProperty> cp = new ArrayList<ConfigProperty>();
	                    		
	                        	// Same layout as the acknowledge trigger, using the TTL settings.
	                        	// olderThan is the TTL day count times 86,400,000 ms, so 2 days
	                        	// gives 172,800,000.
	                        	if (destination[i].getTriggerActionTTL().indexOf("delete") != -1)
	                        	{
	                        		cp.add(createConfigProperty("delete", true));
	                        	}
	                        	// triggerNumberOfDaysTTL
	                        	cp.add(createConfigProperty("olderThan", 24 * 60 * 60 * 1000 * Long.valueOf(destination[i].getTriggerNumberOfDaysTTL())));
	                        	// triggerFileFilterTTL
	                        	if(!StringUtility.isEmpty(destination[i].getTriggerFileFilterTTL()))
	                        	{
	                        		cp.add(createConfigProperty("fileFilter", destination[i].getTriggerFileFilterTTL()));
	                        	}
	                        	// le chemin des fichiers a supprimer
	                        	cp.add(createConfigProperty("directory",directory));
	                            if(!StringUtility.isEmpty(destination[i].getTriggerZipPathTTL()))
	                            {
	                            	// le chemin d'acces au fichier ZIP
		                            File f = new File(StringUtility.parseSystemProperty(destination[i].getTriggerZipPathTTL()));
		                            cp.add(createConfigProperty("zipDir", f.getParent())); 
	
		                            // le nom du fichier ZIP
		                            String name = f.getName();
	                            	int x;
		                            while ((x = name.indexOf("%p"))!=-1)
		                            {
		                            	name = name.substring(0, x) + processName + name.substring(x+2);
		                            }
		                            cp.add(createConfigProperty("zipFile", name)); 
	                                if (destination[i].getTriggerNumberOfBackupsTTL() > 0)
	                                {
	                                    cp.add(createConfigProperty("numberOfZipKept", destination[i].getTriggerNumberOfBackupsTTL()));
	                                }
	                            }
	
	                            tettl.setDataMap(cp.toArray(new ConfigProperty[cp.size()]));
	
	                            if (!checkOnly)
	                            {
	                                cfg.changeTrigger(tettl.getName(), op, tettl);
	                            }
								if(trgMap!=null)
								{
									trgMap.put(tettl, op==1?"add":"modify");
								}
	                            if(debug)
	                            {
	                            	LogUtil.logDebug("    => ttl-trigger entry " + tettl.getName() + "."+tettl.getGroup()+" "+(op == 1?"added":"modified"));
	                            }
	                            doupd = true;
                            }
						}
						
						if (foundOnWC)
						{
							// foundOnWC guarantees the write-complete block exists here. Its
							// directory comes from backupDirectory, and the remaining settings are
							// read from the same property list.
							String directory = ConfigProperty.getStringValue("backupDirectory",destination[i].getWriteComplete().getConfigProperty());
							String descr = " (on-write-complete)";
							boolean skip = false;
							
							if(StringUtility.isEmpty(directory))
							{
								if (tewc != null)
								{
									if (!checkOnly)
									{
										cfg.changeTrigger(tewc.getName(), 3, tewc);
										if(trgMap!=null)
										{
											trgMap.put(tewc, "remove");
										}
									}
									doupd = true;
									
									if(debug)
									{
										LogUtil.logDebug("    => " + destination[i].getName()+" : no write-complete directory defined - write-complete-trigger entry removed");
									}
								}
								else if(debug)
								{
									LogUtil.logDebug("    => " + destination[i].getName()+" : no directory defined - write-complete-trigger entry creation aborted");
								}
								skip = true;
							}
							
							if (!skip)
                            {
								// Quartz cron fields are seconds, minutes, hours, day of month,
								// month and day of week. The default "0 0 23 * * ?" therefore
								// fires every day at 23:00:00.
								String triggerCronExpr = ConfigProperty.getStringValue("triggerCronExpr",destination[i].getWriteComplete().getConfigProperty());
								if(StringUtility.isEmpty(triggerCronExpr))
								{
									triggerCronExpr = "0 0 23 * * ? ";
								}
                                int op = tewc == null ? 1 : 2;

                                if (tewc == null)
                                {
                                	tewc = new CronTriggerEntry(triggerName+"WC", processName, "ZipJob", "DEFAULT", triggerCronExpr);
                                	tewc.setDescription("JeeFS cleanup for " + destination[i].getName() + " write-complete port" + descr);
                                }
                                else
                                {
                                    if (tewc instanceof CronTriggerEntry)
                                    {
                                    	((CronTriggerEntry) tewc).setCronExpression(triggerCronExpr);
                                    }
                                }

	                    		ArrayList<ConfigProperty> cp = new ArrayList<ConfigProperty>();
	                    		
	                    		String triggerAction = ConfigProperty.getStringValue("triggerAction",destination[i].getWriteComplete().getConfigProperty());
	                    		// Missing or non-numeric values keep the defaults: one day of age,
	                    		// and no numberOfZipKept entry.
	                    		int triggerNumberOfDays = 1;
	                    		try
	                    		{
	                    			triggerNumberOfDays = Integer.parseInt(ConfigProperty.getStringValue("triggerNumberOfDays",destination[i].getWriteComplete().getConfigProperty()));
	                    		}
	                    		catch (Exception e) 
	                    		{
								}
	                    		int triggerNumberOfBackups = 0;
	                    		try
	                    		{
	                    			triggerNumberOfBackups = Integer.parseInt(ConfigProperty.getStringValue("triggerNumberOfBackups",destination[i].getWriteComplete().getConfigProperty()));
	                    		}
	                    		catch (Exception e) 
	                    		{
								}
	                    		String triggerZipPath = ConfigProperty.getStringValue("triggerZipPath",destination[i].getWriteComplete().getConfigProperty());
	                    		String triggerFileFilter = ConfigProperty.getStringValue("triggerFileFilter",destination[i].getWriteComplete().getConfigProperty());
	                    		
	                        	// triggerAction is non-empty here because foundOnWC was derived
	                        	// from it.
	                        	if (triggerAction.indexOf("delete") != -1)
	                        	{
	                        		cp.add(createConfigProperty("delete", true));
	                        	}
	                        	// triggerNumberOfDays
	                        	cp.add(createConfigProperty("olderThan", 24 * 60 * 60 * 1000 * Long.valueOf(triggerNumberOfDays)));
	                        	// triggerFileFilter
	                        	if(!StringUtility.isEmpty(triggerFileFilter))
	                        	{
	                        		cp.add(createConfigProperty("fileFilter", triggerFileFilter));
	                        	}
	                        	// le chemin des fichiers a supprimer
	                        	cp.add(createConfigProperty("directory",directory));
	                            if(!StringUtility.isEmpty(triggerZipPath))
	                            {
	                            	// le chemin d'acces au fichier ZIP
		                            File f = new File(StringUtility.parseSystemProperty(triggerZipPath));
		                            // A bare file name has no parent, so only zipFile is set and
		                            // zipDir is left out.
		                            if (f.getParent() != null)
		                            {
		                            	cp.add(createConfigProperty("zipDir", f.getParent()));
		                            }
	
		                            // le nom du fichier ZIP
		                            String name = f.getName();
	                            	int x;
		                            while ((x = name.indexOf("%p"))!=-1)
		                            {
		                            	name = name.substring(0, x) + processName + name.substring(x+2);
		                            }
		                            cp.add(createConfigProperty("zipFile", name)); 
	                                if (triggerNumberOfBackups > 0)
	                                {
	                                    cp.add(createConfigProperty("numberOfZipKept", triggerNumberOfBackups));
	                                }
	                            }
	
	                            tewc.setDataMap(cp.toArray(new ConfigProperty[cp.size()]));
	
	                            if (!checkOnly)
	                            {
	                                cfg.changeTrigger(tewc.getName(), op, tewc);
	                            }
								if(trgMap!=null)
								{
									trgMap.put(tewc, op==1?"add":"modify");
								}
	                            if(debug)
	                            {
	                            	LogUtil.logDebug("    => write-complete-trigger entry " + tewc.getName() + "."+tewc.getGroup()+" "+(op == 1?"added":"modified"));
	                            }
	                            doupd = true;
                            }
						}
					}
				}
			}
		}
		
		return doupd;
	}

	/**
	 * create, update or remove the input backup trigger entry of this process
	 * 
	 * @param what the operation (add, remove, modify)
	 * @param processName the fully qualified name of the process
	 * @param customerDomain the customer domain in which the process will be deployed (if null, is supposed that absolute process name is specified)
	 * @param cfg the actual QuartzServerConfig
	 * @param messageDriven the actual RtMessageDriven
	 * @param checkOnly set to true if you want to check for modification
	 * @param debug set to true if you want to know how trigger is processed
	 * @param trgMap : the Map where to report the actual trigger programmed with operation (add/modify/remove)
	 * 
	 * @return true if configuration has been modified
	 */
	public static boolean manageTrigger(String what, String processName, String customerDomain, QuartzServerConfig cfg, RtMessageDriven messageDriven, boolean checkOnly, boolean debug, Map<TriggerEntry, String> trgMap) throws Exception
	{
		if(debug)
		{
			LogUtil.logDebug("==> DeployTool.manageTrigger("+what+","+processName+","+customerDomain+")");
		}
		
		int us = processName.lastIndexOf('_');
		if (us > 0)
		{
			// strip the id suffix after the last '_' before checking trigger action
			processName = processName.substring(0, us);
		}
		
		if (!StringUtility.isEmpty(customerDomain))
		{
			processName = customerDomain+"/"+processName;
		}
		boolean doupd = false;
		
		// change operations: 1 = add, 2 = modify, 3 = remove
		if ("remove".equals(what))
		{
			TriggerEntry[] te = cfg.getTrigger(processName);
			if (te != null)
			{
				for (int i = 0; i < te.length; i++)
				{
					if (!checkOnly)
					{
						cfg.changeTrigger(te[i].getName(), 3, te[i]);
					}
					if(debug)
					{
						LogUtil.logDebug("    => trigger entry "+te[i].getName()+"."+processName+" removed");
					}
					doupd = true;
				}

				TriggerGroupEntry tge = cfg.getTriggerGroup(processName);
				if (tge != null)
				{
					if (!checkOnly)
					{
						cfg.changeTriggerGroup(tge.getName(), 3, tge);
					}
				}
			}
		}
		else if (messageDriven != null)
		{
			// Process is Rt MessageDriven
			TriggerGroupEntry tge = cfg.getTriggerGroup(processName);
			if (tge == null)
			{
				tge = new TriggerGroupEntry();
				tge.setName(processName);
				tge.setDescription("Triggers of process " + processName);
				
				if (!checkOnly)
				{
					cfg.changeTriggerGroup(tge.getName(), 1, tge);
				}
			}
			
			// The JNDI name plus "MD" names the single input-backup trigger; "jms/in" gives
			// "jms/inMD".
			String triggerName = messageDriven.getJndiName()+"MD";
			
			TriggerEntry te = cfg.getTrigger(triggerName, processName);

			ActivationConfigProperty[] acp = messageDriven.getActivationConfigProperty();
			String backupDir = null;
			String triggerAction = null;
			String triggerCronExpr = null;
			String triggerZipPath = null;
			String triggerFileFilter = null;
			int triggerNumberOfDays = 1;
			int triggerNumberOfBackups = 0;
			
			// Without activation properties, triggerAction stays null, so an existing trigger is
			// removed and none is created. The fallbacks match the write-complete trigger: daily
			// at 23:00, one day of age, no zip count.
			if (acp != null)
			{
				backupDir = (String)ActivationConfigProperty.getValue("backupDir",acp);
				triggerAction = (String)ActivationConfigProperty.getValue("triggerAction",acp);
				triggerCronExpr = (String)ActivationConfigProperty.getValue("triggerCronExpr",acp);
				if(StringUtility.isEmpty(triggerCronExpr))
				{
					triggerCronExpr = "0 0 23 * * ? ";
				}
				triggerZipPath = (String)ActivationConfigProperty.getValue("triggerZipPath",acp);
				triggerFileFilter = (String)ActivationConfigProperty.getValue("triggerFileFilter",acp);
	    		try
	    		{
	    			triggerNumberOfDays = Integer.parseInt((String)ActivationConfigProperty.getValue("triggerNumberOfDays",acp));
	    		}
	    		catch (Exception e) 
	    		{
				}
	    		try
	    		{
	    			triggerNumberOfBackups = Integer.parseInt((String)ActivationConfigProperty.getValue("triggerNumberOfBackups",acp));
	    		}
	    		catch (Exception e) 
	    		{
				}
			}
			
			if (StringUtility.isEmpty(triggerAction))
			{
				if (te != null)
				{
					if (!checkOnly)
					{
						cfg.changeTrigger(te.getName(), 3, te);
						if(trgMap!=null)
						{
							trgMap.put(te, "remove");
						}
					}
					doupd = true;
					
					if(debug)
					{
						LogUtil.logDebug("    => " + messageDriven.getJndiName()+" : no trigger action defined - rtmd-trigger entry removed");
					}
				}
				else if(debug)
				{
					LogUtil.logDebug("    => " + messageDriven.getJndiName()+" : no trigger action defined - rtmd-trigger entry creation aborted");
				}
			}
			else
			{
				int op = te == null ? 1 : 2;
	
				if (te == null)
				{
					te = new CronTriggerEntry(triggerName, processName, "ZipJob", "DEFAULT", triggerCronExpr);
					te.setDescription("Rt-Message-Driven cleanup for " + messageDriven.getJndiName() + " backup input-port");
				}
				else
				{
					if (te instanceof CronTriggerEntry)
					{
						((CronTriggerEntry) te).setCronExpression(triggerCronExpr);
					}
				}
	
				ArrayList<ConfigProperty> cp = new ArrayList<ConfigProperty>();
	
            	// The data map has the same layout as the queue triggers, and olderThan is days
            	// times 86,400,000 ms as a long.
            	if (triggerAction.indexOf("delete") != -1)
            	{
            		cp.add(createConfigProperty("delete", true));
            	}
            	// triggerNumberOfDays
            	cp.add(createConfigProperty("olderThan", 24 * 60 * 60 * 1000 * Long.valueOf(triggerNumberOfDays)));
            	// triggerFileFilter
            	if(!StringUtility.isEmpty(triggerFileFilter))
            	{
            		cp.add(createConfigProperty("fileFilter", triggerFileFilter));
            	}
            	// le chemin des fichiers a supprimer
            	cp.add(createConfigProperty("directory",backupDir));
                // Unlike the queue triggers, zip settings are added here only when the action text
                // also contains "zip".
                if (triggerAction.indexOf("zip") != -1 && !StringUtility.isEmpty(triggerZipPath))
                {
                	// le chemin d'acces au fichier ZIP
                    File f = new File(StringUtility.parseSystemProperty(triggerZipPath));
                    cp.add(createConfigProperty("zipDir", f.getParent())); 

                    // le nom du fichier ZIP
                    String name = f.getName();
                	int x;
                    while ((x = name.indexOf("%p"))!=-1)
                    {
                    	name = name.substring(0, x) + processName + name.substring(x+2);
                    }
                    cp.add(createConfigProperty("zipFile", name)); 
                    if (triggerNumberOfBackups > 0)
	                {
                    	cp.add(createConfigProperty("numberOfZipKept",triggerNumberOfBackups));
	                }
                }
                
	            te.setDataMap(cp.toArray(new ConfigProperty[cp.size()]));

	            if (!checkOnly)
				{
					cfg.changeTrigger(te.getName(), op, te);
				}
				if (trgMap != null)
				{
					trgMap.put(te, op==1?"add":"modify");
				}
				if (debug)
				{
					LogUtil.logDebug("    => input-backup-trigger entry " + te.getName() + "."+te.getGroup()+" "+(op == 1?"added":"modified"));
				}
				doupd = true;
			}
		}
		
		return doupd;
	}
	
	// The recorded type is the runtime class of the value. true becomes "java.lang.Boolean", the
	// olderThan long becomes "java.lang.Long" and an int count becomes "java.lang.Integer". The
	// value must not be null, because its class is read.
	private static ConfigProperty createConfigProperty(String name, Object value)
	{
		ConfigProperty cp = new ConfigProperty();
		cp.setConfigPropertyName(name);
		cp.setConfigPropertyType(value.getClass().getName());
		cp.setConfigPropertyValue(value);
		return cp;
	}
	
	/**
	 * <p>
	 * process target
	 * </p>
	 * 
	 * @throws Exception
	 */
	public void process() throws Exception
	{
		// Connects on demand, so process() can run on a fresh instance after the setters.
		if (deployment == null)
		{
			connect();
		}

		if (isDebug())
		{
			LogUtil.logDebug("DeployTool.process()");

			LogUtil.logDebug("-> target=" + target);
			LogUtil.logDebug("-> operation=" + operation);
			LogUtil.logDebug("-> name=[" + name + "]");
			LogUtil.logDebug("-> path=[" + path + "]");
			LogUtil.logDebug("-> customer-domain=[" + getRealCustomerDomain() + "]");
			LogUtil.logDebug("-> archive=[" + archive + "]");
		}
		
		// operations: 0 = get, 1 = put, 2 = update, 3 = delete, 4 = list
		if (target == 21) // command
        {
        	Object obj = command(null, this.name);
        	LogUtil.logDebug("return : "+obj);
            return;
        }
        if (target == 22) // customer domain configuration
        {
        	CustomerDomain obj = getCustomerDomainConfig();
        	LogUtil.logDebug("return : "+(obj == null ? null : obj.toXml()));
            return;
        }
		else if (target == 24) // set parameter
        {
        	LogUtil.logDebug("return : "+setParameter(this.name, this.parameter));
            return;
        }
		else if (target == 20 && operation == 4) // cep config
		{
			String[] list = listCepConfigAsString(true);
			for (int i = 0; i < list.length; i++)
			{
				System.out.println(list[i]);
			}
			return;
		}
		else if (target == 20 && operation == 0 && name != null && name.indexOf(':')>0)
		{
			// format name=what:name
			int sep = name.indexOf(':');
			// Only the first colon splits: "a:b:c" gives "a" and "b:c". A name starting with ':'
			// does not reach these branches.
			String what = name.substring(0,sep);
			String oname = name.substring(sep+1);
			String xml = getCepObjectAsString(what,oname);
			System.out.println(xml);
			return;
		}
		else if (target == 20 && operation == 3 && name != null && name.indexOf(':')>0)
		{
			// format name=what:name
			int sep = name.indexOf(':');
			String what = name.substring(0,sep);
			String oname = name.substring(sep+1);
			deleteCepObject(what,oname);
			return;
		}
		else if (target == 20 && operation == 1 && name != null && name.indexOf(':')>0 && fileName!=null)
		{
			// format name=what:name
			int sep = name.indexOf(':');
			String what = name.substring(0,sep);
			String oname = name.substring(sep+1);
			String xml = FileContent.getContentAsString(this.fileName);
			setCepObjectAsString(what,oname,forceDeploy,xml);
			return;
		}
		
		if (target == 25 && operation == 0) // file content
        {
            if (name == null)
            {
                throw new IllegalArgumentException("File name can not be null!");
            }

			String content = StringUtility.ToString(deployment.getFileContent(name));
			if (fileName != null)
            {
			    FileContent.setContent(fileName, content, null);
            }
			else
            {
                System.out.println(content);
            }
            return;
        }
		else if (target == 25 && operation == 1)
        {
            if (name == null)
            {
                throw new IllegalArgumentException("Target file name can not be null!");
            }            
            if (fileName == null)
            {
                throw new IllegalArgumentException("Source file name can not be null!");
            }
            String content = FileContent.getContentAsString(this.fileName);
            deployment.setFileContent(name, StringUtility.ToArray(content));
            return;
        }
		
		// application, process, resource adapter, web service, library, shared library,
		// classes, shared classes, text-properties, cep config
		if (target == 7
				|| target == 15
				|| target == 8
				|| target == 9
				|| target == 10
                || target == 12
				|| target == 11
                || target == 13
				|| target == 18 
				|| target == 20)
		{
			deployedObject = new DeployedObject();
			deployedObject.setCustomerDomain(getCustomerDomain());
			
			// Without -n, the name comes from the archive file name minus its last extension:
			// "/tmp/orders.ear" gives "orders". A name whose only dot is the leading one, such as
			// ".cfg", is kept as is.
			if (this.archive != null)
			{
				File arc = new File(this.archive);
				String s = arc.getName();
				int pos;
				if ((pos = s.lastIndexOf(".")) > 0)
				{
					s = s.substring(0, pos);
				}
				
				deployedObject.setName(s);
	
				if (target == 7
						|| target == 15)
				{
					// path is the dirname of the first RtEjbJar directory
					try
					{
						// The name becomes the application name from META-INF/zenvizo-ea.xml, and
						// the path the folder of the first RtEjbJar, so "apps/orders/ejb.jar"
						// gives "apps/orders". If the descriptor cannot be read, the trace is
						// printed and the file-based name stays.
						byte[] content = JarUtility.getContent(arc, "META-INF/zenvizo-ea.xml");
						String xml = new String(content);
						ZenvizoEa jea = (ZenvizoEa) new XMLJava().convert(xml, new ZenvizoEa());
						EnterpriseApplication ea = jea.getEnterpriseApplication()[0];  
						deployedObject.setName(ea.getApplicationName());
						String n = ea.getRtEjbJar()[0].getName();
						int slash = n.lastIndexOf('/');
						if (slash != -1)
						{
							n = n.substring(0, slash);
						}
						deployedObject.setPath(n);
					}
					catch (Exception ignore)
					{
						ignore.printStackTrace();
					}
				}
				else if (target == 8)
				{
					deployedObject.setPath("connectors/" + s);
				}
				else if (target == 9)
				{
					deployedObject.setPath("websvcs-res/" + s);
				}
				else if (target == 10)
				{
					deployedObject.setPath(s);
				}
				else if (target == 12)
				{
					deployedObject.setPath(s);
				}
				else if (target == 11)
				{
					deployedObject.setPath(s);
				}
				else if (target == 13)
				{
					deployedObject.setPath(s);
				}
			}
			
			if (target == 20 && deployedObject.getName() == null)
			{
				deployedObject.setName("cep-config");
			}
			
			// -n overrides a name derived from the archive. Only a list operation may run without
			// any name.
			if (this.name != null)
			{
				deployedObject.setName(this.name);
			}
			if (deployedObject.getName() == null && operation != 4)
			{
				throw new IllegalArgumentException("No name defined for DeployedObject");
			}

			if (target == 7
					|| target == 15)
			{
				deployedObject.setType("application");
				// The default path is "apps/<name>", or "apps/<domain> <name>" (with a space) for
				// a non-default domain, such as "apps/cd1 orders".
				if (deployedObject.getPath() == null)
				{
					deployedObject.setPath("apps/" + deployedObject.getName());
					String cd = getCustomerDomain();
					if (cd != null)
					{
						deployedObject.setPath("apps/" + cd + " " + deployedObject.getName());
					}
				}
				// Without -a, the local archive is derived from -path or the object path. "file:"
				// and "apps/" prefixes are dropped and ".ear" is appended, so "apps/orders" gives
				// "orders.ear".
				if (this.archive == null)
				{
					String p;
					if (this.path == null)
					{
						p = deployedObject.getPath();
					}
					else
					{
						p = this.path;
					}
					if (p.startsWith("file:"))
					{
						p = p.substring(5);
					}
					if (p.startsWith("apps/"))
					{
						p = p.substring(5);
					}
					this.archive = p + ".ear";
				}
			}
			else if (target == 8)
			{
				deployedObject.setType("resourceAdapter");
				// Resource adapters always live under connectors/, replacing any path derived from
				// the archive.
				deployedObject.setPath("connectors/"
						+ deployedObject.getName());
				if (this.archive == null)
				{
					this.archive = deployedObject.getName() + ".rar";
				}
			}
			else if (target == 9)
			{
				deployedObject.setType("webservice");
				deployedObject.setPath("websvcs-res/" + deployedObject.getName());
				if (this.archive == null)
				{
					this.archive = deployedObject.getName() + ".jar";
				}
			}
			else if (target == 10)
			{
				deployedObject.setType("library");
				if (deployedObject.getName() != null)
				{
					deployedObject.setPath(deployedObject.getName());
				}
				if (this.archive == null)
				{
					this.archive = deployedObject.getName();
					// ".jar" is added only when absent, so "util" and "util.jar" both give
					// "util.jar". With no name the archive stays null.
					if (this.archive != null && !this.archive.endsWith(".jar"))
					{
						this.archive += ".jar";
					}
				}
			}
			else if (target == 12)
			{
				deployedObject.setType("slibrary");
				if (deployedObject.getName() != null)
				{
					deployedObject.setPath(deployedObject.getName());
				}
				if (this.archive == null)
				{
					this.archive = deployedObject.getName();
					if (this.archive != null && !this.archive.endsWith(".jar"))
					{
						this.archive += ".jar";
					}
				}
			}
			else if (target == 11)
			{
				deployedObject.setType("classes");
				if (deployedObject.getName() != null)
				{
					deployedObject.setPath(deployedObject.getName());
				}
				if (this.archive == null)
				{
					this.archive = deployedObject.getName();
					if (this.archive != null && !this.archive.endsWith(".jar"))
					{
						this.archive += ".jar";
					}
				}
			}
			else if (target == 13)
			{
				deployedObject.setType("sclasses");
				if (deployedObject.getName() != null)
				{
					deployedObject.setPath(deployedObject.getName());
				}
				if (this.archive == null)
				{
					this.archive = deployedObject.getName();
					if (this.archive != null && !this.archive.endsWith(".jar"))
					{
						this.archive += ".jar";
					}
				}
			}
			else if (target == 18)
			{
				deployedObject.setType("text-properties");
				if (deployedObject.getName() != null)
				{
					deployedObject.setPath(deployedObject.getName());
				}
				if (this.archive == null)
				{
					this.archive = deployedObject.getName();
					if (this.archive != null && !this.archive.endsWith(".zip"))
					{
						this.archive += ".zip";
					}
				}
			}
			else if (target == 19)
			{
				deployedObject.setType("external-config");
			}
			else if (target == 20)
			{
				deployedObject.setType("cep-config");
			}
		}
        
        // -path overrides every path worked out above; other targets have no deployed object.
        if (path!=null && deployedObject!=null)
        {
        	deployedObject.setPath(path);
        }

		if (isDebug())
		{
			LogUtil.logDebug("deployedObject = '" + deployedObject + "'");
		}

		// Checked only here, after the shortcut targets above have returned.
		if (operation == -1)
		{
			throw new IllegalArgumentException("operation not supported");
		}

		if (target == -1)
		{
			throw new IllegalArgumentException("target not supported");
		}

		switch (target)
		{
			case 0: // server
				if (operation == 1)
				{
					ZenvizoServer conf = (ZenvizoServer) FileUtility.ReadFromXml(new File(fileName));
					setZenvizoServer(conf);
				}
				else if (operation == 0)
				{
					ZenvizoServer conf = getZenvizoServer();

					String xml = FileUtility.ToXml(conf);
					
					if (fileName != null)
					{
						FileUtility.WriteFile(new File(fileName), xml);
					}
					else
					{
						System.out.println(xml);
					}
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;
				
			case 1: // principals
				if (operation == 1)
				{
					Principals conf = (Principals) FileUtility.ReadFromXml(new File(fileName));
					if (name == null)
					{
						long t = setPrincipals(conf);
						System.out.println(t);
					}
					else
					{
						String md5 = setPrincipals(name, conf);
						System.out.println(md5);
					}
				}
				else if (operation == 0)
				{
					Principals principal;

					if (name == null)
					{
						principal = getPrincipals();
					}
					else
					{
						principal = getPrincipals(name);
					}

					String xml = FileUtility.ToXml(principal);
					
					if (fileName != null)
					{
						FileUtility.WriteFile(new File(fileName), xml);
					}
					else
					{
						System.out.println(xml);
					}
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;

			case 2: // modules
				if (operation == 0)
				{
					DeployedModules conf = getDeployedModules();
					String xml = FileUtility.ToXml(conf);
					
					if (fileName != null)
					{
						FileUtility.WriteFile(new File(fileName), xml);
					}
					else
					{
						System.out.println(xml);
					}
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;

			case 3: // resources
				if (operation == 1)
				{
					Resources conf = (Resources) FileUtility.ReadFromXml(new File(fileName));
					setResources(conf);
				}
				else if (operation == 0)
				{
					Resources conf = getResources();
					String xml = FileUtility.ToXml(conf);
					
					if (fileName != null)
					{
						FileUtility.WriteFile(new File(fileName), xml);
					}
					else
					{
						System.out.println(xml);
					}
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;
				
			case 4: // licenses
				if (operation == 1)
				{
					LicenseServerConfig conf = (LicenseServerConfig) FileUtility.ReadFromXml(new File(fileName), 
						new LicenseServerConfig());
					setLicenseConfig(conf);
				}
				else if (operation == 0)
				{
					LicenseServerConfig conf = getLicenseConfig();
					String xml = FileUtility.ToXml(conf);
					
					if (fileName != null)
					{
						FileUtility.WriteFile(new File(fileName), xml);
					}
					else
					{
						System.out.println(xml);
					}
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;

			case 5: // jms server
				if (operation == 1)
				{
					JmsServer conf = (JmsServer) FileUtility.ReadFromXml(new File(fileName));
					setJmsServer(conf);
				}
				else if (operation == 0)
				{
					JmsServer conf = getJmsServer();
					String xml = FileUtility.ToXml(conf);
					
					if (fileName != null)
					{
						FileUtility.WriteFile(new File(fileName), xml);
					}
					else
					{
						System.out.println(xml);
					}
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;

			case 6: // scheduler
				if (operation == 1)
				{
					QuartzServerConfig conf = (QuartzServerConfig) FileUtility.ReadFromXml(new File(fileName), 
						new QuartzServerConfig());
					setQuartzServerConfig(conf);
				}
				else if (operation == 0)
				{
					QuartzServerConfig conf = getQuartzServerConfig();
					String xml = FileUtility.ToXml(conf);
					
					if (fileName != null)
					{
						FileUtility.WriteFile(new File(fileName), xml);
					}
					else
					{
						System.out.println(xml);
					}
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;

			case 14: // fail over
				if (operation == 1)
				{
					FailOverConfig conf = (FailOverConfig) FileUtility.ReadFromXml(new File(fileName));
					setFailOverConfig(conf);
				}
				else if (operation == 0)
				{
					FailOverConfig conf = getFailOverConfig();
					String xml = FileUtility.ToXml(conf);
					
					if (fileName != null)
					{
						FileUtility.WriteFile(new File(fileName), xml);
					}
					else
					{
						System.out.println(xml);
					}
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;

			case 16: // non jeefs resources
				if (operation == 1)
				{
					Resources conf = (Resources) FileUtility.ReadFromXml(new File(fileName));
					setNonJeefsResources(conf);
				}
				else if (operation == 0)
				{
					// Reading uses the same call as target 3, so it returns the full resources
					// configuration.
					Resources conf = getResources();
					String xml = FileUtility.ToXml(conf);
					
					if (fileName != null)
					{
						FileUtility.WriteFile(new File(fileName), xml);
					}
					else
					{
						System.out.println(xml);
					}
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;

			case 17: // global resources
				if (operation == 1)
				{
					Resources conf = (Resources) FileUtility.ReadFromXml(new File(fileName));
					setGlobalResources(conf);
				}
				else if (operation == 0)
				{
					Resources conf = getResources();
					String xml = FileUtility.ToXml(conf);
					
					if (fileName != null)
					{
						FileUtility.WriteFile(new File(fileName), xml);
					}
					else
					{
						System.out.println(xml);
					}
				}
				else if (operation == 3)
				{
					Resources conf = (Resources) FileUtility.ReadFromXml(new File(fileName));
					removeGlobalResources(conf);
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;

			case 7: // application
			case 15: // process
				switch (operation)
				{
					case 1:
					case 2:
					{
						String[] errors;
						if (operation == 1)
						{
							errors = putDeployedObject(deployedObject, this.archive);
						}
						else
						{
							errors = updateDeployedObject(deployedObject, this.archive);
						}

						// Errors from checkApplication are shown and the user is asked on stdin.
						// Only "y" or "Y" commits; anything else, including end of input, rolls
						// back. -F skips the prompt and commits. Processes commit with
						// "commitProcess" rather than "commit".
						if (errors != null && !forceDeploy)
						{
							System.out.println("Deployment errors :");
							for (int i = 0; i < errors.length; i++)
							{
								System.out.println("\t" + errors[i]);
							}
							System.out.print("Do you want to proceed anyway (y/N) ? ");
							BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
							String line = stdin.readLine();
							if ("y".equalsIgnoreCase(line))
							{
								if(target==15)
								{
									commitProcess();
								}
								else
								{
									commitApplication();
								}
							}
							else
							{
								rollbackApplication();
							}
						}
						else
						{
							if(target==15)
							{
								commitProcess();
							}
							else
							{
								commitApplication();
							}
						}
						} 
						break;

					case 0:
						getDeployedObject(deployedObject, this.archive);
						break;

					case 3:
						deleteDeployedObject(deployedObject);
						break;

					default:
						break;
				}
				break;

			case 8: // resource adapter
			case 9: // web service
			case 10: // library
			case 12: // shared library
            case 11: // classes
            case 13: // shared classes
			case 20: // cep config
				{
					// Listings are printed and return before any command is opened.
					if ((target == 10
							|| target == 12
                            || target == 11
                            || target == 13)
							&& operation == 4)
					{
						String[] list = null;
						if (target == 10)
						{
							list = listLibrary();
						}
                        else if (target == 11)
                        {
                            list = listClasses();
                        }
                        else if (target == 12)
                        {
                            list = listSharedLibrary();
                        }
                        else if (target == 13)
                        {
                            list = listSharedClasses();
                        }
						for (int i = 0; list != null && i < list.length; i++)
						{
							System.out.println(list[i]);
						}
						return;
					}

					// other operations transfer the archive content
					deployment.startCommand(deployedObject, operationName[operation]);

					byte[] buf = new byte[32768];
					int n;

					switch (operation)
					{
						case 0:
							// A CEP read without -a is saved as CepConfig.zip in the working
							// directory.
							if (target == 20 && archive == null)
							{
								archive = "CepConfig.zip";
							}
							// read until nothing is available
							FileOutputStream fos = new FileOutputStream(archive);
							while ((n = deployment.available()) > 0)
							{
								// read the 32K buffer
								buf = deployment.read();
								fos.write(buf, 0, n);
								fos.flush();
							}
							fos.close();
							break;

						case 1:
						case 2:
							FileInputStream fis = new FileInputStream(this.archive);
							while ((n = fis.read(buf, 0, 32768)) > 0)
							{
								deployment.write(buf, 0, n);
							}
							break;
							
						default:
							break;
					}
					deployment.endCommand("commit");
					break;
				}
				
			case 18: // text-properties
			{
				// text-properties always go through the single object "text-properties.zip",
				// whatever -n says.
				DeployedObject dep = new DeployedObject();
				dep.setCustomerDomain(getCustomerDomain());
				dep.setType("text-properties");
				dep.setName("text-properties.zip");

				if (operation == 1)
				{
					File ar = new File(this.archive);
					// -F sends -1 as last-modified instead of the archive's own modification time.
					if (forceDeploy)
						dep.setLastModified(-1);
					else
						dep.setLastModified(ar.lastModified());
					putDeployedObject(dep, this.archive);
					commitApplication();
				}
				else if (operation == 0)
				{
					getDeployedObject(dep, this.archive);
				}
				else
				{
					throw new UnsupportedOperationException();
				}
				break;
			}

            case 19: // external config
            {
                reloadExternal(name);
                break;
            }

			default:
				throw new UnsupportedOperationException();
		}

	}

	// Recupere les options
	private void getOpt(String args[])
	{
		// An option given as the last argument has no value and is skipped; unknown arguments are
		// ignored.
		for (int i = 0; i < args.length; i++)
		{
			if ("-U".equals(args[i]) || "-url".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					url = args[i];
					continue;
				}
			}

			if ("-u".equals(args[i]) || "-user".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					user = args[i];
					continue;
				}
			}

			if ("-p".equals(args[i]) || "-password".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					password = args[i];
					continue;
				}
			}

			if ("-c".equals(args[i]) || "-customerDomain".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					customerDomain = args[i];
					continue;
				}
			}

			if ("-o".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					String s = args[i];
					for (int j = 0; j < operationName.length; j++)
					{
						if (s.equals(operationName[j]))
						{
							operation = j;
							break;
						}
					}
					if (operation == -1)
					{
						throw new IllegalArgumentException(s + ": unsupported operation");
					}
					continue;
				}
			}

			if ("-t".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					String s = args[i];
					// "all" sets the all flag instead of a target, and processAll then chooses the
					// targets itself.
					if ("all".equalsIgnoreCase(s) == false)
					{
						for (int j = 0; j < targetName.length; j++)
						{
							if (s.equals(targetName[j]))
							{
								target = j;
								break;
							}
						}
						if (target == -1)
						{
							throw new IllegalArgumentException(s + ": unsupported target");
						}
						continue;
					}
					else
					{
						all = true;
					}
				}
			}

			if ("-f".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					fileName = args[i];
					continue;
				}
			}
			
			if ("-a".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					archive = args[i];
					continue;
				}
			}

			if ("-n".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					name = args[i];
					continue;
				}
			}

			if ("-x".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					parameter = args[i];
					continue;
				}
			}

			if ("-path".equals(args[i]))
			{
				if (i < args.length - 1)
				{
					i++;
					path = args[i];
					continue;
				}
			}

			// Captures the options seen so far as one step, so steps can be chained: "-o put -t S
			// -f s.xml -T -t R -f r.xml -T". The -n name is not captured, so all steps share the
			// last one given.
			if ("-T".equals(args[i]))
			{
				if (transaction == null)
				{
					transaction = new ArrayList();
				}

				Object entry[] = new Object[5];
				entry[0] = operation;
				entry[1] = target;
				entry[2] = fileName;
				entry[3] = archive;
				entry[4] = path;
				transaction.add(entry);

				continue;
			}

			if ("-F".equals(args[i]))
			{
				forceDeploy = true;
				continue;
			}
			if ("-d".equals(args[i]) || "-debug".equals(args[i]))
			{
				debug = true;
				continue;
			}
		}
	}

	// Opens an ACP session: sets the credentials (with the domain suffix as for RMI), records the
	// local address, then creates the deployment through the ACP stub.
	void connectAcp(String url) throws Exception
	{
		TxContext ctx = new TxContext();

		String realUser = user;
		String cd = getCustomerDomain(); 
		if (cd != null)
		{
			realUser += "@"+cd;
		}
		
		ctx.setUser(realUser);
		ctx.setPassword(password);

		// resolve the local address used to reach the server

		URLParser parsed = new URLParser(url);
		String ipaddr = null;
		InetAddress addr = InetAddress.getByName(parsed.getHost());
		InetSocketAddress iaddr = new InetSocketAddress(addr, parsed.getPort());
		Socket socket = new Socket();
		// The connection attempt gives up after 10,000 ms. Unlike the RMI path, a failure here
		// ends connect with the exception.
		socket.connect(iaddr, 10000);
		ipaddr = socket.getLocalAddress().getHostAddress();
		socket.close();

		if (ipaddr == null)
		{
			ipaddr = InetAddress.getLocalHost().getHostAddress();
		}
		ctx.setIpAddress(ipaddr);

		// load the ACP stub by reflection

		Class homeClass = Class.forName("zenvizo.server.system.deploy.DeploymentHomeAcpStub");
		Class ctorTypes[] =
		{ String.class };
		Constructor constructor = homeClass.getDeclaredConstructor(ctorTypes);
		Object initArgs[] =
		{ url };
		Object home = constructor.newInstance(initArgs);
		Method createMethod = homeClass.getDeclaredMethod("create", (Class[]) null);

		LogUtil.logDebug("trying to connect to URL [" + url + "] as user '" + TxContext.getUser() + "'");
		deployment = (Deployment) createMethod.invoke(home, (Object[]) null);
		deployment.setCustomerDomain(getCustomerDomain());
		// use the ACP mode unless system property DISABLE_DEPLOY_ACP_LIMIT is true
		if (!"true".equals(System.getProperty("DISABLE_DEPLOY_ACP_LIMIT")))
		{
			// When set, the configuration getters and setters use streamed "config-files" commands
			// instead of the *AsString calls.
			isAcpConnect = true;
		}
	}

	void processTransaction() throws Exception
	{
		// All captured steps run inside one server transaction, committed only after every step
		// has returned. The result map lists what was committed.
		String id = beginTransaction();

		for (int i = 0; i < transaction.size(); i++)
		{
			Object entry[] = (Object[]) transaction.get(i);

			operation = ((Integer) entry[0]).intValue();
			target = ((Integer) entry[1]).intValue();
			fileName = (String) entry[2];
			archive = (String) entry[3];
			path = (String) entry[4];

			process();
		}

		java.util.Map map = endTransaction(id, "commit");
		java.util.Iterator it = map.keySet().iterator();

		while (it.hasNext())
		{
			String key = (String) it.next();
			System.out.println(key + " = " + map.get(key));
		}
	}

	// Process *all* the targets of the server definition file
	void processAll() throws Exception
	{
		if (isDebug())
		{
			LogUtil.logDebug("DeployTool.processAll()");
		}

		// Files are written to the working directory. The modules.xml just written is read back to
		// fetch each application, except the one at path zenvizo/server/system, and each resource
		// adapter, as <name>.ear or <name>.rar.
		if (operation == 0) // get
		{
			fileName = "server.xml";
			target = 0;
			process();

			fileName = "principals.xml";
			target = 1;
			process();

			fileName = "modules.xml";
			target = 2;
			process();

			fileName = "resources.xml";
			target = 3;
			process();

			fileName = "license.xml";
			target = 4;
			process();

			fileName = "scheduler.xml";
			target = 6;
			process();

			fileName = "jeefs.xml";
			target = 5;
			process();

			fileName = "fail-over.xml";
			target = 14;
			process();

			DeployedModules dm = (DeployedModules) FileUtility.ReadFromXml(new File("modules.xml"));

			for (int i = 0; i < dm.getDeployedObject().length; i++)
			{
				DeployedObject dob = dm.getDeployedObject()[i];
				if ("application".equals(dob.getType()) && !"zenvizo/server/system".equals(dob.getPath()))
				{
					target = 7;
					name = dob.getName();
					archive = dob.getName() + ".ear";
					process();
				}
				else if ("resourceAdapter".equals(dob.getType()))
				{
					target = 8;
					name = dob.getName();
					archive = dob.getName() + ".rar";
					process();
				}
			}

		}
		else if (operation == 1) // put
		{
			// Restores from the same file set inside one transaction. modules.xml is only read,
			// not sent.
			String id = beginTransaction();

			fileName = "server.xml";
			target = 0;
			process();

			fileName = "principals.xml";
			target = 1;
			process();

			fileName = "resources.xml";
			target = 3;
			process();

			fileName = "license.xml";
			target = 4;
			process();

			fileName = "scheduler.xml";
			target = 6;
			process();

			fileName = "jeefs.xml";
			target = 5;
			process();

			fileName = "fail-over.xml";
			target = 14;
			process();

			DeployedModules dm = (DeployedModules) FileUtility.ReadFromXml(new File("modules.xml"));

			for (int i = 0; i < dm.getDeployedObject().length; i++)
			{
				DeployedObject dob = dm.getDeployedObject()[i];
				// Applications and adapters are first sent as updates. An IllegalArgumentException
				// retries the same module as a first-time put.
				try
				{
					if ("application".equals(dob.getType()) && !"zenvizo/server/system".equals(dob.getPath()))
					{
						target = 7;
						name = dob.getName();
						archive = dob.getName() + ".ear";
						operation = 2;
						process();
					}
					else if ("resourceAdapter".equals(dob.getType()))
					{
						target = 8;
						name = dob.getName();
						archive = dob.getName() + ".rar";
						operation = 2;
						process();
					}
				}
				catch (IllegalArgumentException iae)
				{
					operation = 1;
					process();
				}
			}

			java.util.Map map = endTransaction(id, "commit");
			java.util.Iterator it = map.keySet().iterator();

			while (it.hasNext())
			{
				String key = (String) it.next();
				System.out.println(key + " = " + map.get(key));
			}
		}
	}

	/**
	 * standalone main execution of the DeployTool
	 * @param argv
	 * @throws Exception
	 */
	public static void main(String[] argv) throws Exception
	{
		if (argv.length == 0)
		{
			printUsage();
			return;
		}
		for (int i = 0; i < argv.length; i++)
		{
			// -? or --help anywhere prints usage and stops before parsing.
			if ("-?".equals(argv[i]) || "--help".equals(argv[i]))
			{
				printUsage();
				return;
			}
		}

		DeployTool dt = new DeployTool(argv);

		try
		{
			dt.connect();

			if (dt.all)
			{
				dt.processAll();
			}
			else
			{
				if (dt.transaction == null)
				{
					dt.process();
				}
				else
				{
					// transaction
					dt.processTransaction();
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// Only the message "no args" prints usage; other argument errors are just logged.
			if (e.getMessage().equals("no args"))
			{
				printUsage();
			}
			else
			{
				LogUtil.logDebug(e.toString());
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			LogUtil.logDebug("Please re-synchronize: " + e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The session and any SSH tunnel are closed whatever happened before.
			try
			{
				dt.disconnect();
			}
			catch (Exception ie)
			{}
		}
	}

    public boolean isDebug()
    {
    	// ENABLE_DEPLOY_DEBUG set to "true" turns debug on regardless of the flag.
    	if("true".equals(System.getProperty("ENABLE_DEPLOY_DEBUG")))
    	{
    		return true;
    	}
        return debug;
    }

    public void setDebug(boolean debug)
    {
    	// system property has precedence
        this.debug = debug;
    }
}
