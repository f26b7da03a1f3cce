// Stand-in (stubs/): the client side of the application server's ACP connector, which this project lacks.
package zenvizo.server.system.deploy;

import java.rmi.registry.LocateRegistry;

import zenvizo.util.ClassVersion;
import zenvizo.util.URLParser;

/**
 * STAND-IN (stubs/) for the client side of the ACP connector (acp:// and http(s):// URLs of
 * DeployTool). It reaches the deploy server stand-in (DeployServer) through the RMI registry at the
 * URL's host and port, under mgmt/Deploy.
 */
@ClassVersion(date="15/12/2026", reason="stand-in")
public class DeploymentHomeAcpStub {
	String url;

	public DeploymentHomeAcpStub(String url) {
		this.url = url;
	}

	public Deployment create() throws Exception {
		URLParser parsed = new URLParser(url);
		DeploymentHome home = (DeploymentHome) LocateRegistry.getRegistry(parsed.getHost(), parsed.getPort()).lookup("mgmt/Deploy");
		return home.create();
	}
}
