/*
 * Tests the REST proxy set up by conf/rest-servers.properties against a local HttpServer backend
 * that records each forwarded request in received. Clients call /demo/... through Container with a
 * bearer or Basic credentials. The proxy logs in to the backend, then forwards the request under
 * the Provider's /api/ path with the session cookie. Each test reads only the last entry of
 * received.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpServer;

import zenvizo.jms.gw.Container;

class RestAuthServletTest {

	@Path("/api/")
	public static class Provider {
	}

	/** what the backend received: method path cookie body */
	static final List<String> received = new ArrayList<>();

	@BeforeAll
	static void backend() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/services", x -> {
			String body = new String(x.getRequestBody().readAllBytes());
			String path = x.getRequestURI().getPath();
			byte[] out;
			// A login answers with a value built from the request body's length, so a test can
			// tell which login body was sent. For example, the 29-character body
			// {"name":"demo","pass":"demo"} gives tok-29.
			if (path.endsWith("/login")) {
				out = new JsonObject().add("value", "tok-" + body.length()).toString().getBytes();
				x.getResponseHeaders().add("Set-Cookie", "DemoServiceToken=tok; Path=/");
			} else {
				// getPath is decoded, so a%20b is recorded as "a b". A request without a body
				// leaves a trailing space.
				received.add(x.getRequestMethod() + " " + path + " " + x.getRequestHeaders().getFirst("Cookie") + " " + body);
				out = "done".getBytes();
				x.getResponseHeaders().add("Set-Cookie", "S=1; Domain=localhost; Path=/");
			}
			// Only paths ending in /fail answer 500, so the proxy's error handling can be tested.
			// Login always answers 200.
			x.sendResponseHeaders(path.endsWith("/fail") ? 500 : 200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		server.start();
		Container.url("/");
		// The key demo is the first path segment clients use. The value is the backend URL and the
		// provider class, separated by a space.
		Files.writeString(new File(Container.base, "conf/rest-servers.properties").toPath(),
			"demo=http://127.0.0.1:" + server.getAddress().getPort() + "/services " + Provider.class.getName() + "\n");
	}

	@Test
	void proxiesWithBearerCookie() throws Exception {
		String bearer = Container.bearer();
		// The Cookie header the backend sees is expected to be getCookie's result without its
		// first five characters.
		String cookie = new AuthenticationServlet().getCookie(bearer).substring(5);
		String[] r = Container.send("GET", "/demo/items/a%20b", Map.of("Authorization", "Bearer " + bearer), null);
		assertArrayEquals(new String[] {"200", "done"}, r);
		assertEquals("GET /services/api/items/a b " + cookie + " ", received.get(received.size() - 1));
	}

	@Test
	void logsInWithBasicAndRewritesTheCookie() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Container.url("/demo/items")).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Authorization", Container.basic("demo", "demo"));
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true);
		c.getOutputStream().write("{\"a\":1}".getBytes());
		assertEquals(200, c.getResponseCode());
		// The backend's Domain=localhost becomes the client's host with a leading dot, the spaces
		// are dropped and SameSite=Lax is added.
		assertEquals("S=1;Domain=.127.0.0.1;Path=/;SameSite=Lax", c.getHeaderField("Set-Cookie"));
		// DemoServiceToken=tok is the cookie set by the backend's login, so a login happened
		// before the POST was forwarded.
		assertEquals("POST /services/api/items DemoServiceToken=tok {\"a\":1}", received.get(received.size() - 1));
	}

	@Test
	void refusesUnknownOrForeignBearer() throws Exception {
		assertArrayEquals(new String[] {"401", "bearer authorization expired"},
			Container.send("GET", "/demo/x", Map.of("Authorization", "Bearer unknown"), null));
		String other = new AuthenticationServlet().createJsonBearerResponse("other", "demo", "demo", "127.0.0.1",
			new JsonObject().add("name", "n").add("value", "v")).getString("access_token", null);
		assertEquals("403", Container.send("GET", "/demo/x", Map.of("Authorization", "Bearer " + other), null)[0]);
	}

	@Test
	void backendErrorLogsInAgainAndUpdatesTheBearer() throws Exception {
		String bearer = Container.bearer();
		String[] r = Container.send("GET", "/demo/fail", Map.of("Authorization", "Bearer " + bearer), null);
		assertArrayEquals(new String[] {"500", "done"}, r);
		// After the 500, the bearer's cookie ends with =tok-29, the value from a fresh login with
		// the 29-character body.
		assertTrue(new AuthenticationServlet().getCookie(bearer).endsWith("=tok-" + "{\"name\":\"demo\",\"pass\":\"demo\"}".length()));
	}
}
