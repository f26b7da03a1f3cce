/*
 * Holds the name of one ejb-jar module of an application.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * Module ejb-jar d'une application (rt-ejb-jar de zenvizo-ea.xml).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class RtEjbJar {
	String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
