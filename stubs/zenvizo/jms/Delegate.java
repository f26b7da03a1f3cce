/*
 * STAND-IN: the product's JMS server (file-system queues served over RMI) is not in this project.
 * This stand-in hands the queue connection factory on to an ActiveMQ 5 broker: the URL of the
 * system property zenvizo.jms.broker.url, by default an embedded broker in this JVM
 * (vm://zenvizo, not persistent). The RMI url of the caller is not used. A connection of its own is
 * kept open, so that a vm:// broker outlives the connections of the callers, as the JMS server does.
 */
package zenvizo.jms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

import zenvizo.util.ClassVersion;

@ClassVersion(date="15/12/2026", reason="stand-in")
public class Delegate {

	private static Connection keeper;

	public static synchronized QueueConnectionFactory createFSQueueConnectionFactory(String url) throws JMSException {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(System.getProperty("zenvizo.jms.broker.url", "vm://zenvizo?broker.persistent=false&broker.useJmx=false"));
		if (keeper == null)
			keeper = factory.createConnection();
		return factory;
	}
}
