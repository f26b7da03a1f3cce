/*
 * Root of a connector descriptor: it holds the single resource adapter read from it.
 */
package zenvizo.server.deploy;

import zenvizo.util.ClassVersion;

/**
 * Descripteur META-INF/ra.xml d'un connecteur (JCA).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Connector {
	Resourceadapter resourceadapter;

	public Resourceadapter getResourceadapter() {
		return resourceadapter;
	}

	public void setResourceadapter(Resourceadapter resourceadapter) {
		this.resourceadapter = resourceadapter;
	}
}
