/*
 * Holds the outbound part of a resource adapter: its array of connection definitions, null when
 * none are set.
 */
package zenvizo.server.deploy;

import zenvizo.util.ClassVersion;

/**
 * Partie sortante d'un adaptateur de ressources : ses d&#233;finitions de connexion.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class OutboundResourceadapter {
	ConnectionDefinition[] connectionDefinition;

	public ConnectionDefinition[] getConnectionDefinition() {
		return connectionDefinition;
	}

	public void setConnectionDefinition(ConnectionDefinition[] connectionDefinition) {
		this.connectionDefinition = connectionDefinition;
	}
}
