/*
 * STAND-IN: the product's application server, which deploys the REST web apps, is not in this
 * project. No REST web app is deployed here, so the list of their servlet paths is never filled.
 */
package zenvizo.server;

import zenvizo.util.ClassVersion;

@ClassVersion(date="15/12/2026", reason="stand-in")
public class DynamicWebAppManager {

	/**
	 * @return the servlet paths of the deployed REST web apps, null when not filled
	 */
	public static String[] getServletPath() {
		return null;
	}
}
