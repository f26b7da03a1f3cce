/*
 * Holds the connectors deployed from one connector descriptor and finds one by jndi name.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * Descripteur META-INF/zenvizo-ra.xml d'un connecteur : ses connecteurs d&#233;ploy&#233;s.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ZenvizoRa {
	RtConnector[] rtConnector;

	public RtConnector[] getRtConnector() {
		return rtConnector;
	}

	public void setRtConnector(RtConnector[] rtConnector) {
		this.rtConnector = rtConnector;
	}

	/**
	 * @return the connector deployed under that jndi name, null if none
	 */
	public RtConnector getRtConnector(String jndiName) {
		// Exact, case-sensitive match and first match wins; a null array gives null and a null
		// jndiName throws NullPointerException.
		for (int i = 0; rtConnector != null && i < rtConnector.length; i++) {
			if (jndiName.equals(rtConnector[i].getJndiName())) {
				return rtConnector[i];
			}
		}
		return null;
	}
}
