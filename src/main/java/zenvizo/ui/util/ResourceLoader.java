/*
 * Wraps ResourceBundle.getString and chooses between null and an exception for a missing key.
 */
package zenvizo.ui.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zenvizo.util.ClassVersion;

/**
 * Lit les textes d'un ResourceBundle : une cl&#233; absente donne null, ou une
 * MissingResourceException si exceptionIfMissing.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ResourceLoader {
	private final ResourceBundle bundle;
	private final boolean exceptionIfMissing;

	public ResourceLoader(ResourceBundle bundle, boolean exceptionIfMissing) {
		this.bundle = bundle;
		this.exceptionIfMissing = exceptionIfMissing;
	}

	public String getResourceString(String key) {
		try {
			// A non-string value for the key makes getString throw ClassCastException, which is
			// not caught here.
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			if (exceptionIfMissing)
				throw e;
			return null;
		}
	}
}
