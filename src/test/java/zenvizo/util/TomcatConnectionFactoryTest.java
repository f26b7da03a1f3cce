/*
 * Tests TomcatConnectionFactory as a JNDI object factory. A javax.resource.cci.ConnectionFactory
 * reference is resolved from the connector's META-INF/ra.xml: its managed connection factory is
 * created and given the configured properties, then overridden by a zenvizo-ra.xml rt-connector
 * with the same jndi-name. A javax.jms.Topic reference is resolved through a broker admin found
 * over RMI at the provider URL. Other types give null.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Set;

import javax.jms.Topic;
import javax.naming.StringRefAddr;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import org.apache.activemq.command.ActiveMQTopic;
import org.apache.naming.ResourceRef;
import org.junit.jupiter.api.Test;

import zenvizo.jms.gw.Container;

class TomcatConnectionFactoryTest {

	/** a connector's managed connection factory: its connection factory tells its settings */
	public static class Mcf implements ManagedConnectionFactory {
		String serverName;
		int port;
		public void setServerName(String serverName) { this.serverName = serverName; }
		/**
		 * Port is declared java.lang.String in the XML, yet "1" reaches this int setter, so the
		 * factory converts the value to the setter's type.
		 */
		public void setPort(int port) { this.port = port; }
		public Object createConnectionFactory() {
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ConnectionFactory.class},
				(p, m, a) -> "toString".equals(m.getName()) ? serverName + ":" + port : null);
		}
		public Object createConnectionFactory(ConnectionManager cm) { return createConnectionFactory(); }
		public ManagedConnection createManagedConnection(Subject s, ConnectionRequestInfo c) { return null; }
		@SuppressWarnings("rawtypes")
		public ManagedConnection matchManagedConnections(Set set, Subject s, ConnectionRequestInfo c) { return null; }
		public void setLogWriter(PrintWriter out) { }
		public PrintWriter getLogWriter() { return null; }
	}

	/**
	 * The remote interface exported under FSBrokerAdmin. Its createTopic result is what the
	 * factory returns for a Topic reference.
	 */
	public interface Admin extends Remote {
		Topic createTopic(String name) throws RemoteException;
	}

	/**
	 * addr holds name and value pairs, and an odd count fails on addr[i + 1].
	 */
	static ResourceRef ref(String type, String... addr) {
		ResourceRef ref = new ResourceRef(type, null, null, null, false, TomcatConnectionFactory.class.getName(), null);
		for (int i = 0; i < addr.length; i += 2)
			ref.add(new StringRefAddr(addr[i], addr[i + 1]));
		return ref;
	}

	static String prop(String name, String value) {
		return "<config-property><config-property-name>" + name + "</config-property-name><config-property-type>java.lang.String</config-property-type>"
			+ "<config-property-value>" + value + "</config-property-value></config-property>";
	}

	@Test
	void buildsTheConnectorConnectionFactoryWithRuntimeProperties() throws Exception {
		Container.url("/");
		File metainf = new File(Container.base, "connectors/demo/META-INF");
		metainf.mkdirs();
		// ServerName is set at the resourceadapter level and Port inside connection-definition,
		// and both reach the Mcf.
		Files.writeString(new File(metainf, "ra.xml").toPath(), "<?xml version=\"1.0\"?><connector><resourceadapter>" + prop("ServerName", "ra-host")
			+ "<outbound-resourceadapter><connection-definition><managedconnectionfactory-class>" + Mcf.class.getName()
			+ "</managedconnectionfactory-class>" + prop("Port", "1") + "</connection-definition></outbound-resourceadapter></resourceadapter></connector>");
		Object cf = new TomcatConnectionFactory().getObjectInstance(ref("javax.resource.cci.ConnectionFactory", "connector-location", "connectors/demo", "jndi-name", "eis/demo"), null, null, null);
		assertEquals("ra-host:1", cf.toString());
		// The rt-connector matches the reference by its jndi-name eis/demo and overrides Port. The
		// next lookup reads the files again and gives ra-host:2.
		Files.writeString(new File(metainf, "zenvizo-ra.xml").toPath(), "<?xml version=\"1.0\"?><zenvizo-ra><rt-connector><jndi-name>eis/demo</jndi-name>"
			+ prop("Port", "2") + "</rt-connector></zenvizo-ra>");
		cf = new TomcatConnectionFactory().getObjectInstance(ref("javax.resource.cci.ConnectionFactory", "connector-location", "connectors/demo", "jndi-name", "eis/demo"), null, null, null);
		assertEquals("ra-host:2", cf.toString());
		assertNull(new TomcatConnectionFactory().getObjectInstance(ref("java.lang.String"), null, null, null));
	}

	@Test
	void createsTheTopicThroughTheBrokerAdmin() throws Exception {
		// Sets the host written into exported stubs, so clients connect to 127.0.0.1.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// Binds both the registry and the exported admin on the loopback address only.
		java.rmi.server.RMIServerSocketFactory loopback = p -> new java.net.ServerSocket(p, 0, java.net.InetAddress.getLoopbackAddress());
		int port;
		// A free port is found by opening port 0 and closing it again before the registry takes
		// it.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		Registry registry = LocateRegistry.createRegistry(port, null, loopback);
		Admin admin = name -> new ActiveMQTopic(name);
		registry.rebind("FSBrokerAdmin", UnicastRemoteObject.exportObject(admin, 0, null, loopback));
		try {
			Object topic = new TomcatConnectionFactory().getObjectInstance(ref("javax.jms.Topic", "jndi-name", "zenvizo.events", "zenvizo.naming.provider.url", "jbrmi://127.0.0.1:" + port), null, null, null);
			assertEquals("zenvizo.events", ((Topic) topic).getTopicName());
		} finally {
			// Forced unexporting releases the admin and the registry's port even when the
			// assertion failed.
			UnicastRemoteObject.unexportObject(admin, true);
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
