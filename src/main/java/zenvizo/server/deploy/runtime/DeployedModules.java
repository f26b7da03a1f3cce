/*
 * Holds the array of objects deployed on the server, null when none are set.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * Modules d&#233;ploy&#233;s du serveur (modules.xml).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DeployedModules {
	DeployedObject[] deployedObject;

	public DeployedObject[] getDeployedObject() {
		return deployedObject;
	}

	public void setDeployedObject(DeployedObject[] deployedObject) {
		this.deployedObject = deployedObject;
	}
}
