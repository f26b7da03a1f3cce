/*
 * Accepts a servlet request only when its Authorization header carries a Bearer token for which
 * AuthenticationServlet.getCookie returns neither "401" nor a reply starting with "500".
 */
package zenvizo.util;

import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

/**
 * Autorisation par bearer (header Authorization) : le bearer doit &#234;tre connu de
 * l'AuthenticationServlet et ne pas avoir expir&#233;. Nom de classe donn&#233; au param&#232;tre authClass
 * des servlets de la passerelle.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class OAuthServletAuthorizer implements Predicate<HttpServletRequest> {

	@Override
	public boolean test(HttpServletRequest request) {
		// getHeader ignores the case of the header name; the "Bearer " prefix test below does not.
		String authorization = request.getHeader("authorization");
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return false;
		}
		// 7 is the length of "Bearer "; a new AuthenticationServlet is made for each request.
		String cookie = new AuthenticationServlet().getCookie(authorization.substring(7));
		return !"401".equals(cookie) && !cookie.startsWith("500");
	}
}
