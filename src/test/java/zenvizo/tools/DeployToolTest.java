/*
 * Drives DeployTool end to end against a DeployServer started once on a free port in a shared
 * temporary directory. The tool is used through its command line, its static manageTrigger helper
 * and its connect/process/disconnect API. run() calls main() with a "-U url" prefix, captures
 * standard output and substitutes standard input, so confirmation prompts can be answered. Tests
 * share the server directory and the static url, so files written by one test stay visible to the
 * others, and url must be restored after a test changes it.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.jms.server.conf.JmsServer;
import zenvizo.jms.server.conf.QueueDefinition;
import zenvizo.scheduler.CronTriggerEntry;
import zenvizo.scheduler.QuartzServerConfig;
import zenvizo.scheduler.TriggerEntry;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Group;
import zenvizo.server.deploy.runtime.Principals;
import zenvizo.server.deploy.runtime.RmiObjectRegistry;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.deploy.runtime.ZenvizoServer;
import zenvizo.server.system.deploy.DeployServer;
import zenvizo.util.FileUtility;

class DeployToolTest {
	@TempDir
	static Path tmp;
	static File server;
	static int port;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed before
		// DeployServer.start so the server can bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = tmp.resolve("server").toFile();
		DeployServer.start(server, port);
		url = "rmi://127.0.0.1:" + port;
	}

	/**
	 * The args follow "-U url", so every call goes to the current url. The stdin text answers
	 * prompts, and both streams are restored even when main throws.
	 */
	static String run(String stdin, String... args) throws Exception {
		String[] all = new String[args.length + 2];
		all[0] = "-U";
		all[1] = url;
		System.arraycopy(args, 0, all, 2, args.length);
		PrintStream old = System.out;
		InputStream oldIn = System.in;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		try {
			DeployTool.main(all);
		} finally {
			System.setOut(old);
			System.setIn(oldIn);
		}
		return out.toString();
	}

	static String f(String name) {
		return tmp.resolve(name).toString();
	}

	static ConfigProperty prop(String name, String value) {
		ConfigProperty cp = new ConfigProperty();
		cp.setConfigPropertyName(name);
		cp.setConfigPropertyValue(value);
		return cp;
	}

	/**
	 * Writes a zip whose descriptor names the application orders with one module; each extra entry
	 * holds its own name as content. good includes the module entry and bad does not, which is why
	 * updating with bad reports an error.
	 */
	static File ear(String name, String module, String... entries) throws Exception {
		File ear = tmp.resolve(name).toFile();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(ear));
		zos.putNextEntry(new ZipEntry("META-INF/zenvizo-ea.xml"));
		zos.write(("<zenvizo-ea><enterprise-application><application-name>orders</application-name><rt-ejb-jar><name>"
				+ module + "</name></rt-ejb-jar></enterprise-application></zenvizo-ea>").getBytes());
		for (String e : entries) {
			zos.putNextEntry(new ZipEntry(e));
			zos.write(e.getBytes());
		}
		zos.close();
		return ear;
	}

	/**
	 * These cleanup settings drive manageTrigger: action zip+delete, a daily cron, 30 days, a
	 * backup directory, a zip path containing %p, and 3 backups.
	 */
	static QueueDefinition queue() {
		QueueDefinition q = new QueueDefinition();
		q.setName("orders_in");
		q.setTriggerAction("zip+delete");
		q.setTriggerCronExpr("0 0 1 * * ?");
		q.setTriggerNumberOfDays("30");
		q.setOnAcknowledge("/data/bk");
		q.setTriggerZipPath("/data/zip/arch_%p.zip");
		q.setTriggerNumberOfBackups(3);
		return q;
	}

	@Test
	void serverConfigsRoundTrip() throws Exception {
		ZenvizoServer s = new ZenvizoServer();
		s.setRmiObjectRegistry(new RmiObjectRegistry());
		s.getRmiObjectRegistry().setConfigProperty(new ConfigProperty[] { prop("portNumber", "1099") });
		Principals p = new Principals();
		Group g = new Group();
		g.setName("system");
		g.setMember(new String[] { "admin" });
		User u = new User();
		u.setName("admin");
		u.setPassword("secret");
		p.setGroup(new Group[] { g });
		p.setUser(new User[] { u });
		JmsServer j = new JmsServer();
		j.setQueueDefinition(new QueueDefinition[] { queue() });
		QuartzServerConfig q = new QuartzServerConfig();
		q.setCronTrigger(new CronTriggerEntry[] { new CronTriggerEntry("in", "orders", "ZipJob", "DEFAULT", "0 0 1 * * ?") });
		// Each pair is a target type code and the object to serialise; put followed by get is
		// expected to return the same XML text.
		Object[][] cases = { { "S", s }, { "P", p }, { "JMS", j }, { "SCH", q } };
		for (Object[] c : cases) {
			String xml = FileUtility.ToXml(c[1]);
			Files.writeString(Path.of(f(c[0] + ".xml")), xml);
			run("", "-o", "put", "-t", (String) c[0], "-f", f(c[0] + ".xml"));
			run("", "-o", "get", "-t", (String) c[0], "-f", f(c[0] + "-back.xml"));
			assertEquals(xml, Files.readString(Path.of(f(c[0] + "-back.xml"))), (String) c[0]);
		}
	}

	@Test
	void applicationPutUpdateGetDeleteWithPrompt() throws Exception {
		File good = ear("good.ear", "orders/ejb.jar", "orders/ejb.jar");
		File bad = ear("bad.ear", "orders/ejb.jar");
		File deployed = new File(server, "apps/orders.ear");
		// The archive is expected to be copied unchanged to apps/orders.ear under the server
		// directory.
		run("", "-o", "put", "-t", "A", "-a", good.getPath());
		assertArrayEquals(Files.readAllBytes(good.toPath()), Files.readAllBytes(deployed.toPath()));
		// errors shown, N rolls back, y or -F commits
		String out = run("n\n", "-o", "update", "-t", "A", "-a", bad.getPath());
		// The module named in the descriptor is absent from bad, so the error is printed, and the
		// n read from stdin leaves good deployed.
		assertTrue(out.contains("module orders/ejb.jar not found in the archive"), out);
		assertArrayEquals(Files.readAllBytes(good.toPath()), Files.readAllBytes(deployed.toPath()));
		run("y\n", "-o", "update", "-t", "A", "-a", bad.getPath());
		assertArrayEquals(Files.readAllBytes(bad.toPath()), Files.readAllBytes(deployed.toPath()));
		// -F is passed with empty stdin, so this update has to commit without reading an answer.
		run("", "-o", "update", "-t", "A", "-a", good.getPath(), "-F");
		run("", "-o", "get", "-t", "A", "-n", "orders", "-a", f("back.ear"));
		assertArrayEquals(Files.readAllBytes(good.toPath()), Files.readAllBytes(Path.of(f("back.ear"))));
		run("", "-o", "delete", "-t", "A", "-n", "orders");
		assertFalse(deployed.exists());
		// a library and its listing
		run("", "-o", "put", "-t", "LIB", "-n", "util.jar", "-a", good.getPath());
		assertEquals("util.jar", run("", "-o", "list", "-t", "LIB").trim());
	}

	@Test
	void chainedStepsCommitTogetherOrNotAtAll() throws Exception {
		Files.writeString(Path.of(f("tx.xml")), FileUtility.ToXml(new QuartzServerConfig()));
		Files.writeString(Path.of(f("jms.xml")), FileUtility.ToXml(new JmsServer()));
		// -T ends one step of a chain under domain cd1. The L step points at a file that does not
		// exist, so the SCH step before it is expected not to be written either.
		run("", "-c", "cd1", "-o", "put", "-t", "SCH", "-f", f("tx.xml"), "-T", "-t", "L", "-f", f("none.xml"), "-T");
		assertFalse(new File(server, "domains/cd1/conf/scheduler.xml").exists());
		// With both steps valid, the output names the scheduler file, and the JMS configuration is
		// expected in jeefs.xml under the same domain.
		String out = run("", "-c", "cd1", "-o", "put", "-t", "SCH", "-f", f("tx.xml"), "-T", "-t", "JMS", "-f", f("jms.xml"), "-T");
		assertTrue(out.contains("domains/cd1/conf/scheduler.xml"), out);
		assertTrue(new File(server, "domains/cd1/conf/jeefs.xml").exists());
	}

	@Test
	void manageTriggerAddsModifiesAndRemovesCleanupTriggers() throws Exception {
		QuartzServerConfig cfg = new QuartzServerConfig();
		JmsServer jeefs = new JmsServer();
		jeefs.setQueueDefinition(new QueueDefinition[] { queue() });
		HashMap<TriggerEntry, String> map = new HashMap<TriggerEntry, String>();
		// Expected trace: a cron trigger named in, in group orders. zip+delete sets delete to
		// true, and 30 days become olderThan 30 × 86 400 000 = 2 592 000 000 ms. %p in the zip
		// path becomes orders, and 3 backups become numberOfZipKept.
		assertTrue(DeployTool.manageTrigger("add", "orders_1", cfg, jeefs, false, false, map));
		CronTriggerEntry te = (CronTriggerEntry) cfg.getTrigger("in", "orders");
		assertEquals("0 0 1 * * ?", te.getCronExpression());
		ConfigProperty[] dm = te.getDataMap();
		assertEquals("true", ConfigProperty.getStringValue("delete", dm));
		assertEquals("2592000000", ConfigProperty.getStringValue("olderThan", dm));
		assertEquals("/data/bk", ConfigProperty.getStringValue("directory", dm));
		assertEquals("arch_orders.zip", ConfigProperty.getStringValue("zipFile", dm));
		assertEquals("3", ConfigProperty.getStringValue("numberOfZipKept", dm));
		assertNotNull(cfg.getTriggerGroup("orders"));
		// the cron changes in place, then an action taken away removes the trigger
		jeefs.getQueueDefinition()[0].setTriggerCronExpr("0 0 2 * * ?");
		assertTrue(DeployTool.manageTrigger("modify", "orders", cfg, jeefs, false, false, map));
		assertEquals("0 0 2 * * ?", ((CronTriggerEntry) cfg.getTrigger("in", "orders")).getCronExpression());
		jeefs.getQueueDefinition()[0].setTriggerAction(null);
		assertTrue(DeployTool.manageTrigger("modify", "orders", cfg, jeefs, false, false, map));
		assertNull(cfg.getTrigger("in", "orders"));
		// The map records the action taken per trigger; once the trigger action is cleared, it is
		// expected to hold remove.
		assertTrue(map.containsValue("remove"));
		// A null map is accepted; add is run before and after the action is set back to zip, and
		// remove is then expected to drop both the trigger and its group.
		DeployTool.manageTrigger("add", "orders", cfg, jeefs, false, false, null);
		jeefs.getQueueDefinition()[0].setTriggerAction("zip");
		DeployTool.manageTrigger("add", "orders", cfg, jeefs, false, false, null);
		assertTrue(DeployTool.manageTrigger("remove", "orders", cfg, jeefs, false, false, null));
		assertNull(cfg.getTrigger("orders"));
		assertNull(cfg.getTriggerGroup("orders"));
	}

	@Test
	void customerDomainWithoutConfigAndPathOnConfigTargetDoNotFail() throws Exception {
		// Asks for customer domain nowhere, which has no configuration, with no -o; process is
		// expected to finish without throwing.
		DeployTool dt = new DeployTool(new String[] { "-U", "rmi://127.0.0.1:" + port, "-c", "nowhere", "-t", "CD" });
		dt.connect();
		assertDoesNotThrow(dt::process);
		dt.disconnect();
		Files.writeString(Path.of(f("fo.xml")), FileUtility.ToXml(new zenvizo.server.deploy.runtime.FailOverConfig()));
		// -path is given for the fail-over target, yet the file is still expected at
		// conf/fail-over.xml.
		dt = new DeployTool(new String[] { "-U", "rmi://127.0.0.1:" + port, "-o", "put", "-t", "FO", "-f", f("fo.xml"), "-path", "x" });
		dt.connect();
		assertDoesNotThrow(dt::process);
		dt.disconnect();
		assertTrue(new File(server, "conf/fail-over.xml").exists());
	}

	@Test
	void acpAndHttpUrlsReachTheServerDirectlyOrThroughAnSshTunnel() throws Exception {
		Files.writeString(Path.of(f("sch.xml")), FileUtility.ToXml(new QuartzServerConfig()));
		File sch = new File(server, "domains/cd2/conf/scheduler.xml");
		try {
			// The same put goes over acp and then http, and deleting the scheduler file after each
			// pass proves that pass wrote it. url is static, so it is reset in finally for the
			// other tests.
			for (String u : new String[] { "acp://127.0.0.1:" + port, "http://127.0.0.1:" + port }) {
				url = u;
				run("", "-c", "cd2", "-o", "put", "-t", "SCH", "-f", f("sch.xml"));
				assertTrue(sch.delete(), u);
			}
		} finally {
			url = "rmi://127.0.0.1:" + port;
		}
		// Connecting again after disconnect checks that the tool can be reused; the http url is
		// expected to be rewritten to the AcpConverter servlet path.
		DeployTool dt = new DeployTool();
		dt.setUrl("http://127.0.0.1:" + port);
		dt.connect();
		dt.disconnect();
		dt.connect();
		dt.disconnect();
		assertEquals("http://127.0.0.1:" + port + "/acp/servlet/AcpConverter/local#mgmt/Deploy", dt.url);
		org.apache.sshd.server.SshServer sshd = SshTestServer.sshd(tmp);
		try {
			// Through the tunnel, the acp url is expected to be rewritten to localhost on a
			// forwarded port, and the put still writes the scheduler file.
			dt = new DeployTool(new String[] { "-U", "acp://127.0.0.1:" + port, "-c", "cd2", "-o", "put", "-t", "SCH", "-f", f("sch.xml") });
			dt.setSshTunnel(new SshTunnel("127.0.0.1", sshd.getPort(), "jbx", "pw"));
			dt.connect();
			dt.process();
			dt.disconnect();
			assertTrue(dt.url.startsWith("acp://localhost:") && sch.exists(), dt.url);
		} finally {
			sshd.stop();
		}
	}
}
