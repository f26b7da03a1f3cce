/*
 * Tests AuthenticationServlet's token endpoint through the embedded Container, then its bearer
 * store directly. A POST with good Basic credentials on /token/demo returns a JSON bearer that
 * lives 86400 seconds. A newly built servlet instance resolves that bearer to user:password with
 * getAuth and to a cookie string with getCookie, so the store is shared between instances. An
 * unknown or expired bearer gives null from getAuth and the text 401 from getCookie.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import zenvizo.jms.gw.Container;

class AuthenticationServletTest {

	@Test
	void issuesBearerForGoodBasicAndGivesUserBack() throws Exception {
		String[] r = Container.send("POST", "/token/demo", Map.of("Authorization", Container.basic("demo", "demo")), null);
		assertEquals("200", r[0]);
		JsonObject json = Json.parse(r[1]).asObject();
		assertEquals("bearer", json.getString("token_type", null));
		assertEquals(86400, json.getLong("expires_in", 0));
		String bearer = json.getString("access_token", null);
		assertEquals("demo:demo", new AuthenticationServlet().getAuth(bearer));
		assertTrue(new AuthenticationServlet().getCookie(bearer).startsWith("demo=demo="));
		assertNull(new AuthenticationServlet().getAuth("unknown"));
		assertEquals("401", new AuthenticationServlet().getCookie("unknown"));
	}

	@Test
	void refusesBadCredentialsOtherContextAndMissingBasic() throws Exception {
		String[] r = Container.send("GET", "/token/demo", Map.of("Authorization", Container.basic("demo", "bad")), null);
		assertEquals("403", r[0]);
		// Refusals come back as 403 with a JSON error field. A wrong password, another context
		// path and a missing Authorization header are all refused.
		assertEquals("not allowed", Json.parse(r[1]).asObject().getString("error", null));
		assertEquals("403", Container.send("GET", "/token/other", Map.of("Authorization", Container.basic("demo", "demo")), null)[0]);
		r = Container.send("GET", "/token/demo", Map.of(), null);
		assertEquals("403", r[0]);
		assertEquals("no Basic authorization found", Json.parse(r[1]).asObject().getString("error", null));
		assertEquals("200", Container.send("OPTIONS", "/token/demo", Map.of(), null)[0], "a preflight needs no credentials");
	}

	@Test
	void updateBearerAndExpiry() throws Exception {
		Container.url("/");
		AuthenticationServlet as = new AuthenticationServlet();
		// The token's maxAge of 1 second sets the bearer's lifetime. The cookie reads
		// context=name=value, p=n=v2 after updateBearer replaced the value, and getCookie gives
		// 401 once 1.1 seconds have passed.
		JsonObject token = new JsonObject().add("name", "n").add("value", "v1").add("maxAge", 1);
		String bearer = as.createJsonBearerResponse("p", "u", "pw", "127.0.0.1", token).getString("access_token", null);
		as.updateBearer(bearer, "v2");
		assertEquals("p=n=v2", as.getCookie(bearer));
		Thread.sleep(1100);
		assertEquals("401", as.getCookie(bearer));
	}

	@Test
	void tokenLimitsGiveAFutureRetryTimeAndRecycleReusesTheBearer() throws Exception {
		Container.url("/");
		// Appends an account for the demo context to the servlet's credentials file under the
		// container base, as one line of semicolon-separated fields.
		java.nio.file.Files.writeString(new java.io.File(Container.base, "conf/auth_servlet.txt").toPath(), "demo;quota;quota\n", java.nio.file.StandardOpenOption.APPEND);
		AuthenticationServlet as = new AuthenticationServlet();
		String first = as.createJsonResponse("quota", "quota", "/demo", "127.0.0.1", "get").getString("access_token", null);
		String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + 1000));
		// Each pass turns on one limit at 1 token and sets the other to 0. One token was already
		// issued, so the next request is refused with 403 and a message naming the limit and a
		// retry time.
		for (String limit : new String[] {"hour", "day"}) {
			as.setMaxTokenPerHour("hour".equals(limit) ? 1 : 0);
			as.setMaxTokenPerDay("day".equals(limit) ? 1 : 0);
			HttpException e = assertThrows(HttpException.class, () -> as.createJsonResponse("quota", "quota", "/demo", "127.0.0.1", "get"));
			assertEquals(403, e.getHttpCode());
			assertTrue(e.getMessage().startsWith("max token number per " + limit + " (1) exceeded"), e.getMessage());
			// The retry time follows "after " in the message, in yyyy-MM-dd HH:mm:ss form. It must
			// sort after now plus one second, and plain string order works because the format is
			// fixed-width with the largest unit first.
			assertTrue(e.getMessage().substring(e.getMessage().indexOf("after ") + 6).compareTo(now) > 0, e.getMessage());
		}
		as.setMaxTokenPerDay(0);
		// With limits off and recycle set, a new request for the same user returns the existing
		// bearer, flagged recycle true.
		as.recycle = true;
		JsonObject again = as.createJsonResponse("quota", "quota", "/demo", "127.0.0.1", "get");
		assertEquals(first, again.getString("access_token", null));
		assertTrue(again.getBoolean("recycle", false));
	}
}
