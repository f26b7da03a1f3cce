/*
 * Runs EnvoiPfiSender.main against an in-process HTTPS relay that mimics login, envoiPfi and
 * logout, then checks the exact call sequence and which files stay on disk. The relay records
 * every call in a shared list. The assertion therefore covers order and content, including the
 * session cookie from login and the decoded file content.
 */
package zenvizo.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class EnvoiPfiSenderTest {
	@TempDir
	File base;

	/**
	 * Relais HTTPS : login, envoiPfi (refuse les fichiers "bad*"), logout ; garde les appels.
	 */
	private HttpsServer relay(List<String> calls) throws Exception {
		File ks = new File(base, "srv.p12");
		// The JDK's own keytool makes a fresh self-signed RSA key in a PKCS12 store on each run,
		// and a non-zero exit fails the test before any server is built.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "srv", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents a self-signed certificate that the
		// sender must accept; that is why the properties set acceptAllCertificate=true.
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/services/msrelay/", ex -> {
			// The operation is the path tail after the context prefix, so a request to
			// .../msrelay/logout falls into the last branch and is recorded as "logout".
			String op = ex.getRequestURI().getPath().substring("/services/msrelay/".length());
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			// An empty body, as a logout may send, becomes an empty object, so the getString
			// defaults apply instead of a parse failure.
			JsonObject req = body.isEmpty() ? new JsonObject() : Json.parse(body).asObject();
			JsonObject res = new JsonObject();
			if ("login".equals(op)) {
				// The sender is expected to turn name SID and value 42 into the cookie "SID=42"
				// that the envoiPfi calls carry.
				res.add("name", "SID").add("value", "42").add("status", "secret".equals(req.getString("pass", "")) ? "authenticated" : "refused");
				calls.add("login " + req.getString("name", ""));
			}
			else if ("envoiPfi".equals(op)) {
				String name = req.getString("fileName", "");
				// Any file name starting with "bad" gets ERROR, which the test expects to leave
				// that file in the source directory.
				res.add("dmpServiceStatus", name.startsWith("bad") ? "ERROR" : "SUCCESS");
				calls.add("envoiPfi " + ex.getRequestHeaders().getFirst("cookie") + " " + req.getString("type", "") + " " + name + " "
						+ new String(Base64.getDecoder().decode(req.getString("content", ""))));
			}
			else {
				calls.add(op);
			}
			byte[] out = res.toString().getBytes("UTF-8");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		return server;
	}

	@Test
	void mainPostsEachFileAndKeepsTheRefusedOne() throws Exception {
		List<String> calls = new ArrayList<String>();
		HttpsServer server = relay(calls);
		try {
			File dir = new File(base, "out");
			HubServers.write(dir, "good.pdf", "PDF");
			HubServers.write(dir, "bad.xml", "XML");
			// sortOrder=name desc puts good.pdf before bad.xml, and that fixes the order of the
			// two envoiPfi calls asserted below.
			File props = HubServers.write(base, "pfi.properties", String.join("\n", "dirname=" + dir, "once=true", "stableDelay=0s", "sortOrder=name desc",
					"host=127.0.0.1:" + server.getAddress().getPort(), "username=doc@example.org", "password=secret",
					"acceptAllCertificate=true", "responseDir=" + new File(base, "responses")));
			EnvoiPfiSender.main(new String[] { props.getPath() });
			assertEquals(List.of("login doc@example.org", "envoiPfi SID=42 PDF good.pdf PDF", "envoiPfi SID=42 XML bad.xml XML", "logout"), calls);
			assertEquals("[bad.xml]", java.util.Arrays.toString(dir.list()));
			assertTrue(new File(base, "responses/good.json").exists());
		}
		finally {
			server.stop(0);
		}
	}
}
