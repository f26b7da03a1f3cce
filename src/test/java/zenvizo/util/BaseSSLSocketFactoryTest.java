/*
 * Tests that BaseSSLSocketFactory takes its keystore and truststore settings from
 * conf/BaseSSLSocketFactory.properties under the directory named by the zenvizo.base system
 * property. The first test builds keys with keytool, starts a mutual-TLS echo server and checks
 * that the factory's socket presents the client certificate. The second checks that a missing
 * keystore file surfaces as an IOException from createSocket.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseSSLSocketFactoryTest {
	@TempDir
	File base;

	void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", "changeit"));
		cmd.addAll(List.of(args));
		// keytool runs inside certificates/, so the relative file names land there, and a non-zero
		// exit code fails the test.
		assertEquals(0, new ProcessBuilder(cmd).directory(new File(base, "certificates")).redirectErrorStream(true).start().waitFor());
	}

	@Test
	void opensTlsSocketWithKeystoreAndTruststore() throws Exception {
		new File(base, "certificates").mkdirs();
		new File(base, "conf").mkdirs();
		// Each side gets its own self-signed RSA key pair in a PKCS12 store, and its certificate
		// is exported for the other side to import.
		for (String who : new String[] { "server", "client" }) {
			keytool("-genkeypair", "-alias", who, "-keyalg", "RSA", "-dname", "CN=" + who, "-storetype", "PKCS12", "-keystore", who + ".p12", "-keypass", "changeit");
			keytool("-exportcert", "-alias", who, "-keystore", who + ".p12", "-file", who + ".cer");
		}
		// Cross-importing the certificates lets each side trust the other, which mutual
		// authentication needs.
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-keystore", "client-trust.p12", "-storetype", "PKCS12");
		keytool("-importcert", "-noprompt", "-alias", "client", "-file", "client.cer", "-keystore", "server-trust.p12", "-storetype", "PKCS12");
		Files.writeString(new File(base, "conf/BaseSSLSocketFactory.properties").toPath(),
				"keystore=client.p12\nkeypass=changeit\ntruststore=client-trust.p12\ntruststorePassword=changeit\n");

		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(new File(base, "certificates/server.p12")), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "changeit".toCharArray());
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(new FileInputStream(new File(base, "certificates/server-trust.p12")), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ts);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Port 0 makes the system pick a free port, which is read back later through getLocalPort.
		SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
		// Requiring client auth makes the handshake fail unless the factory sends the key from
		// client.p12.
		server.setNeedClientAuth(true);
		// The server handles one connection and ignores its own errors, so a failure shows up on
		// the client side.
		Thread t = new Thread(() -> {
			try (SSLSocket s = (SSLSocket) server.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				new PrintWriter(s.getOutputStream(), true).println(line + " " + s.getSession().getPeerPrincipal().getName());
			} catch (Exception e) {
			}
		});
		t.start();

		System.setProperty("zenvizo.base", base.getPath());
		try (Socket s = new BaseSSLSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
			new PrintWriter(s.getOutputStream(), true).println("hello");
			// The server appends the peer's name, so "hello CN=client" proves the client
			// certificate was sent.
			assertEquals("hello CN=client", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		}
		server.close();
	}

	@Test
	void keystoreNotFoundIsTheSocketError() throws Exception {
		new File(base, "conf").mkdirs();
		Files.writeString(new File(base, "conf/BaseSSLSocketFactory.properties").toPath(), "keystore=missing.p12\n");
		System.setProperty("zenvizo.base", base.getPath());
		// Port 1 is only a target: the test expects the missing keystore to be reported before any
		// connection matters.
		java.io.IOException e = assertThrows(java.io.IOException.class, () -> new BaseSSLSocketFactory().createSocket("127.0.0.1", 1));
		assertTrue(e.getMessage().contains("missing.p12 not found"), e.getMessage());
	}
}
