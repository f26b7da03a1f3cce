/*
 * Lazily starts one Jetty server for the whole JVM, serving src/main/webapp with zenvizo.base
 * pointed at a temporary copy of src/main/base/conf. It also offers helpers to send requests to
 * it. url starts the server on its first call, and send and bearer go through url, so tests may
 * call them in any order.
 */
package zenvizo.jms.gw;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Jetty 9.4 on 127.0.0.1 with the web.xml of the main code, zenvizo.base a temporary copy of src/main/base.
 */
public class Container {

	public static File base;
	static int port;

	/**
	 * The synchronized method and the null check on base together let only the first caller start
	 * a server; later calls reuse base and port.
	 */
	public static synchronized String url(String path) throws Exception {
		if (base == null) {
			base = Files.createTempDirectory("zbase").toFile();
			Path conf = new File(base, "conf").toPath();
			Files.createDirectories(conf);
			// Files.copy refuses existing targets, and the once-only branch avoids copying twice.
			for (File f : new File("src/main/base/conf").listFiles())
				Files.copy(f.toPath(), conf.resolve(f.getName()));
			Server server = new Server();
			// No port is set, so the connector binds an ephemeral one, which is read only after
			// start.
			ServerConnector c = new ServerConnector(server);
			c.setHost("127.0.0.1");
			server.addConnector(c);
			WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
			// Parent-first loading makes the webapp use the classes already on the test classpath.
			ctx.setParentLoaderPriority(true);
			// A failed webapp deployment makes start throw, instead of leaving a server that
			// answers with errors.
			ctx.setThrowUnavailableOnStartupException(true);
			server.setHandler(ctx);
			server.start();
			port = c.getLocalPort();
		}
		// other tests of the JVM may set them too
		System.setProperty("zenvizo.base", base.getPath());
		System.setProperty("zenvizo.connector.standalone", "true");
		return "http://127.0.0.1:" + port + path;
	}

	/** @return {code, body} of the request */
	public static String[] send(String method, String path, Map<String, String> headers, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setRequestMethod(method);
		headers.forEach(conn::setRequestProperty);
		if (body != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(body);
		}
		int code = conn.getResponseCode();
		// Statuses from 400 up carry their body on the error stream, which may be null; the body
		// is then an empty string.
		java.io.InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		return new String[] {String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), "UTF-8")};
	}

	public static String basic(String user, String pass) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
	}

	/** @return a bearer issued by the token servlet for demo:demo */
	public static String bearer() throws Exception {
		String json = send("GET", "/token/demo", Map.of("Authorization", basic("demo", "demo")), null)[1];
		// Returns null when the token response has no access_token.
		return com.eclipsesource.json.Json.parse(json).asObject().getString("access_token", null);
	}
}
