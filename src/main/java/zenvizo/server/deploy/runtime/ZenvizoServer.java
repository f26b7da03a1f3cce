/*
 * Holds the server configuration, for now its RMI registry part, either left empty or filled from
 * an XML file when constructed.
 */
package zenvizo.server.deploy.runtime;

import java.io.File;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileUtility;

/**
 * Configuration du serveur (server.xml).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ZenvizoServer {
	RmiObjectRegistry rmiObjectRegistry;

	public RmiObjectRegistry getRmiObjectRegistry() {
		return rmiObjectRegistry;
	}

	public void setRmiObjectRegistry(RmiObjectRegistry rmiObjectRegistry) {
		this.rmiObjectRegistry = rmiObjectRegistry;
	}

	/**
	 * Leaves rmiObjectRegistry null.
	 */
	public ZenvizoServer() {
	}

	/**
	 * Lit la configuration du fichier donn&#233;.
	 */
	public ZenvizoServer(String xmlPath) throws Exception {
		// Fills this object's fields from the file; any read or parse failure reaches the caller
		// as an exception.
		FileUtility.ReadFromXml(new File(xmlPath), this);
	}
}
