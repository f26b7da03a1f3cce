package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * Groupes et utilisateurs du serveur (principals.xml).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Principals {
	Group[] group;
	User[] user;

	public Group[] getGroup() {
		return group;
	}

	public void setGroup(Group[] group) {
		this.group = group;
	}

	public User[] getUser() {
		return user;
	}

	public void setUser(User[] user) {
		this.user = user;
	}

	public Group getGroup(String name) {
		for (int i = 0; group != null && i < group.length; i++) {
			if (name.equals(group[i].getName()))
				return group[i];
		}
		return null;
	}

	public User getUser(String name) {
		for (int i = 0; user != null && i < user.length; i++) {
			if (name.equals(user[i].getName()))
				return user[i];
		}
		return null;
	}
}
