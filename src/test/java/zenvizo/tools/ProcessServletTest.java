package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

import zenvizo.jms.gw.Container;

class ProcessServletTest {

	/** the backend: each input file comes back upper-cased in the output folder */
	static Thread backend(int files) {
		// The body writes to a ".tmp" name and then renames it, so the servlet watching
		// process/out never sees a half-written response file.
		Thread t = new Thread(() -> {
			File in = new File(Container.base, "process/in"), out = new File(Container.base, "process/out");
			// A 10 second deadline ends the thread even if fewer files arrive, so the join in the
			// test cannot hang.
			long end = System.currentTimeMillis() + 10000;
			// n counts handled files across polls and is raised in the inner loop; the loop stops
			// after `files` files or at the deadline.
			for (int n = 0; n < files && System.currentTimeMillis() < end;) {
				File[] list = in.listFiles();
				for (int i = 0; list != null && i < list.length; i++, n++) {
					try {
						out.mkdirs();
						File tmp = new File(out, list[i].getName() + ".tmp");
						Files.writeString(tmp.toPath(), Files.readString(list[i].toPath()).toUpperCase());
						tmp.renameTo(new File(out, list[i].getName()));
						// Deleting the input keeps it from being handled again on the next poll,
						// and leaves process/in empty as checked at the end of the test.
						list[i].delete();
					} catch (Exception e) {
						// A failure here ends only the backend thread, not the test that started
						// it.
						throw new RuntimeException(e);
					}
				}
				try { Thread.sleep(100); } catch (InterruptedException e) { return; }
			}
		});
		t.start();
		return t;
	}

	@Test
	void relaysFileForBearerOrAltAuthUserAndRefusesOthers() throws Exception {
		String bearer = Container.bearer();
		Thread t = backend(2);
		String[] r = Container.send("POST", "/process", Map.of("Authorization", "Bearer " + bearer, "X-Zenvizo-FileName", "a.txt"), "hello".getBytes());
		assertArrayEquals(new String[] {"200", "HELLO"}, r);
		// No file name header is sent here, so the servlet must name the input file itself.
		r = Container.send("POST", "/process", Map.of("Authorization", Container.basic("relay", "relay")), "alt".getBytes());
		assertArrayEquals(new String[] {"200", "ALT"}, r);
		t.join();
		// Both responses were relayed, so the servlet is expected to have deleted each response
		// file after sending it.
		assertEquals(0, new File(Container.base, "process/out").list().length, "onAck delete");
		// A wrong password, an unknown token and the user demo must each get 403; the header is
		// the assertion message.
		for (String auth : new String[] {Container.basic("relay", "bad"), "Bearer unknown", Container.basic("demo", "demo")})
			assertEquals("403", Container.send("POST", "/process", Map.of("Authorization", auth), "x".getBytes())[0], auth);
		assertEquals("403", Container.send("POST", "/process", Map.of(), "x".getBytes())[0]);
		// The refused requests must not have written anything into process/in.
		assertEquals(0, new File(Container.base, "process/in").list().length);
	}

	@Test
	void putsBodyOnQueueWithFileName() throws Exception {
		String[] r = Container.send("POST", "/jms", Map.of("Authorization", "Bearer " + Container.bearer(), "X-Zenvizo-FileName", "m.xml"), "<m/>".getBytes());
		assertArrayEquals(new String[] {"200", "OK"}, r);
		// create=false joins the broker already running in this JVM instead of starting a new,
		// empty one.
		Connection c = new ActiveMQConnectionFactory("vm://zenvizo?create=false").createConnection();
		try {
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(s.createQueue("zenvizo.process"));
			TextMessage m = (TextMessage) consumer.receive(5000);
			assertEquals("<m/>", m.getText());
			assertEquals("m.xml", m.getStringProperty("FileName"));
		} finally {
			c.close();
		}
	}

	/**
	 * Note is a serializable class of the test, not of java.base, so the servlet must refuse to
	 * read it.
	 */
	static class Note implements java.io.Serializable {
	}

	/** an object body is read with the classes of java.base only */
	@Test
	void objectMessageTakesJdkClassesOnly() throws Exception {
		String bearer = Container.bearer();
		// Port 0 lets the system choose a free port; the servlet is deployed here with its own
		// init parameters, outside Container.
		org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		org.eclipse.jetty.servlet.ServletContextHandler ctx = new org.eclipse.jetty.servlet.ServletContextHandler();
		org.eclipse.jetty.servlet.ServletHolder h = ctx.addServlet(ProcessServlet.class, "/obj");
		Map.of("authClass", "zenvizo.util.OAuthServletAuthorizer", "inputDir", Container.base + "/process/in", "jmsQueue", "zenvizo.object",
				"messageType", "ObjectMessage", "waitResponse", "false").forEach(h::setInitParameter);
		server.setHandler(ctx);
		server.start();
		Connection c = new ActiveMQConnectionFactory("vm://zenvizo?create=false").createConnection();
		try {
			String url = "http://127.0.0.1:" + ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort() + "/obj";
			for (Object o : new Object[] {"hello", new Note()}) {
				java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
				new java.io.ObjectOutputStream(body).writeObject(o);
				java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
				conn.setRequestProperty("Authorization", "Bearer " + bearer);
				conn.setDoOutput(true);
				conn.getOutputStream().write(body.toByteArray());
				// The String is a java.base class and is accepted; the Note gives 500.
				assertEquals(o instanceof Note ? 500 : 200, conn.getResponseCode());
			}
			c.start();
			MessageConsumer consumer = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new org.apache.activemq.command.ActiveMQQueue("zenvizo.object"));
			assertEquals("hello", ((javax.jms.ObjectMessage) consumer.receive(5000)).getObject());
			// No second message within 500 ms shows the refused Note never reached the queue.
			assertNull(consumer.receive(500));
		} finally {
			c.close();
			server.stop();
		}
	}

	@Test
	void refusesOtherMethodsAndFileNamesOutsideTheInputFolder() throws Exception {
		String auth = Container.basic("relay", "relay");
		assertEquals("405", Container.send("GET", "/process", Map.of("Authorization", auth), null)[0]);
		// "../evil.txt" would resolve to process/evil.txt, outside process/in.
		String[] r = Container.send("POST", "/process", Map.of("Authorization", auth, "X-Zenvizo-FileName", "../evil.txt"), "x".getBytes());
		assertEquals("500", r[0]);
		assertTrue(r[1].contains("Invalid file name"), r[1]);
		assertFalse(new File(Container.base, "process/evil.txt").exists());
	}

	@Test
	void answersJson404WhenNoResponseFileComesInTime() throws Exception {
		String[] r = Container.send("POST", "/process", Map.of("Authorization", Container.basic("relay", "relay"), "X-Zenvizo-FileName", "late.txt"), "x".getBytes());
		// No backend runs in this test, so late.txt stays in process/in; deleting it also proves
		// it was written and keeps it away from the backend of other tests.
		assertTrue(new File(Container.base, "process/in/late.txt").delete());
		assertEquals("404", r[0]);
		assertEquals("{\"Message\":\"timeout\",\"Status\":\"FAILED\",\"Code\":404}", r[1].trim());
	}
}
