/*
 * Holds a user group: its name and its member names, which may be null; Principals.getGroup finds
 * one by name.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * Groupe d'utilisateurs de principals.xml.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Group {
	String name;
	String[] member;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getMember() {
		return member;
	}

	public void setMember(String[] member) {
		this.member = member;
	}
}
