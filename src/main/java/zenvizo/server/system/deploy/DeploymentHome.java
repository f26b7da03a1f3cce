package zenvizo.server.system.deploy;

import java.rmi.Remote;
import java.rmi.RemoteException;

import zenvizo.util.ClassVersion;

/**
 * Home distant du service de d&#233;ploiement, publi&#233; sous mgmt/Deploy.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DeploymentHome extends Remote {
	/**
	 * Ouvre une session de d&#233;ploiement.
	 */
	Deployment create() throws RemoteException;
}
