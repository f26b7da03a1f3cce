/*
 * Serializable description of one gateway: a name, the endpoint messages are read from and the
 * endpoint they are written to. Clients receive a mode of 1 or 2 and pass it to getEndpoint to
 * pick their side.
 */
package zenvizo.jms.gw;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * Passerelle : elle lit les messages sur readFrom et les &#233;crit sur writeTo. Une passerelle sortante lit
 * une file (QueueEndpointDefinition) et &#233;crit sur un point FTP, SMB ou mail ; une entrante fait
 * l'inverse. Rempli par XMLJava depuis le XML de la passerelle.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class GatewayDefinition implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private EndpointDefinition readFrom;
	private EndpointDefinition writeTo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public EndpointDefinition getReadFrom() {
		return readFrom;
	}

	public void setReadFrom(EndpointDefinition readFrom) {
		this.readFrom = readFrom;
	}

	public EndpointDefinition getWriteTo() {
		return writeTo;
	}

	public void setWriteTo(EndpointDefinition writeTo) {
		this.writeTo = writeTo;
	}

	/**
	 * Le point de lecture (mode 1) ou d'&#233;criture (mode 2).
	 */
	EndpointDefinition getEndpoint(int mode) {
		// Any mode other than 1 selects writeTo, so 0 or 3 behave like 2.
		return mode == 1 ? readFrom : writeTo;
	}
}
