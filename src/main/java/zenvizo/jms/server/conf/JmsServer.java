/*
 * Root bean holding the array of queue definitions; the setter stores the caller's array itself,
 * and it stays null until set.
 */
package zenvizo.jms.server.conf;

import zenvizo.util.ClassVersion;

/**
 * Configuration du serveur JeeFS (jeefs.xml).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class JmsServer {
	QueueDefinition[] queueDefinition;

	public QueueDefinition[] getQueueDefinition() {
		return queueDefinition;
	}

	public void setQueueDefinition(QueueDefinition[] queueDefinition) {
		this.queueDefinition = queueDefinition;
	}
}
