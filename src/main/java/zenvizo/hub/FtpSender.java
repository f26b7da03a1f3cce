/*
 * Sends the files of a polled directory over FTP. Each property source is applied both to this
 * sender and to its Ftp object. Before every connection, the remote directory is computed again
 * from its first configured value.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import zenvizo.tools.Ftp;
import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

public class FtpSender extends AbstractSender {
	
	Ftp ftp = new Ftp();
	String remoteDirTemplate;

	public static void main(String[] args) throws Exception {
		FtpSender test = new FtpSender();
		test.setPropFile(args[0]);
		test.run();
	}
	
	
	public Ftp getFtp() {
		return ftp;
	}
	public void setFtp(Ftp ftp) {
		this.ftp = ftp;
	}
	
	
	public void setProperties(Properties p) {
		super.setProperties(p);
		BeanProperties.setProperties(p, ftp, false);
	}
		

	public void configure() {
		// Applies the properties file to this sender and again to the Ftp object. It is called
		// again before each file is processed.
		if (!StringUtility.isEmpty(propFile)) {
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), this, false);
			BeanProperties.setProperties(StringUtility.parseSystemProperty(propFile), ftp, false);
			printDebug("FtpSender: config OK", true);
		}
	}


	public void connect() throws IOException {
		// The remote directory is computed from its configured value before every connection.
		if (remoteDirTemplate == null) remoteDirTemplate = ftp.getRemoteDir();
		if (!StringUtility.isEmpty(remoteDirTemplate)) ftp.setRemoteDir(computFileName(remoteDirTemplate));
		ftp.connect();
	}


	public void disconnect() {
		try {
			ftp.disconnect();
		}
		catch(Exception e) {
			printDebug("FtpSender: can't disconnect to " + ftp.toString() + " : " + e.getMessage());
		}
	}

	
	public void put(File f) throws IOException {
		ftp.put(f);
	}
	
	public boolean putLink(File link, File root) throws IOException {
		// Returns true after put() succeeds, so each linked file that was sent is then deleted or
		// moved. A failure throws instead.
		put(link);
		return true;
	}

	
	public String getSenderName() {
		return "FtpSender";
	}

	
	public String getDestination() {
		return ftp.getUrl(false);
	}

	public String getFullDestination() {
		return ftp.getUrl(true);
	}

	public String checkConnection() {
		return "?";
	}
	
}
