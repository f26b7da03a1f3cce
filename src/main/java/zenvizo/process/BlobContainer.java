/*
 * Wraps the storage file of a process blob; fromStorage only prepares the parent directory, and
 * the path is returned in absolute form.
 */
package zenvizo.process;

import java.io.File;

import zenvizo.util.ClassVersion;

/**
 * Contenu binaire (blob) d'un process, conserv&#233; dans un fichier du stockage.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class BlobContainer {
	File file;

	public BlobContainer(File file) {
		this.file = file;
	}

	/**
	 * Rend le fichier du blob accessible : son dossier est cr&#233;&#233; s'il manque, pour qu'il puisse &#234;tre
	 * lu ou &#233;crit.
	 */
	public void fromStorage() {
		// Taking the absolute form first means a bare relative name such as blob.bin still has a
		// parent (the working directory) instead of null.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
	}

	public String getAbsoluteFile() {
		return file.getAbsolutePath();
	}
}
