/*
 * Base class for the gateway servlets. init reads the debug, auth, authClass and
 * dontSend403OnAuthError parameters once. Subclasses call checkAuthorized before serving a request
 * and printRequest to trace it. Authorization uses either the container login or a Predicate class
 * named by authClass; auth takes precedence when both are set. Traces go to log4j when a subclass
 * sets it, otherwise to stderr.
 */
package zenvizo.jms.gw;

import java.io.IOException;
import java.util.Enumeration;
import java.util.function.Predicate;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Base des servlets de la passerelle : param&#232;tres communs, traces et autorisation.
 * <ul>
 * <li>debug: traces sur la sortie d'erreur</li>
 * <li>auth: l'utilisateur doit &#234;tre authentifi&#233; par le conteneur (getRemoteUser)</li>
 * <li>authClass: classe d'autorisation (un Predicate&lt;HttpServletRequest&gt;), par exemple
 * zenvizo.util.OAuthServletAuthorizer pour un bearer</li>
 * <li>dontSend403OnAuthError: le servlet r&#233;pond lui-m&#234;me au refus au lieu du statut 403</li>
 * </ul>
 */
@ClassVersion(date="15/12/2026", reason="new")
public abstract class AbstractServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected String requestMethod;
	protected boolean debug;
	protected String servletName;
	protected Logger log4j;
	protected boolean auth;
	protected String authClass;
	protected boolean dontSend403OnAuthError;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		servletName = config.getServletName();
		// Only the exact string "true" turns a flag on; "TRUE" or "yes" leave it false.
		debug = "true".equals(config.getInitParameter("debug"));
		auth = "true".equals(config.getInitParameter("auth"));
		authClass = config.getInitParameter("authClass");
		dontSend403OnAuthError = "true".equals(config.getInitParameter("dontSend403OnAuthError"));
	}

	protected String getAuthClass() {
		return authClass;
	}

	/**
	 * @return true if no authorization is asked or if the request is authorized; otherwise the
	 * status is 403, unless dontSend403OnAuthError
	 */
	@SuppressWarnings("unchecked")
	protected boolean checkAuthorized(HttpServletRequest request, HttpSession session, HttpServletResponse response) {
		// When nothing is configured every request passes; an empty authClass counts as unset.
		if (!auth && StringUtility.isEmpty(authClass)) {
			return true;
		}
		boolean ok = false;
		try {
			if (auth) {
				ok = request.getRemoteUser() != null;
			} else {
				// The class is loaded and instantiated on every call, so it needs an accessible
				// no-argument constructor. A missing class, a failing constructor or a class that
				// is not a Predicate all end as not authorized.
				ok = ((Predicate<HttpServletRequest>) Class.forName(authClass).getDeclaredConstructor().newInstance()).test(request);
			}
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
		}
		if (debug) {
			System.err.println("==> Servlet " + servletName + ": user " + getUsername(request) + (ok ? " authorized" : " not authorized"));
		}
		// With dontSend403OnAuthError the status is left unchanged and the caller must answer the
		// refusal itself. In both cases a false return means the request should not be served.
		if (!ok && !dontSend403OnAuthError) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
		return ok;
	}

	/**
	 * @return the user authenticated by the container
	 */
	protected String getUsername(HttpServletRequest request) {
		return request.getRemoteUser();
	}

	protected String getHeader(HttpServletRequest request, String name) {
		return request.getHeader(name);
	}

	protected String getIpAddress(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	protected void sendError(HttpServletResponse response, int status, String message) throws IOException {
		response.sendError(status, message);
	}

	protected void printRequest(HttpServletRequest request, String title) {
		printRequest(request, title, debug);
	}

	/**
	 * prints the request line and its headers on stderr when print is true
	 */
	protected void printRequest(HttpServletRequest request, String title, boolean print) {
		if (!print) {
			return;
		}
		StringBuilder sb = new StringBuilder("==> Servlet " + servletName + (title != null ? " " + title : "") + ": "
			+ request.getMethod() + " " + request.getRequestURI() + " from " + getIpAddress(request));
		Enumeration<String> names = request.getHeaderNames();
		// getHeaderNames may return null when the container denies header access, hence the null
		// check.
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			String value = getHeader(request, name);
			// Keeps the scheme and masks only the credentials: "Bearer abc" becomes "Bearer "
			// followed by hidePassword("abc"). A value with no space, or one starting with a
			// space, is printed unchanged.
			if ("authorization".equalsIgnoreCase(name) && value != null && value.indexOf(' ') > 0) {
				value = value.substring(0, value.indexOf(' ')) + " " + StringUtility.hidePassword(value.substring(value.indexOf(' ') + 1));
			}
			sb.append("\n    ").append(name).append(": ").append(value);
		}
		if (log4j != null) {
			log4j.debug(sb.toString());
		} else {
			System.err.println(sb);
		}
	}
}
