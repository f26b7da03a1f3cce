/*
 * Holds one user: name, password, encrypted password and "name=value" parameters, with a lookup
 * over those parameters and a helper that decrypts a password.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * A user of the principals: name, password and "name=value" parameters.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class User {
	String name;
	String password;
	String[] parameters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String[] getParameters() {
		return parameters;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

	/**
	 * Value of the first "name=value" parameter, or null.
	 */
	public String getParameter(String name) {
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			// The "=" in the prefix keeps "lang" from matching "language=en". With
			// ["lang=fr","language=en"], "lang" gives "fr", and "a=b=c" gives "b=c" for name "a".
			if (parameters[i].startsWith(name + "="))
				return parameters[i].substring(name.length() + 1);
		}
		return null;
	}

	/**
	 * Kept apart from password; nothing here derives one from the other.
	 */
	String encryptedPassword;

	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	/**
	 * D&#233;chiffre un mot de passe chiffr&#233; (marque "WL" en t&#234;te du clair).
	 */
	public String decrypt(String encrypted) throws Exception {
		String p = zenvizo.util.Cipher.decrypt("WL", encrypted);
		// Drops a leading "WL" from the decrypted text and returns text without it unchanged.
		return p.startsWith("WL") ? p.substring(2) : p;
	}
}
