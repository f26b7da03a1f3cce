// Stand-in (stubs/): a session of the deploy service stand-in (see DeployServer).
package zenvizo.server.system.deploy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import zenvizo.server.deploy.runtime.DeployedObject;
import zenvizo.util.ClassVersion;

/**
 * STAND-IN (stubs/): one session of the deploy server stand-in (see DeployServer). Configurations
 * are files under conf/, archives under apps/, connectors/, websvcs-res/, lib/, slib/, classes/,
 * sclasses/, cep/ of the folder (of domains/&lt;cd&gt;/ for a customer domain). Inside a transaction
 * the writes are kept in memory until endTransaction commits them; rollback, or a session removed
 * with its transaction open, drops them.
 */
@ClassVersion(date="15/12/2026", reason="stand-in")
public class DeploymentImpl extends UnicastRemoteObject implements Deployment {
	static final Object lock = new Object();
	static final int BLOCK = 32768;

	File base;
	String customerDomain;
	// commande en cours
	DeployedObject cmdObject;
	String cmdOp;
	String cmdPath;
	ByteArrayOutputStream received;
	byte[] toSend;
	int sent;
	// transaction en cours : chemin -> contenu (null pour une suppression)
	String txId;
	LinkedHashMap<String, byte[]> tx;

	DeploymentImpl(File base, RMIServerSocketFactory ssf) throws RemoteException {
		super(0, null, ssf);
		this.base = base;
	}

	byte[] load(String path) throws RemoteException {
		if (tx != null && tx.containsKey(path))
			return tx.get(path);
		File f = new File(base, path);
		try {
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		} catch (Exception e) {
			throw new RemoteException(path, e);
		}
	}

	void store(String path, byte[] content) throws RemoteException {
		if (tx != null) {
			tx.put(path, content);
			return;
		}
		File f = new File(base, path);
		synchronized (lock) {
			try {
				if (content == null) {
					f.delete();
				} else {
					f.getParentFile().mkdirs();
					Files.write(f.toPath(), content);
				}
			} catch (Exception e) {
				throw new RemoteException(path, e);
			}
		}
	}

	String[] getLines(String path) throws RemoteException {
		byte[] b = load(path);
		return b == null ? null : new String(b).split("\n", -1);
	}

	long setLines(String path, String[] lines) throws RemoteException {
		store(path, String.join("\n", lines).getBytes());
		return System.currentTimeMillis();
	}

	String root(String cd) {
		return cd == null ? "" : "domains/" + cd + "/";
	}

	// chemin du fichier d'un objet deploye
	String pathOf(DeployedObject o) {
		String r = root(o.getCustomerDomain());
		String t = o.getType();
		if ("application".equals(t))
			return r + "apps/" + o.getName() + ".ear";
		if ("resourceAdapter".equals(t))
			return r + "connectors/" + o.getName() + ".rar";
		if ("webservice".equals(t))
			return r + "websvcs-res/" + o.getName() + ".jar";
		// librairies et classes : des .jar, l'extension s'ajoute si le nom ne l'a pas
		String jar = o.getPath() + (String.valueOf(o.getPath()).endsWith(".jar") ? "" : ".jar");
		if ("library".equals(t))
			return r + "lib/" + jar;
		if ("slibrary".equals(t))
			return "slib/" + jar;
		if ("classes".equals(t))
			return r + "classes/" + jar;
		if ("sclasses".equals(t))
			return "sclasses/" + jar;
		if ("cep-config".equals(t))
			return r + "cep-config.zip"; // toute la configuration CEP, quel que soit le nom
		if ("config-files".equals(t) || "text-properties".equals(t))
			return root(o.getCustomerDomain() == null ? customerDomain : o.getCustomerDomain()) + "conf/" + o.getName();
		if ("customer-domain".equals(t))
			return "conf/customer-domains/" + o.getName() + ".xml";
		throw new IllegalArgumentException(t + ": unknown object type");
	}

	public void setCustomerDomain(String customerDomain) {
		this.customerDomain = customerDomain;
	}

	public void remove() throws RemoteException {
		tx = null;
		txId = null;
		unexportObject(this, true);
	}

	public String isAdmin() {
		// the stand-in makes no authentication: every session is an administrator
		return "true";
	}

	public void startCommand(DeployedObject dobj, String operation) throws RemoteException {
		cmdObject = dobj;
		cmdOp = operation;
		received = new ByteArrayOutputStream();
		toSend = null;
		sent = 0;
		if ("list".equals(operation)) {
			String dir = pathOf(dobj);
			String[] names = new File(base, dir.substring(0, dir.lastIndexOf('/'))).list();
			if (names == null)
				names = new String[0];
			Arrays.sort(names);
			toSend = String.join("\n", names).getBytes();
			return;
		}
		cmdPath = pathOf(dobj);
		boolean exists = load(cmdPath) != null;
		if ("get".equals(operation) || "delete".equals(operation) || "update".equals(operation)) {
			if (!exists)
				throw new IllegalArgumentException(dobj.getType() + " " + dobj.getName() + " is not deployed");
			if ("get".equals(operation))
				toSend = load(cmdPath);
		} else if (!"put".equals(operation)) {
			throw new UnsupportedOperationException(operation);
		}
	}

	public int available() {
		return toSend == null ? 0 : Math.min(BLOCK, toSend.length - sent);
	}

	public byte[] read() {
		int n = available();
		byte[] b = Arrays.copyOfRange(toSend, sent, sent + n);
		sent += n;
		return b;
	}

	public void write(byte[] buf, int off, int len) {
		received.write(buf, off, len);
	}

	public void endCommand(String command) throws RemoteException {
		try {
			if ("rollback".equals(command) || cmdOp == null)
				return;
			if ("put".equals(cmdOp) || "update".equals(cmdOp))
				store(cmdPath, received.toByteArray());
			else if ("delete".equals(cmdOp))
				store(cmdPath, null);
		} finally {
			cmdOp = null;
			received = null;
			toSend = null;
		}
	}

	/**
	 * Checks the received .ear: META-INF/zenvizo-ea.xml present, each rt-ejb-jar it names held by
	 * the archive, and no application of the same name already there for a put.
	 */
	public String[] checkApplication() throws RemoteException {
		ArrayList<String> errors = new ArrayList<String>();
		if ("put".equals(cmdOp) && new File(base, cmdPath).isFile())
			errors.add("application " + cmdObject.getName() + " is already deployed");
		byte[] ea = null;
		ArrayList<String> entries = new ArrayList<String>();
		try {
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(received.toByteArray()));
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				entries.add(ze.getName());
				if ("META-INF/zenvizo-ea.xml".equals(ze.getName()))
					ea = zis.readAllBytes();
			}
			if (ea == null) {
				errors.add("META-INF/zenvizo-ea.xml not found");
			} else {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(ea));
				NodeList jars = doc.getElementsByTagName("rt-ejb-jar");
				for (int i = 0; i < jars.getLength(); i++) {
					NodeList n = ((org.w3c.dom.Element) jars.item(i)).getElementsByTagName("name");
					String name = n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
					if (!entries.contains(name))
						errors.add("module " + name + " not found in the archive");
				}
			}
		} catch (Exception e) {
			errors.add(e.toString());
		}
		return errors.isEmpty() ? null : errors.toArray(new String[errors.size()]);
	}

	public String getInfo(String type, String name) throws RemoteException {
		DeployedObject o = new DeployedObject();
		o.setType(type);
		o.setName(name);
		byte[] b = load(pathOf(o));
		return b == null ? null : new String(b);
	}

	public String beginTransaction() {
		if (tx != null)
			throw new IllegalStateException("transaction " + txId + " already started");
		tx = new LinkedHashMap<String, byte[]>();
		txId = UUID.randomUUID().toString();
		return txId;
	}

	public Map endTransaction(String id, String command) throws RemoteException {
		if (tx == null || !id.equals(txId))
			throw new IllegalStateException("no transaction " + id);
		LinkedHashMap<String, byte[]> done = tx;
		tx = null;
		txId = null;
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		if (!"commit".equals(command))
			return map;
		for (Map.Entry<String, byte[]> e : done.entrySet()) {
			store(e.getKey(), e.getValue());
			map.put(e.getKey(), e.getValue() == null ? "deleted" : e.getValue().length + " bytes");
		}
		return map;
	}

	String conf(String name) {
		return root(customerDomain) + "conf/" + name;
	}

	public String[] getZenvizoServerAsString() throws RemoteException {
		return getLines(conf("server.xml"));
	}

	public long setZenvizoServerAsString(String[] xml) throws RemoteException {
		return setLines(conf("server.xml"), xml);
	}

	public String[] getPrincipalsAsString() throws RemoteException {
		return getLines(conf("principals.xml"));
	}

	public String[] getPrincipalsAsString(String name) throws RemoteException {
		return getLines(conf("principals/" + name + ".xml"));
	}

	public long setPrincipalsAsString(String[] xml) throws RemoteException {
		return setLines(conf("principals.xml"), xml);
	}

	public String setPrincipalsAsString(String name, String[] xml) throws RemoteException {
		setLines(conf("principals/" + name + ".xml"), xml);
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(load(conf("principals/" + name + ".xml"))))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RemoteException(name, e);
		}
	}

	/**
	 * The applications and resource adapters held by the folder, as a deployed-modules document.
	 */
	public String[] getDeployedModulesAsString() {
		StringBuilder sb = new StringBuilder("<deployed-modules>\n");
		String[][] kinds = { { "apps", ".ear", "application", "apps/" }, { "connectors", ".rar", "resourceAdapter", "connectors/" } };
		for (String[] k : kinds) {
			String[] names = new File(base, root(customerDomain) + k[0]).list();
			for (int i = 0; names != null && i < names.length; i++) {
				if (!names[i].endsWith(k[1]))
					continue;
				String n = names[i].substring(0, names[i].length() - k[1].length());
				sb.append("  <deployed-object>\n    <type>").append(k[2]).append("</type>\n    <name>").append(n)
						.append("</name>\n    <path>").append(k[3]).append(n).append("</path>\n  </deployed-object>\n");
			}
		}
		return sb.append("</deployed-modules>").toString().split("\n");
	}

	public String[] getResourcesAsString() throws RemoteException {
		return getLines(conf("resources.xml"));
	}

	public long setResourcesAsString(String[] xml) throws RemoteException {
		return setLines(conf("resources.xml"), xml);
	}

	public long setNonJeefsResourcesAsString(String[] xml) throws RemoteException {
		return setLines(conf("non-jeefs-resources.xml"), xml);
	}

	public long setGlobalResourcesAsString(String[] xml) throws RemoteException {
		return setLines("conf/global-resources.xml", xml);
	}

	public long removeGlobalResourcesAsString(String[] xml) throws RemoteException {
		store("conf/global-resources.xml", null);
		return System.currentTimeMillis();
	}

	public String[] getSystemWidgetsAsString() throws RemoteException {
		return getLines(conf("system-widgets.xml"));
	}

	public long setSystemWidgetsAsString(String[] xml) throws RemoteException {
		return setLines(conf("system-widgets.xml"), xml);
	}

	public String[] getTemplateWidgetsAsString() throws RemoteException {
		return getLines(conf("template-widgets.xml"));
	}

	public long setTemplateWidgetsAsString(String[] xml) throws RemoteException {
		return setLines(conf("template-widgets.xml"), xml);
	}

	public String[] getLicenseConfigAsString() throws RemoteException {
		return getLines(conf("license.xml"));
	}

	public long setLicenseConfigAsString(String[] xml) throws RemoteException {
		return setLines(conf("license.xml"), xml);
	}

	public String[] getJmsServerConfigAsString() throws RemoteException {
		return getLines(conf("jeefs.xml"));
	}

	public long setJmsServerConfigAsString(String[] xml) throws RemoteException {
		return setLines(conf("jeefs.xml"), xml);
	}

	public String[] getQuartzServerConfigAsString() throws RemoteException {
		return getLines(conf("scheduler.xml"));
	}

	public long setQuartzServerConfigAsString(String[] xml) throws RemoteException {
		return setLines(conf("scheduler.xml"), xml);
	}

	public String[] getFailOverConfigAsString() throws RemoteException {
		return getLines(conf("fail-over.xml"));
	}

	public long setFailOverConfigAsString(String[] xml) throws RemoteException {
		return setLines(conf("fail-over.xml"), xml);
	}

	String cep(String what, String name) {
		return root(customerDomain) + "cep/" + what + "/" + name + ".xml";
	}

	/**
	 * The CEP objects as what:name, the models only when includeModel is set.
	 */
	public String[] listCepConfigAsString(boolean includeModel) {
		ArrayList<String> l = new ArrayList<String>();
		File[] whats = new File(base, root(customerDomain) + "cep").listFiles(File::isDirectory);
		for (int i = 0; whats != null && i < whats.length; i++) {
			if (!includeModel && "model".equals(whats[i].getName()))
				continue;
			String[] names = whats[i].list();
			Arrays.sort(names);
			for (String n : names)
				l.add(whats[i].getName() + ":" + n.substring(0, n.length() - 4));
		}
		return l.toArray(new String[l.size()]);
	}

	public String[] getCepObjectAsString(String what, String name) throws RemoteException {
		String[] t = getLines(cep(what, name));
		if (t == null)
			throw new IllegalArgumentException(what + ":" + name + " not found");
		return t;
	}

	public void setCepObjectAsString(String what, String name, boolean check, String[] xml) throws RemoteException {
		setLines(cep(what, name), xml);
	}

	public void deleteCepObject(String what, String name) throws RemoteException {
		getCepObjectAsString(what, name);
		store(cep(what, name), null);
	}

	/**
	 * Re-reads every CEP object; one that is no well-formed XML fails the reload.
	 */
	public void reloadCEP() throws RemoteException {
		for (String o : listCepConfigAsString(true)) {
			String[] wn = o.split(":", 2);
			try {
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(base, cep(wn[0], wn[1])));
			} catch (Exception e) {
				throw new IllegalStateException(o + ": " + e.getMessage());
			}
		}
	}

	public String setParameter(String name, String value) throws RemoteException {
		File f = new File(base, "conf/parameters.properties");
		synchronized (lock) {
			try {
				Properties p = new Properties();
				if (f.isFile()) {
					FileInputStream in = new FileInputStream(f);
					p.load(in);
					in.close();
				}
				Object old = p.setProperty(name, value);
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f);
				p.store(out, null);
				out.close();
				return (String) old;
			} catch (Exception e) {
				throw new RemoteException(name, e);
			}
		}
	}

	/**
	 * Commands of the stand-in: "list" gives the files the folder holds.
	 */
	public Object command(String target, String name) throws RemoteException {
		if (!"list".equals(name))
			throw new IllegalArgumentException(name + ": unknown command");
		try {
			ArrayList<String> l = new ArrayList<String>();
			Files.walk(base.toPath()).filter(Files::isRegularFile).forEach(p -> l.add(base.toPath().relativize(p).toString()));
			return l;
		} catch (Exception e) {
			throw new RemoteException(name, e);
		}
	}

	public void reloadExternal(String impl) {
		try {
			Class.forName(impl);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(impl + ": external component not found");
		}
	}

	public String[] getFileContent(String name) throws RemoteException {
		String[] t = getLines(name);
		if (t == null)
			throw new IllegalArgumentException(name + ": no such file");
		return t;
	}

	public void setFileContent(String name, String[] content) throws RemoteException {
		setLines(name, content);
	}
}
