/*
 * Checks SSH logins and builds user beans from a principals XML file, which is parsed into a
 * cached Principals object. Every lookup goes through getPrincipals, which parses the file again
 * only when its modification time differs from the one last seen, so edits apply without a
 * restart. getUser takes the home directory from the user's directory parameter, else
 * defaultHomeDirectory plus the user name.
 */
package zenvizo.tools;

import java.io.File;

import org.apache.log4j.Logger;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

/**
 * Password authentication against the users of a principals file (by default
 * ${zenvizo.base}/conf/principals.xml), read again when it changes. A user's home directory is its
 * "directory" parameter, else defaultHomeDirectory/name.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshAuthentication {
	String principalsFile = "${zenvizo.base}${/}conf${/}principals.xml";
	String defaultHomeDirectory = "${zenvizo.home}";
	Logger logger = Logger.getLogger("sshd");
	boolean debug;
	private Principals principals;
	private long lastModified;

	public boolean authenticate(String username, String password, String ipaddress) {
		User user = getPrincipalsUser(username);
		// An unknown user, a null password, or an unreadable file with nothing cached all refuse
		// the login.
		boolean ok = user != null && password != null && password.equals(user.getPassword());
		if (debug)
			logger.info(getName() + ": user '" + username + "' from " + ipaddress + (ok ? " authenticated" : " refused"));
		return ok;
	}

	public SshUserBean getUser(String username) {
		User user = getPrincipalsUser(username);
		if (user == null)
			return null;
		String dir = user.getParameter("directory");
		if (StringUtility.isEmpty(dir))
			dir = defaultHomeDirectory + File.separator + username;
		return new SshUserBean(username, StringUtility.parseSystemProperty(dir));
	}

	private User getPrincipalsUser(String username) {
		Principals p = getPrincipals();
		return p == null ? null : p.getUser(username);
	}

	/**
	 * Synchronized so that concurrent logins never parse the file twice at once or see principals
	 * and lastModified out of step.
	 */
	synchronized Principals getPrincipals() {
		try {
			File file = new File(StringUtility.parseSystemProperty(principalsFile));
			if (principals == null || file.lastModified() != lastModified) {
				// Recorded before parsing. If parsing fails, the old principals stay in use and
				// the same file is not tried again until it changes. The only exception is when
				// nothing was ever loaded; then it is retried on every call.
				lastModified = file.lastModified();
				principals = (Principals) new XMLJava().convert(FileContent.getContentAsString(file), new Principals());
			}
		}
		catch (Exception e) {
			logger.error(getName() + ": can't read " + principalsFile, e);
		}
		return principals;
	}

	public String getName() {
		return "principals " + principalsFile;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setPrincipalsFile(String principalsFile) {
		this.principalsFile = principalsFile;
	}

	public void setDefaultHomeDirectory(String defaultHomeDirectory) {
		this.defaultHomeDirectory = defaultHomeDirectory;
	}
}
