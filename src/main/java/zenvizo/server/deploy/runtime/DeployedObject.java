/*
 * Describes one deployed object, its type, name, path, customer domain and modification time, and
 * formats it for display. It is serializable so it can go as a remote call argument.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * Objet d&#233;ploy&#233; sur le serveur (application, connecteur, librairie...), argument des commandes distantes.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DeployedObject implements java.io.Serializable {
	String type;
	String name;
	String path;
	String customerDomain;
	/**
	 * Kept as a long, 0 until set.
	 */
	long lastModified;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCustomerDomain() {
		return customerDomain;
	}

	public void setCustomerDomain(String customerDomain) {
		this.customerDomain = customerDomain;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String toString() {
		// Type "ear", domain "dom1", name "app" and path "/d/app.ear" give "ear:dom1 app
		// (/d/app.ear)"; a null domain gives "ear:app (/d/app.ear)".
		return type + ":" + (customerDomain == null ? "" : customerDomain + " ") + name + " (" + path + ")";
	}
}
