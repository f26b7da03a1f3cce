/*
 * Extracts the bare mail address from an address text that may carry a display name.
 */
package zenvizo.util;

import javax.mail.internet.InternetAddress;

/**
 * Fonctions utilitaires sur les adresses mail.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class MailUtility {

	/**
	 * Bare address of "Name &lt;user@domain&gt;"; text that does not parse is returned trimmed.
	 */
	public static String getEmailAddress(String s) {
		if (s == null)
			return null;
		try {
			// InternetAddress throws AddressException on bad syntax, and the catch then returns
			// the trimmed input instead.
			return new InternetAddress(s).getAddress();
		} catch (Exception e) {
			return s.trim();
		}
	}
}
