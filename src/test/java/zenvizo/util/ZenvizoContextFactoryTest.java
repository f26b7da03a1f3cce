/*
 * Tests how ZenvizoContextFactory chooses a context. The server factory name, a jblocal: URL or a
 * null environment all reach one in-JVM server context. The LDAP factory with an ldap URL gives a
 * DirContext on an in-memory LDAP server.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import zenvizo.client.ClientContext;

class ZenvizoContextFactoryTest {

	/**
	 * The provider URL is set only when one is given, so null leaves it out of the environment.
	 */
	static Hashtable<String, String> env(String factory, String url) {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
		if (url != null)
			env.put(Context.PROVIDER_URL, url);
		return env;
	}

	@Test
	void jblocalGivesTheServerContextOfTheJvm() throws Exception {
		// The binding is made through the server factory name and then found through jblocal:,
		// which shows both reach the same JVM-wide context.
		new ZenvizoContextFactory().getInitialContext(env("zenvizo.server.InitialServerContextFactory", null)).rebind("jdbc/test", "value");
		Context ctx = new InitialContext(env(ZenvizoContextFactory.class.getName(), "jblocal:"));
		assertEquals("value", ctx.lookup("jdbc/test"));
		// list works on the subcontext jdbc that binding jdbc/test produced.
		assertTrue(ctx.list("jdbc").hasMore());
		assertTrue(new ZenvizoContextFactory().getInitialContext(env(ZenvizoContextFactory.class.getName(), "jblocal:")) instanceof ClientContext);
		// A null environment also resolves to the server context holding the binding.
		assertEquals("value", new ZenvizoContextFactory().getInitialContext(null).lookup("jdbc/test"));
	}

	@Test
	void ldapGivesTheLdapContextAndRethrowsItsErrors() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=zenvizo,dc=test");
		// Port 0 picks a free loopback port, read back later through getListenPort.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
		ds.add("dn: dc=zenvizo,dc=test", "objectClass: domain", "dc: zenvizo");
		ds.add("dn: cn=queue,dc=zenvizo,dc=test", "objectClass: device", "cn: queue");
		ds.startListening();
		try {
			// The base DN in the URL makes names relative to it, so cn=queue finds the entry added
			// above.
			String url = "ldap://127.0.0.1:" + ds.getListenPort() + "/dc=zenvizo,dc=test";
			Context ctx = new ZenvizoContextFactory().getInitialContext(env("com.sun.jndi.ldap.LdapCtxFactory", url));
			assertTrue(ctx instanceof DirContext);
			assertEquals("queue", ((DirContext) ctx).getAttributes("cn=queue").get("cn").get());
			ds.shutDown(true);
			// With the server down, the connection failure surfaces as a NamingException from
			// getInitialContext itself.
			assertThrows(NamingException.class, () -> new ZenvizoContextFactory().getInitialContext(env("com.sun.jndi.ldap.LdapCtxFactory", url)));
		} finally {
			// Stops the server even when an assertion failed before the shutdown above.
			ds.shutDown(true);
		}
	}
}
