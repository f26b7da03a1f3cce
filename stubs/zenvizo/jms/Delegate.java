/*
 * STAND-IN: the product's JMS server (file-system queues served over RMI) is not in this project.
 * This stand-in hands the queue connection factory on to an ActiveMQ 5 broker: the URL of the
 * system property zenvizo.jms.broker.url, by default an embedded broker in this JVM
 * (vm://zenvizo, not persistent). The RMI url of the caller is not used.
 */
package zenvizo.jms;

import javax.jms.QueueConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

import zenvizo.util.ClassVersion;

@ClassVersion(date="15/12/2026", reason="stand-in")
public class Delegate {

	public static QueueConnectionFactory createFSQueueConnectionFactory(String url) {
		return new ActiveMQConnectionFactory(System.getProperty("zenvizo.jms.broker.url", "vm://zenvizo?broker.persistent=false&broker.useJmx=false"));
	}
}
