// Stand-in (stubs/): the deploy service of the application server, which this project lacks.
package zenvizo.server.system.deploy;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import zenvizo.util.ClassVersion;

/**
 * STAND-IN (stubs/) for the deploy service of the project's application server, which this project
 * lacks. It starts an RMI registry on 127.0.0.1 at the port of the setting zenvizo.deploy.port
 * (default 1099) and binds mgmt/Deploy to a DeploymentHome whose sessions (DeploymentImpl) keep
 * each configuration as an XML file and each archive as a file under the folder of the setting
 * zenvizo.deploy.dir (default deploy-server). No authentication is made.
 */
@ClassVersion(date="15/12/2026", reason="stand-in")
public class DeployServer extends UnicastRemoteObject implements DeploymentHome {
	static final RMIServerSocketFactory LOCAL = new RMIServerSocketFactory() {
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
	};

	File base;

	DeployServer(File base) throws RemoteException {
		super(0, null, LOCAL);
		this.base = base;
	}

	public Deployment create() throws RemoteException {
		return new DeploymentImpl(base, LOCAL);
	}

	/**
	 * Starts the registry on 127.0.0.1:port with mgmt/Deploy bound over the folder.
	 */
	public static Registry start(File base, int port) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		base.mkdirs();
		Registry registry = LocateRegistry.createRegistry(port, null, LOCAL);
		registry.rebind("mgmt/Deploy", new DeployServer(base));
		return registry;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("zenvizo.deploy.port", "1099"));
		File base = new File(System.getProperty("zenvizo.deploy.dir", "deploy-server"));
		start(base, port);
		System.out.println("DeployServer: rmi://127.0.0.1:" + port + "/mgmt/Deploy over " + base.getAbsolutePath());
	}
}
