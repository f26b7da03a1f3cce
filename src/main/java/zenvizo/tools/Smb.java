/*
 * Opens an SMB shared folder through jcifs with NTLM credentials. setUrl and the credential
 * setters must be called first; connect builds an SmbFile for the folder and checks that it
 * exists. getUrl formats the location for messages.
 */
package zenvizo.tools;

import java.io.IOException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import zenvizo.util.ClassVersion;

/**
 * Acc&#232;s &#224; un dossier partag&#233; SMB (jcifs) : url smb://host[:port]/partage/dossier/, domain, user et
 * password.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Smb {
	private String url;
	private String domain;
	private String user;
	private String password;

	public void setUrl(String url) {
		this.url = url.endsWith("/") ? url : url + "/";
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

	/**
	 * Le dossier partag&#233;, apr&#232;s v&#233;rification qu'il existe.
	 */
	public SmbFile connect() throws IOException {
		SmbFile dir = new SmbFile(url, new NtlmPasswordAuthentication(domain, user, password));
		if (!dir.exists()) throw new IOException("shared folder " + url + " not found");
		return dir;
	}

	public String getUrl(boolean full) {
		return (full && user != null ? user + "@" : "") + url;
	}
}
