/*
 * Wraps the Ftp tool for one endpoint of a gateway. The constructor copies the selected
 * FtpEndpointDefinition into Ftp; callers then connect, list and disconnect. The debug settings
 * are passed on to Ftp and also control this class's own connection messages.
 */
package zenvizo.jms.gw;

import java.io.IOException;
import java.io.PrintWriter;

import zenvizo.tools.Ftp;
import zenvizo.util.ClassVersion;

/**
 * Client FTP/FTPS d'une passerelle : le point FtpEndpointDefinition de lecture (mode 1) ou
 * d'&#233;criture (mode 2), par l'outil Ftp.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class FtpClient {
	private final Ftp ftp = new Ftp();
	private boolean debug;
	private PrintWriter debugWriter;

	public FtpClient(GatewayDefinition gw, int mode) {
		// If the endpoint for this mode is not an FTP endpoint, ClassCastException is thrown here.
		FtpEndpointDefinition ep = (FtpEndpointDefinition) gw.getEndpoint(mode);
		ftp.setHost(ep.getHost());
		// A positive port is always used as given. Otherwise "ftps" (in any case) gets 990, and
		// any other security keeps Ftp's own default.
		if (ep.getPort() > 0)
			ftp.setPort(ep.getPort());
		else if ("ftps".equalsIgnoreCase(ep.getSecurity()))
			ftp.setPort(990);
		ftp.setUser(ep.getUser());
		ftp.setPassword(ep.getPassword());
		ftp.setRemoteDir(ep.getDirectory());
		ftp.setSecurity(ep.getSecurity());
		ftp.setMode(ep.getConnectMode());
		ftp.setCharset(ep.getCharset());
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
		ftp.setDebug(debug);
	}

	public void setDebugWriter(PrintWriter debugWriter) {
		this.debugWriter = debugWriter;
		ftp.setDebugWriter(debugWriter);
	}

	/**
	 * @return false si la connexion ou l'authentification &#233;choue (la cause est dans la trace)
	 */
	public boolean connect() {
		if (debug && debugWriter != null)
			debugWriter.println("Trying to connect to " + ftp.getUrl());
		try {
			// Only IOException becomes false; any other exception reaches the caller.
			ftp.connect();
			return true;
		} catch (IOException e) {
			if (debug && debugWriter != null)
				debugWriter.println("Connection failed : " + e);
			return false;
		}
	}

	public int simpleList() throws IOException {
		return ftp.simpleList();
	}

	public void disconnect() {
		ftp.disconnect();
	}
}
