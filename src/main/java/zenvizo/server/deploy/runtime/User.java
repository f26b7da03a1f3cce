package zenvizo.server.deploy.runtime;

import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;

/**
 * Utilisateur de principals.xml ; le mot de passe chiffr&#233; se lit par decrypt.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class User {
	String name;
	String password;
	String encryptedPassword;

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
		String p = Cipher.decrypt("WL", encrypted);
		return p.startsWith("WL") ? p.substring(2) : p;
	}
}
