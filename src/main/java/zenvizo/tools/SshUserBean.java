/*
 * Pairs a user name with a home directory, both set by the constructor with no setters; only the
 * home directory has a getter.
 */
package zenvizo.tools;

import zenvizo.util.ClassVersion;

/**
 * A user known to an SshAuthentication, with its home directory.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshUserBean {
	String name;
	String homeDirectory;

	public SshUserBean(String name, String homeDirectory) {
		this.name = name;
		this.homeDirectory = homeDirectory;
	}

	public String getHomeDirectory() {
		return homeDirectory;
	}
}
