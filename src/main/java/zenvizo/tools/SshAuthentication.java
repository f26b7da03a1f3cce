package zenvizo.tools;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Authentification par mot de passe des utilisateurs d'un fichier (user=password),
 * par d&#233;faut ${zenvizo.base}/conf/ssh-users.properties.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshAuthentication {

	protected Logger logger;
	protected boolean debug;
	protected String usersFile = "${zenvizo.base}${/}conf${/}ssh-users.properties";

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setUsersFile(String usersFile) {
		this.usersFile = usersFile;
	}

	public String getName() {
		return getClass().getSimpleName() + " " + StringUtility.parseSystemProperty(usersFile);
	}

	/**
	 * @return true if the password is the one of the user
	 */
	public boolean authenticate(String user, String password, String ipaddress) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(StringUtility.parseSystemProperty(usersFile))) {
			p.load(in);
		} catch (Exception e) {
			if (debug) {
				System.err.println(getName() + ": " + e);
			}
			return false;
		}
		boolean ok = user != null && password != null && password.equals(p.getProperty(user));
		if (debug) {
			System.err.println(getName() + ": " + user + "@" + ipaddress + (ok ? " authenticated" : " refused"));
		}
		return ok;
	}
}
