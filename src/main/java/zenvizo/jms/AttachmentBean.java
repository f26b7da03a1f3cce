/*
 * Holds an attachment as a reference to the file that stores its content; the bean neither reads
 * nor checks that file.
 */
package zenvizo.jms;

import java.io.File;

import zenvizo.util.ClassVersion;

/**
 * Pi&#232;ce jointe d'un message, conserv&#233;e dans un fichier.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class AttachmentBean {
	File file;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
