/*
 * Holds the users and groups of a server and finds either one by its exact, case-sensitive name,
 * returning the first match or null.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * The principals of a server (conf/principals.xml): its users.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Principals {
	User[] user;

	public User[] getUser() {
		return user;
	}

	public void setUser(User[] user) {
		this.user = user;
	}

	/**
	 * A null user array gives null; a null name throws NullPointerException.
	 */
	public User getUser(String name) {
		for (int i = 0; user != null && i < user.length; i++) {
			if (name.equals(user[i].getName()))
				return user[i];
		}
		return null;
	}

	Group[] group;

	public Group[] getGroup() {
		return group;
	}

	public void setGroup(Group[] group) {
		this.group = group;
	}

	/**
	 * Same search as getUser, run on the groups.
	 */
	public Group getGroup(String name) {
		for (int i = 0; group != null && i < group.length; i++) {
			if (name.equals(group[i].getName()))
				return group[i];
		}
		return null;
	}
}
