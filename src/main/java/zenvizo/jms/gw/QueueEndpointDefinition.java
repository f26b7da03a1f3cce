/*
 * Endpoint naming the JMS queue on the queue side of a gateway; it stores only the name, with no
 * connection details.
 */
package zenvizo.jms.gw;

import zenvizo.util.ClassVersion;

/**
 * File JMS d'une passerelle.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class QueueEndpointDefinition extends EndpointDefinition {
	private static final long serialVersionUID = 1L;
	private String queueName;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
}
