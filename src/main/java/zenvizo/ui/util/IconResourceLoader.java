/*
 * Builds ImageIcons from the class path. The key-to-file lookup uses a non-throwing
 * ResourceLoader, so an unmapped key falls back to the key itself as the file name.
 */
package zenvizo.ui.util;

import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import zenvizo.util.ClassVersion;

/**
 * Charge les ic&#244;nes depuis le class-path, sous imagePath ; le bundle peut donner le nom du
 * fichier d'une cl&#233;, sinon la cl&#233; est le nom du fichier.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class IconResourceLoader {
	private final ResourceLoader names;
	private String imagePath = "";

	public IconResourceLoader(ResourceBundle bundle) {
		names = new ResourceLoader(bundle, false);
	}

	/**
	 * Prepended as is, so it needs a trailing slash, e.g. "icons/" and "save.png" give
	 * "icons/save.png"; class-loader paths take no leading slash.
	 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/** The icon, or null when no such image is on the class path. */
	public ImageIcon getImageIcon(String key) {
		String file = names.getResourceString(key);
		URL url = IconResourceLoader.class.getClassLoader().getResource(imagePath + (file == null ? key : file));
		return url == null ? null : new ImageIcon(url);
	}
}
