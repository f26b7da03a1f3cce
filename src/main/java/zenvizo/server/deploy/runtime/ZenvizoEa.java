/*
 * Root of an application descriptor: it holds the enterprise applications described in it, null
 * when none are set.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * Descripteur META-INF/zenvizo-ea.xml d'une archive .ear.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ZenvizoEa {
	EnterpriseApplication[] enterpriseApplication;

	public EnterpriseApplication[] getEnterpriseApplication() {
		return enterpriseApplication;
	}

	public void setEnterpriseApplication(EnterpriseApplication[] enterpriseApplication) {
		this.enterpriseApplication = enterpriseApplication;
	}
}
