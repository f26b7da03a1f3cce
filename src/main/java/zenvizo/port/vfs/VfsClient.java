/*
 * Counts the files in a folder reached through Commons VFS. connect() creates and initialises a
 * file system manager, builds options (authentication only when a user is set, plus SFTP
 * settings), resolves the URL and requires it to be a folder. simpleList() counts that folder's
 * direct file children. disconnect() closes the manager. connect() must succeed before
 * simpleList(), because dir is set only there and is cleared again by disconnect().
 */
package zenvizo.port.vfs;

import java.io.IOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

import zenvizo.util.ClassVersion;

/**
 * Acc&#232;s synchrone &#224; un dossier par Apache Commons VFS : url (sftp://, ftp://, ftps://, file://...),
 * domain, user, password.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class VfsClient {
	private String url;
	private String domain;
	private String user;
	private String password;
	private boolean debug;
	private boolean verbose;
	private StandardFileSystemManager manager;
	private FileObject dir;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/**
	 * Ouvre le dossier ; IOException s'il n'existe pas ou si le serveur refuse.
	 */
	public void connect() throws IOException {
		manager = new StandardFileSystemManager();
		manager.init();
		FileSystemOptions opts = new FileSystemOptions();
		// Without a user no authenticator is set, so domain and password are used only together
		// with a user.
		if (user != null)
			DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, new StaticUserAuthenticator(domain, user, password));
		// The SFTP settings go into the same options for every scheme; they only take effect when
		// the URL is served by the SFTP provider.
		SftpFileSystemConfigBuilder sftp = SftpFileSystemConfigBuilder.getInstance();
		sftp.setStrictHostKeyChecking(opts, "no");
		// serveurs SFTP seuls (sans exec) : l'uid n'est pas demand&#233;
		sftp.setDisableDetectExecChannel(opts, true);
		// Thirty-second connect timeout for SFTP sessions.
		sftp.setConnectTimeout(opts, java.time.Duration.ofSeconds(30));
		if (debug)
			System.err.println("VfsClient: connecting to " + url);
		try {
			dir = manager.resolveFile(url, opts);
			// VFS reports a path that does not exist as IMAGINARY rather than FOLDER, so a missing
			// folder also fails here.
			if (dir.getType() != FileType.FOLDER)
				throw new IOException(url + " is not a folder");
		} catch (IOException e) {
			// Closing the manager before rethrowing means a failed connect leaves no file system
			// open and leaves the client in its disconnected state.
			disconnect();
			throw e;
		}
	}

	/**
	 * Nombre de fichiers du dossier.
	 */
	public int simpleList() throws IOException {
		// Only direct children that are files are counted; for example, a folder with 3 files and
		// 2 subfolders gives 3, and verbose prints each counted name.
		int n = 0;
		for (FileObject f : dir.getChildren()) {
			if (f.isFile()) {
				n++;
				if (verbose)
					System.err.println("VfsClient: " + f.getName().getBaseName());
			}
		}
		return n;
	}

	public void disconnect() {
		if (manager != null)
			manager.close();
		// dir is cleared too, so simpleList needs a fresh connect after this.
		manager = null;
		dir = null;
	}
}
