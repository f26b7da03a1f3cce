/*
 * Holds the name of a customer domain and writes itself out through FileUtility.ToXml.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;

/**
 * Configuration d'un domaine client.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class CustomerDomain {
	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toXml() {
		return FileUtility.ToXml(this);
	}
}
