package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * A user of the principals: name, password and "name=value" parameters.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class User {
	String name;
	String password;
	String[] parameters;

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

	public String[] getParameters() {
		return parameters;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

	/**
	 * Value of the first "name=value" parameter, or null.
	 */
	public String getParameter(String name) {
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			if (parameters[i].startsWith(name + "="))
				return parameters[i].substring(name.length() + 1);
		}
		return null;
	}
}
