/*
 * STAND-IN: a process's REST (CXF) server of the product's process runtime, which is not in this
 * project. It only holds what LifeCycleManager gives for it: its url and its provider class.
 */
package zenvizo.rest;

import zenvizo.util.ClassVersion;

@ClassVersion(date="15/12/2026", reason="stand-in")
public class Server {

	private final String url;
	private final String providerClass;

	public Server(String url, String providerClass) {
		this.url = url;
		this.providerClass = providerClass;
	}

	public String getUrl() {
		return url;
	}

	public String getProviderClass() {
		return providerClass;
	}

	public String toString() {
		return url + " " + providerClass;
	}
}
