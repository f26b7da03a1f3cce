/*
 * Bean for an SMB endpoint of a gateway: the share url, domain, credentials and a free-form
 * options string. SmbClient and SmbjClient read url, domain, user and password; neither of them
 * reads options, which is stored as given.
 */
package zenvizo.jms.gw;

import zenvizo.util.ClassVersion;

/**
 * Dossier partag&#233; SMB d'une passerelle : url smb://host[:port]/partage/dossier/, domain, user, password ;
 * options "cl&#233;=valeur;..." (type=smbj choisit la biblioth&#232;que SMBJ au lieu de JCIFS).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SmbEndpointDefinition extends EndpointDefinition {
	private static final long serialVersionUID = 1L;
	private String url;
	private String domain;
	private String user;
	private String password;
	private String options;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}
}
