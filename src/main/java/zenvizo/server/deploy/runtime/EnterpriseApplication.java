/*
 * Holds one application from an application descriptor: its name and its ejb-jar modules, which
 * may be null.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * Application d&#233;crite par zenvizo-ea.xml.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class EnterpriseApplication {
	String applicationName;
	RtEjbJar[] rtEjbJar;

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public RtEjbJar[] getRtEjbJar() {
		return rtEjbJar;
	}

	public void setRtEjbJar(RtEjbJar[] rtEjbJar) {
		this.rtEjbJar = rtEjbJar;
	}
}
