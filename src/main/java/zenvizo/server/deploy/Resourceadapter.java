/*
 * Holds a resource adapter's own config properties and its outbound part; either may be null when
 * the descriptor leaves it out.
 */
package zenvizo.server.deploy;

import zenvizo.util.ClassVersion;

/**
 * Adaptateur de ressources d'un ra.xml : ses propri&#233;t&#233;s et sa partie sortante.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Resourceadapter {
	/**
	 * Adapter-level properties, separate from those of each connection definition.
	 */
	ConfigProperty[] configProperty;
	OutboundResourceadapter outboundResourceadapter;

	public ConfigProperty[] getConfigProperty() {
		return configProperty;
	}

	public void setConfigProperty(ConfigProperty[] configProperty) {
		this.configProperty = configProperty;
	}

	public OutboundResourceadapter getOutboundResourceadapter() {
		return outboundResourceadapter;
	}

	public void setOutboundResourceadapter(OutboundResourceadapter outboundResourceadapter) {
		this.outboundResourceadapter = outboundResourceadapter;
	}
}
