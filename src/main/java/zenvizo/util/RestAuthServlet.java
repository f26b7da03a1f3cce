/*
 * Forwards each incoming HTTP request to a REST server chosen by process name, and can require an
 * Authorization bearer that is exchanged for a session cookie first. init copies servlet init
 * parameters into fields, and every doXxx handler hands off to execute. execute finds the process,
 * checks the bearer and looks up the Server through LifeCycleManager. It builds the target URL
 * from the server URL, its file part and the provider class @Path, copies headers, attributes and
 * parameters through buildHttp, and sends the buffered body. Response headers are replayed with
 * Set-Cookie rewritten; on failure an optional re-login refreshes the bearer's token and sendError
 * writes the status.
 */
package zenvizo.util;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;

import zenvizo.bsup.rest.LifeCycleManager;
import zenvizo.jms.gw.AbstractServlet;
import zenvizo.rest.Server;
import zenvizo.tools.Http;

/**
 * Cette classe permet de proxyfier un service REST, avec une authentification
 * possible par bearer (header Authorization).
 * <br/>
 * Les paramètres du servlet sont les suivants :
 * <ul>
 * <li>bearerAuth: bearer obligatoire pour tous les services</li>
 * <li>bearerAutoConnect: login automatique avec username/password si aucun cookie n'est trouvé dans la requête</li>
 * <li>reconnectOnError: nouveau login en cas d'erreur pour mettre à jour le bearer</li>
 * <li>charset: encodage utilisé pour les chemins</li>
 * <li>verbose: plus verbeux</li>
 * <li>traceHttp: traces des appels HTTP</li>
 * <li>sameSiteCookiePart: valeur de l'attribut SameSite des cookies</li>
 * <li>addSecure: ajout de l'attribut secure aux cookies</li>
 * </ul>
 *
 * Certains paramètres peuvent aussi être passés par DynamicConfigProperties :
 * <ul>
 * <li>rest.auth-servlet.debug=true -> mode debug
 * <li>rest.auth-servlet.verbose=true -> mode verbose
 * <li>rest.auth-servlet.debug-for-ip={ipaddr1,ipaddr2,...} -> mode DEBUG pour les ip "ipaddrN"
 * <li>rest.auth-servlet.verbose-for-ip={ipaddr1,ipaddr2,...} -> mode VERBOSE pour les ip "ipaddrN"
 * <li>rest.auth-servlet.disable-auth-for={process1,process2,...} -> désactivation bearer pour cette liste de processus (utiliser "all" pour désactiver pour tous)
 * <li>rest.auth-servlet.same-site=None -> ajout 'SameSite=None' dans le header 'set-cookie' si SameSite est absent
 * <li>rest.auth-servlet.add-HttpOnly=true -> ajout de l'attribut HttpOnly aux cookies qui ne l'ont pas
 * <li>rest.auth-servlet.empty-domain=true -> valeur vide pour l'attribut Domain du cookie au lieu de localhost
 * <li>rest.auth-servlet.disable-add-dot-in-cookie-domain=true -> ne pas préfixer le domaine par un point (RFC 2109)
 * </ul>
 */
@ClassVersion(
        date = {"07/05/2019", "29/10/2019", "28/01/2020", "30/01/2020",
                "31/01/2020", "05/02/2020", "07/02/2020", "08/10/2020",
                "19/10/2020", "11/12/2020", "16/05/2022", "28/07/2022",
                "12/08/2022", "17/08/2022", "07/09/2022", "13/09/2022",
                "16/09/2022"},
        reason = {"tokenValue updated for a bearer on execute error",
                "LifeCycleManager.getAllServers(process)",
                "dans la construction de l'url du serveur REST, ajout du champ 'file' de l'url original",
                "si le server rest n'est pas trouve (LifeCycleManager.getAllServers), le chercher avec le nom en minuscules",
                "utilisation du classloader du serveur pour charger la classe d'implementation",
                "encodage de la partie file de l'url vers le service rest",
                "trace avec log4j si disponible",
                "debug can be superseeded with rest.auth-servlet.debug DynamicConfigProperties",
                "bug fixed in setting response headers in execute",
                "sameSiteCookiePart not set by default - set to 'Lax' if not secure, otherwise set to 'None'",
                "rest.auth-servlet.disable-auth-for DCP",
                "add HttpOnly in cookie using rest.auth-servlet.add-HttpOnly DCP",
                "add a dot at the begining of the 'Domain' cookie part, as specified in RFC2109 (can be disabled by rest.auth-servlet.disable-add-dot-in-cookie-domain DCP)",
                "debug / verbose for certain ip only using DCP",
                "ajout de HttpOnly par defaut",
                "message de l'erreur 404 en français",
                "ne pas ajouter de . dans l'attribut Domain du cookie si la valeur est localhost"})
public class RestAuthServlet extends AbstractServlet
{

	// When true, every request whose process is not exempted by rest.auth-servlet.disable-auth-for
	// must carry an "Authorization: Bearer ..." header, or it gets 403. Defaults to false.
	boolean bearerAuth;
	// Turns on the "=> HTTP:" lines in buildHttp's printDebug and makes each Http object
	// non-quiet.
	boolean traceHttp;
	// Fallback for isVerbose0, used only when rest.auth-servlet.verbose is not set in
	// DynamicConfigProperties.
	boolean verbose;
	// Charset that encodePath hands to URLEncoder for each path segment.
	String charset = "UTF-8";
	// Matters only when bearerAuth is true: it keeps the Basic-credential auto-login active,
	// because execute tests (!bearerAuth || bearerAutoConnect).
	boolean bearerAutoConnect = true;
	// Used only in the failure path of execute: with a bearer present, it logs in again and stores
	// the new token value for that bearer.
	boolean reconnectOnError = true;
	// SameSite value appended to rewritten cookies that lack one. When null or empty, execute
	// picks "None" for secure cookies and "Lax" otherwise; in the success path the
	// rest.auth-servlet.same-site property takes precedence.
	String sameSiteCookiePart = null;
	// When true, ";secure" is appended to every rewritten Set-Cookie that has no secure flag, in
	// both the success path and the failure path.
	boolean addSecure;

	@Override
    public void init(ServletConfig config) throws ServletException
    {
        // Each init parameter overrides its field default only when present, and for booleans any
        // value other than exactly "true" means false. The REST_AUTH_DEBUG system property can
        // switch the inherited debug flag on but never off.
        super.init(config);

        String param = config.getInitParameter("bearerAuth");
        if (param != null)
        {
            bearerAuth = "true".equals(param);
        }

        param = config.getInitParameter("bearerAutoConnect");
        if (param != null)
        {
            bearerAutoConnect = "true".equals(param);
        }

        param = config.getInitParameter("reconnectOnError");
        if (param != null)
        {
            reconnectOnError = "true".equals(param);
        }

        if ("true".equals(System.getProperty("REST_AUTH_DEBUG")))
        {
            debug = true;
        }

        param = config.getInitParameter("verbose");
        if (param != null)
        {
            verbose = "true".equals(param);
        }

        param = config.getInitParameter("traceHttp");
        if (param != null)
        {
            traceHttp = "true".equals(param);
        }

        param = config.getInitParameter("charset");
        if (param != null)
        {
            charset = param;
        }

        param = config.getInitParameter("sameSiteCookiePart");
        if (param != null)
        {
            sameSiteCookiePart = param;
        }

        param = config.getInitParameter("addSecure");
        if (param != null)
        {
            addSecure = "true".equals(param);
        }
    }

    // Each verb handler passes a lowercase method name, which execute later matches to choose the
    // Http call. Overriding doHead, doOptions and doTrace means HEAD, OPTIONS and TRACE are
    // forwarded instead of getting the container's default HttpServlet handling.
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        execute(request, response, "get");
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        execute(request, response, "post");
    }

    public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        execute(request, response, "put");
    }

    public void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        execute(request, response, "head");
    }

    public void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        execute(request, response, "options");
    }

    public void doTrace(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        execute(request, response, "trace");
    }

    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        execute(request, response, "delete");
    }

    // Runs in fixed phases, each of which may end the request early with sendError: find the
    // client IP, find the process and pathInfo, check the bearer, look up the server, build the
    // URL, set up the cookie (from the bearer or from an auto-login), forward, then replay the
    // response or handle the failure.
    protected void execute(HttpServletRequest request, HttpServletResponse response, String method) throws IOException, ServletException
    {
    	// Stored in inherited fields before any other step, so code in the base class can see the
    	// current exchange.
    	this.request = request;
    	this.response = response;
    	this.requestMethod = method;

    	// Read on every call; in the failure path it only decides whether the exception's stack
    	// trace is printed.
    	boolean veryVerbose = false;
        if (DynamicConfigProperties.getProperty("rest.auth-servlet.very-verbose") != null)
        {
            veryVerbose = "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.very-verbose"));
        }

    	String bearer = null;
    	String cookieFromBearer = null;
    	String processFromBearer = null;

        // the request from the web client contains the bearer to be used in the proxy
        bearer = request.getHeader("authorization");

    	// désactivation possible de checkAuth
        boolean checkAuth = true;

    	String process = null;
    	String pathInfo = null;
    	String ipaddr = null;

    	try
    	{
    	    // When the immediate peer is the loopback address and x-forwarded-for is non-empty,
    	    // the header value stands for the client IP. It is used only to choose per-IP debug
    	    // and verbose output. Any exception is swallowed, and a null IP makes isDebugForIp
    	    // false and sends isDebug and isDebugForIp checks to the global flags.
    	    ipaddr = request.getRemoteAddr();
            if ((ipaddr.equals("0:0:0:0:0:1") || ipaddr.equals("127.0.0.1")) && !StringUtility.isEmpty(request.getHeader("x-forwarded-for")))
            {
                ipaddr = request.getHeader("x-forwarded-for");
            }
    	}
    	catch (Exception e)
        {
    	    // inutile
    	}

    	// This banner uses isDebugForIp, so it shows only for IPs listed in
    	// rest.auth-servlet.debug-for-ip (or "all"), never for the global debug flag alone.
    	if (isDebugForIp(ipaddr))
    	    trace("");
    	if (isDebugForIp(ipaddr))
    	    trace("==> "+servletName+": EXECUTE IP="+ipaddr+" ================================ ");
    	if (isDebugForIp(ipaddr))
            trace("");

    	try
    	{
	        // process à partir du servlet path
	        process = StringUtility.notNull(request.getServletPath());
	        // The process comes from the servlet path with its leading slash removed. Example:
	        // servlet path "/orders" with pathInfo "/items/3" gives process "orders" and pathInfo
	        // "items/3".
	        if (process.startsWith("/"))
	        {
	            process = process.substring(1);
	        }
	        pathInfo = request.getPathInfo();
	        if (pathInfo.startsWith("/"))
	        {
	            pathInfo = pathInfo.substring(1);
	        }
    	    // sinon, process en tête du pathInfo
	        if (StringUtility.isEmpty(process) && pathInfo.indexOf('/') > 0)
	        {
	            int slash = pathInfo.indexOf('/');
	            process = pathInfo.substring(0, slash);
	            pathInfo = pathInfo.substring(slash+1);
	        }
	        if (isDebug(ipaddr))
	            trace("==> "+servletName+": process="+process+" pathInfo="+pathInfo);
    	}
    	catch (Exception e)
    	{
    	    // Exceptions here are only printed, and execution goes on with whatever process and
    	    // pathInfo were set before the failure.
    	    System.err.println("error retrieving process rest parameters :-/");
    	    e.printStackTrace();
    	}

        // désactivation de checkAuth pour certains processus
    	String[] disableFor = DynamicConfigProperties.getQualifiedProperty("rest.auth-servlet.disable-auth-for");
    	if (disableFor != null)
    	{
        	for (int i=0; i<disableFor.length; i++)
        	{
        	    if ("all".equalsIgnoreCase(disableFor[i]))
        	    {
        	        checkAuth = false;
        	        break;
        	    }

        	    if (process.equalsIgnoreCase(disableFor[i]))
        	    {
        	        checkAuth = false;
        	        break;
        	    }
        	}
        	if (isDebug(ipaddr))
    	        trace("==> "+servletName+": checkAuth="+checkAuth);
    	}

    	if (checkAuth && isDebug(ipaddr) && (bearerAuth || !StringUtility.isEmpty(bearer)))
    	    trace("==> "+servletName+": auth="+bearer);

    	// The prefix test is case-sensitive: an Authorization header of "bearer x", or a Basic
    	// header, is rejected with 403 when bearerAuth is on.
    	if (checkAuth && bearerAuth && (StringUtility.isEmpty(bearer) || !bearer.startsWith("Bearer ")))
    	{
    		sendError(response, 403, "no bearer-authorization found");
        	return;
    	}

    	if (checkAuth && !StringUtility.isEmpty(bearer) && bearer.startsWith("Bearer "))
    	{
    		// the proxy request will now use the same bearer to get the cookie from the REST server
    		bearer = bearer.substring(7);
    		AuthenticationServlet oauth = new AuthenticationServlet();
    		cookieFromBearer = oauth.getCookie(bearer);
    		if ("401".equals(cookieFromBearer))
    		{
    			sendError(response, 401, "bearer authorization expired");
            	return;
    		}

    		// Example: "500 unknown token" yields a 403 body of "no bearer authorization found
    		// (unknown token)".
    		if (cookieFromBearer.startsWith("500"))
    		{
    			sendError(response, 403, "no bearer authorization found ("+cookieFromBearer.substring(4)+")");
            	return;
    		}

    		// cookieFromBearer = PROCESS=valeur
    		int eq = cookieFromBearer.indexOf('=');
    		processFromBearer = cookieFromBearer.substring(0, eq);
    		cookieFromBearer = cookieFromBearer.substring(eq+1);
    	}
    	else
    	{
    		// A null bearer from here on means backend Set-Cookie headers are passed to the client
    		// and no reconnect is tried. This includes requests that carried a Basic Authorization
    		// header.
    		bearer = null;
    	}

    	try
    	{
        	if (isDebug(ipaddr))
        	{
            	trace("==================== Debut traces request ==============================");
        		// Any failure while printing is caught so that tracing can never block the proxied
        		// call; the closing marker is still written.
        		printRequest(request, null, isDebug(ipaddr));
        		if (bearerAuth)
        		{
        			trace("=====================================================================");
        			trace("processFromBearer="+processFromBearer);
        			trace("cookieFromBearer="+cookieFromBearer);
        		}
            	trace("==================== Fin traces request ==================================");
        	}
    	}
    	catch (Throwable t)
    	{
    		System.err.println("error printing request traces :-/");
    		t.printStackTrace();
        	trace("==================== Fin traces request ==================================");
    	}

    	Server srv = null;
    	// cxfPath stays empty unless the provider class carries a @Path annotation.
    	String cxfPath = "";
    	String proto = null;
    	String host = null;
    	int cxfport = -1;
    	URLParser parser = null;

    	try
    	{
            // A bearer is bound to one process: its process must equal the requested one exactly,
            // case included, or the request is refused with 403. An empty process from the bearer
            // skips this check.
            if (!StringUtility.isEmpty(processFromBearer))
        	{
            	if (!processFromBearer.equals(process))
            	{
            		sendError(response, 403, "bearer authorization does not belongs to this process ("+processFromBearer+" / "+process+")");
                	return;
            	}
        	}

            // Looked up first by the exact name, then in lowercase. Example: "Orders" is tried as
            // given and then as "orders".
            srv = LifeCycleManager.getAllServers(process);
            if (srv==null) {
                srv = LifeCycleManager.getAllServers(process.toLowerCase());
            }
            if (isDebug(ipaddr))
                trace("==> "+servletName+": srv="+srv);
            if (srv == null)
            {
        		// Content type and nosniff are set before sendError writes the body, because the
        		// headers must go out before the body is committed.
        		response.setContentType("text/plain");
        		response.setHeader("X-Content-Type-Options", "nosniff");
        		sendError(response, 404, "Aucun serveur REST defini pour le service '" + process + "'");
            	return;
            }
            if (isDebug(ipaddr))
                trace("==> "+servletName+": srv.getUrl()="+srv.getUrl());
            if (StringUtility.isEmpty(srv.getUrl()))
            {
        		sendError(response, 500, "Erreur applicative : l'URL du serveur REST n'a pas ete trouvee pour le processus '"+process+"'");
            	return;
            }
            parser = new URLParser(srv.getUrl());
            if (isDebug(ipaddr))
                trace("==> "+servletName+": service '"+process+"' found REST server url "+srv.getUrl());
            proto = parser.getProtocol();
            host = parser.getHost();
            host = host.equals("0.0.0.0") ? "localhost" : host;
            cxfport = parser.getPort();
            if (isDebug(ipaddr))
                trace("==> "+servletName+": service '"+process+"' provider class "+srv.getProviderClass());
    	}
    	catch (Throwable t)
    	{
    		System.err.println("error retrieving process rest parameters :-/");
    		t.printStackTrace();
    	}

        try
        {
            // The provider class is loaded through the Server object's own class loader. Only a
            // @Path value ending in '/' is trimmed and run through encodePath: "/api/" becomes
            // "/api", while "/api" is used verbatim.
            Class clazz = srv.getClass().getClassLoader().loadClass(srv.getProviderClass());
            Path pathAnnotation = (Path) clazz.getAnnotation(Path.class);
            if (pathAnnotation != null)
            {
                cxfPath = pathAnnotation.value();
                if (cxfPath.endsWith("/"))
                {
                    cxfPath = encodePath(cxfPath.substring(0, cxfPath.length()-1));
                }
            }
        }
        catch (Throwable t)
        {
        	// A failure only prints a stack trace, and cxfPath keeps its current value.
        	t.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(proto).append("://").append(host);
        if (cxfport > 0)
        {
        	sb.append(":").append(cxfport);
        }
        String file = parser.getFile();
        if (file != null) {
            // As with cxfPath, only a file ending in '/' is trimmed and encoded; an empty result
            // adds nothing to the URL.
            if (file.endsWith("/"))
            {
                file = encodePath(file.substring(0, file.length()-1));
            }
            if (file.length() > 0) {
                sb.append("/").append(file);
            }
        }
        sb.append(cxfPath);
        String baseUrl = sb.toString();
        // Encoded per segment with the configured charset, so "my items/3" becomes "my%20items/3"
        // and the slashes are kept.
        pathInfo = encodePath(pathInfo);

        if (isDebug(ipaddr))
            trace("==> "+servletName+": proto:'"+proto+"' host:'"+host+"' port:'"+cxfport+"' file:'"+file+"' cxfPath:'"+cxfPath+"' method:'"+method+"'");
        if (isDebug(ipaddr))
            trace("==> "+servletName+": baseUrl:'"+baseUrl+"' pathInfo:'"+pathInfo+"'");

        sb = new StringBuilder(baseUrl);
        sb.append("/").append(pathInfo);

        String url = sb.toString();
        if (isDebug(ipaddr))
            trace("==> "+servletName+": service '"+process+"' uses REST server "+url);

        Http http = buildHttp(request, checkAuth);
    	// A cookie obtained from the bearer goes straight to the backend. Otherwise the request's
    	// own cookies are scanned, and an auto-login may supply one.
    	if (cookieFromBearer != null)
    	{
    		http.addRequestHeader("Cookie", cookieFromBearer);
    	}
        // autoconnect si pas de cookie
    	else
    	{
    		boolean cookieFound = false;
    	    Cookie[] cookies = request.getCookies();
    	    if (cookies != null)
    	    {
        	    for (int i=0; i<cookies.length; i++)
        	    {
        	    	// Any cookie whose name ends with "ServiceToken" counts as an existing
        	    	// session, so auto-login is skipped.
        	    	if (cookies[i].getName().endsWith("ServiceToken"))
        	    	{
        	    		cookieFound = true;
        	    		break;
        	    	}
        	    }
    	    }

    		// login automatique sur /login en cas d'absence de cookie
        	// pas de login auto avec un bearer
    		if (checkAuth && !cookieFound && (!bearerAuth || bearerAutoConnect) && !"options".equals(method))
    		{
    			String auth = request.getHeader("authorization");
    			if (auth != null && auth.startsWith("Basic "))
    			{
    				// The Basic credential is decoded and split at the first ':', so "user:pa:ss"
    				// gives username "user" and password "pa:ss".
    				auth = Base64Coder.decode(auth.substring(6));
    				int sep = auth.indexOf(':');
    				String username = auth.substring(0, sep);
    				String password = auth.substring(sep+1);

    				// The login uses its own Http object built from the same request, so it
    				// carries the same headers and parameters, and POSTs {"name":...,"pass":...}
    				// to baseUrl + "/login".
    				Http login = buildHttp(request, checkAuth);
    				login.setUrl(baseUrl+"/login");
                	JsonObject json = new JsonObject();
                	json.add("name", username);
                	json.add("pass", password);
                	login.setInputByteArray(json.toString().getBytes());

                	if (isDebug(ipaddr))
                        trace("==> "+servletName+": auto-login on "+login.getUrl()+" with username '"+username+"' and password '"+StringUtility.hidePassword(password)+"'");

                	login.post();
                	// Takes the first cookie in the login response's Set-Cookie whose name ends
                	// with "ServiceToken". Example: "AppServiceToken=xyz;Path=/" adds "Cookie:
                	// AppServiceToken=xyz" to the proxied request only, not to the client
                	// response.
                	String setCookie = login.getHeader("Set-Cookie");
                	String[] values = StringUtility.toArray(setCookie, ";", true);
                	for (int i=0; i<values.length; i++)
                	{
                		int eq = values[i].indexOf('=');
                		if (eq > 0)
                		{
                    		String name = values[i].substring(0, eq);
                    		if (name.endsWith("ServiceToken"))
                    		{
                    			http.addRequestHeader("Cookie", values[i]);
                    			break;
                    		}
                		}
                	}
    			}
    		}
    	}

    	// Method and URL are set on the main Http object only after cookie setup, because the
    	// login used its own object with its own URL.
    	http.setMethod(method);
    	http.setUrl(url);

    	try
    	{
    		// The whole request body is buffered in memory before the call. The loop stops when
    		// read returns 0 or -1.
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	    byte[] buf = new byte[4096];
    	    int len;
    	    while ((len = request.getInputStream().read(buf)) > 0)
    	    {
    	    	baos.write(buf, 0, len);
    	    }
			http.setInputByteArray(baos.toByteArray());

			// invoke
			if ("get".equalsIgnoreCase(method))
			{
				http.get();
			}
			else if ("post".equalsIgnoreCase(method))
			{
				http.post();
			}
			else if ("put".equalsIgnoreCase(method))
			{
				http.put();
			}
			else if ("delete".equalsIgnoreCase(method))
			{
				http.delete();
			}
			else if ("head".equalsIgnoreCase(method))
			{
				http.head();
			}
			else if ("options".equalsIgnoreCase(method))
			{
				http.options();
			}
			else if ("trace".equalsIgnoreCase(method))
			{
				http.trace();
			}

			if (isDebug(ipaddr))
			{
				trace("==> "+servletName+": "+http.toString());
		        // The full backend response body is traced only when
		        // rest.auth-servlet.response-debug is also "true".
		        if ("true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.response-debug")))
		        {
		            trace("RESPONSE="+http.getResponse());
		        }
			}

        	// restitution des headers de la réponse(sauf Server)
        	for (int i=0; i<http.getHeaders().length; i++)
        	{
        		// Http reports headers as "Name=value" strings, which are split at the first '='.
        		// The backend's Server header is never passed on, and Set-Cookie is dropped
        		// whenever a bearer was used.
        		int eq = http.getHeaders()[i].indexOf('=');
        		String name = http.getHeaders()[i].substring(0, eq);
        		if ("Server".equalsIgnoreCase(name) || ("Set-Cookie".equalsIgnoreCase(name) && bearer != null))
        		{
        			continue;
        		}

        		String value = http.getHeaders()[i].substring(eq+1);
        		// A chunked Transfer-Encoding is dropped because the body is written back in full
        		// from a byte array, and the container sets its own framing.
        		if ("chunked".equals(value) && "Transfer-Encoding".equals(name))
        		{
        			continue;
        		}

        		if ("Set-Cookie".equalsIgnoreCase(name))
        		{
            		if (isVerbose(ipaddr))
                		trace("==> "+servletName+": response-header "+name+" (before modif) = ["+value+"]");

            		// value = NAME=valeur;secure;HttpOnly;Domain=localhost;Path=/
            		String[] cvalues = StringUtility.toArray(value, ";", true);
            		StringBuilder sbc = new StringBuilder();
            		boolean secure = false;
            		boolean httpOnly = false;
            		boolean sameSiteFound = false;
            		for (int j=0; j<cvalues.length; j++)
            		{
                		if (isVerbose(ipaddr))
                    		trace("==> "+servletName+": AVANT: cvalues["+j+"]="+cvalues[j]);

            			eq = cvalues[j].indexOf('=');
            			if (eq > 0)
            			{
            				String cname = cvalues[j].substring(0, eq);
            				// SameSite and HttpOnly are recorded so the appends further down do
            				// not add them a second time.
            				if ("samesite".equalsIgnoreCase(cname))
            				{
            				    sameSiteFound = true;
            				}
            				else if ("httpOnly".equalsIgnoreCase(cname))
            				{
            				    httpOnly = true;
            				}

            				String cvalue = cvalues[j].substring(eq+1);

                    		if (isVerbose(ipaddr))
                        		trace("==> "+servletName+": AVANT: cname="+cname+" cvalue=["+cvalue+"]");

                    		// A Domain of localhost is replaced, in this order: referer
                    		// host[:port] when use-referer is "true"; else empty when empty-domain
                    		// is "true"; else the Host header; else the remote host. Only the
                    		// non-referer branch strips a port.
                    		if ("Domain".equalsIgnoreCase(cname) &&"localhost".equals(cvalue))
                    		{
                    		    if ("true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.use-referer")) && request.getHeader("referer") != null)
                    		    {
                                    URLParser refererParser = new URLParser(request.getHeader("referer"));
                                    cvalue = refererParser.getHost();
                                    if (refererParser.getPort() > 0)
                                    {
                                        cvalue += ":"+refererParser.getPort();
                                    }
                    		    }
                    		    else
                    		    {
                                    if ("true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.empty-domain")))
                                    {
                                        cvalue = "";
                                    }
                                    else if (!StringUtility.isEmpty(request.getHeader("host")))
                                    {
                                        cvalue = request.getHeader("host");
                                    }
                                    else if (!StringUtility.isEmpty(request.getRemoteHost()))
                                    {
                                        cvalue = request.getRemoteHost();
                                    }

                                    // Example: a Host header of "app.example.org:8443" becomes
                                    // "app.example.org"; the dot rule below then makes it
                                    // ".app.example.org".
                                    int sep = cvalue.indexOf(':');
                                    if (sep > 0)
                                    {
                                        cvalue = cvalue.substring(0, sep);
                                    }
                    		    }
                    		}

                    		// path /services/Supervisor si le path est vide pour le superviseur
                            if ("Path".equalsIgnoreCase(cname) && cvalue.length() == 0
                                    && cxfPath != null && cxfPath.contains("supervisor")
                                    && "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.fill-empty-path")))
                            {
                                cvalue = "/services/Supervisor";
                            }

                    		// conformite RFC2109 : un domaine doit commencer par un point
                    		if ("Domain".equalsIgnoreCase(cname) && !cvalue.startsWith(".") && !"*".equals(cvalue) && !"localhost".equalsIgnoreCase(cvalue)
                                && !"true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.disable-add-dot-in-cookie-domain")))
                    		{
                    			cvalue = "."+cvalue;
                    		}

                    		if (sbc.length() > 0)
                    		{
                    			sbc.append(";");
                    		}
                    		sbc.append(cname).append("=").append(cvalue);

                    		if (isVerbose(ipaddr))
                        		trace("==> "+servletName+": APRES: cname="+cname+" cvalue=["+cvalue+"]");
            			}
            			else
            			{
                    		if (sbc.length() > 0)
                    		{
                    			sbc.append(";");
                    		}
                    		sbc.append(cvalues[j]);
                    		if ("secure".equalsIgnoreCase(cvalues[j]))
                    		{
                    			secure = true;
                    		}
            			}
            		}

            		// ajout de SameSite si absent
            		if (isVerbose(ipaddr))
            		    trace("sameSiteFound="+sameSiteFound+" sameSiteCookiePart=["+(sameSiteCookiePart==null?"NULL":sameSiteCookiePart)+"]");
            		// SameSite is added only if missing, with this precedence: the
            		// rest.auth-servlet.same-site property, then the sameSiteCookiePart init
            		// parameter, then None if secure else Lax. Example: "ID=1;Path=/;secure"
            		// becomes "ID=1;Path=/;secure;SameSite=None".
            		if (!sameSiteFound)
            		{
            		    sbc.append(";SameSite=");
            		    if (DynamicConfigProperties.getProperty("rest.auth-servlet.same-site") != null)
            		    {
                            sbc.append(DynamicConfigProperties.getProperty("rest.auth-servlet.same-site"));
            		    }
                        else if (!StringUtility.isEmpty(sameSiteCookiePart))
                		{
                            sbc.append(sameSiteCookiePart);
                		}
                		else
                		{
                		    sbc.append(secure ? "None" : "Lax");
                		}
            		}

            		// ajout de Secure si demande
            		if (!secure && (addSecure || "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.set-secure"))))
            		{
            			sbc.append(";secure");
            		}

            		// ajout de HttpOnly si pas déjà présent
            		if (!httpOnly && "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.add-HttpOnly")))
            		{
            			sbc.append(";HttpOnly");
            		}

            		value = sbc.toString();
            		if (isVerbose(ipaddr))
                		trace("==> "+servletName+": response-header "+name+" (after modif) = "+value);
        		}

        		if (isDebug(ipaddr))
        		    trace("==> "+servletName+": response-header "+name+" = "+value);
        		// addHeader, not setHeader, keeps several Set-Cookie headers from the backend as
        		// separate headers.
        		response.addHeader(name, value);
        	}

        	// envoi du code et de la réponse
			response.setStatus(http.getCode());
	    	OutputStream os = response.getOutputStream();
			os.write(http.getResponseAsByteArray());
			os.flush();
			os.close();
    	}
    	catch (Exception e)
    	{
    		// Reached when the forwarded call or writing the reply throws. Headers are replayed
    		// with a reduced rewrite: Domain=localhost uses only Host or the remote host, with no
    		// referer or empty-domain option, no Path fill and no dot prefix. SameSite ignores the
    		// property, secure depends only on addSecure, and HttpOnly is added by default.
    		for (int i=0; http.getHeaders() != null && i<http.getHeaders().length; i++)
        	{
        		int eq = http.getHeaders()[i].indexOf('=');
        		String name = http.getHeaders()[i].substring(0, eq);
        		if ("Server".equalsIgnoreCase(name) || ("Set-Cookie".equalsIgnoreCase(name) && bearer != null))
        		{
        			continue;
        		}

        		String value = http.getHeaders()[i].substring(eq+1);
        		if ("chunked".equals(value) && "Transfer-Encoding".equals(name))
        		{
        			continue;
        		}

        		if ("Set-Cookie".equalsIgnoreCase(name))
        		{
            		if (isVerbose(ipaddr))
                		trace("==> "+servletName+": response-header "+name+" (before modif) = "+value);

            		// value = NAME=valeur;secure;HttpOnly;Domain=localhost;Path=/
            		String[] cvalues = StringUtility.toArray(value, ";", true);
            		StringBuilder sbc = new StringBuilder();
            		boolean sameSiteFound = false;
            		boolean httpOnly = false;
            		boolean secure = false;
            		for (int j=0; j<cvalues.length; j++)
            		{
                		if (isVerbose(ipaddr))
                    		trace("==> "+servletName+": AVANT: cvalues["+j+"]="+cvalues[j]);

            			eq = cvalues[j].indexOf('=');
            			if (eq > 0)
            			{
            				String cname = cvalues[j].substring(0, eq);
            				if ("samesite".equalsIgnoreCase(cname))
            				{
            				    sameSiteFound = true;
            				}
                            else if ("httpOnly".equalsIgnoreCase(cname))
                            {
                                httpOnly = true;
                            }

            				String cvalue = cvalues[j].substring(eq+1);

                    		if (isVerbose(ipaddr))
                        		trace("==> "+servletName+": AVANT: cname="+cname+" cvalue="+cvalue);

                    		if ("Domain".equalsIgnoreCase(cname) &&"localhost".equals(cvalue))
                    		{
                                if (!StringUtility.isEmpty(request.getHeader("host")))
                                {
                                    cvalue = request.getHeader("host");
                                }
                                else if (!StringUtility.isEmpty(request.getRemoteHost()))
                                {
                                    cvalue = request.getRemoteHost();
                                }

                                int sep = cvalue.indexOf(':');
                                if (sep > 0)
                                {
                                    cvalue = cvalue.substring(0, sep);
                                }
                    		}

                    		if (sbc.length() > 0)
                    		{
                    			sbc.append(";");
                    		}
                    		sbc.append(cname).append("=").append(cvalue);

                    		if (isVerbose(ipaddr))
                        		trace("==> "+servletName+": APRES: cname="+cname+" cvalue="+cvalue);
            			}
            			else
            			{
                    		if (sbc.length() > 0)
                    		{
                    			sbc.append(";");
                    		}
                    		sbc.append(cvalues[j]);
                    		if ("secure".equalsIgnoreCase(cvalues[j]))
                    		{
                    			secure = true;
                    		}
            			}
            		}
            		if (!sameSiteFound)
            		{
            		    sbc.append(";SameSite=");
                		if (!StringUtility.isEmpty(sameSiteCookiePart))
                		{
                			sbc.append(sameSiteCookiePart);
                		}
                		else
                		{
                		    sbc.append(secure ? "None" : "Lax");
                		}
            		}
            		if (!secure && addSecure)
            		{
            			sbc.append(";secure");
            		}
                    if (!httpOnly && !"true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.omit-HttpOnly")))
                    {
                        sbc.append(";HttpOnly");
                    }
            		value = sbc.toString();
            		if (isVerbose(ipaddr))
                		trace("==> "+servletName+": response-header "+name+" (after modif) = "+value);
        		}

        		if (isDebug(ipaddr))
        		    trace("==> "+servletName+": response-header "+name+" = "+value);
        		response.addHeader(name, value);
        	}

            if (isDebug(ipaddr))
            {
        	    trace("==> "+servletName+": ERROR "+http.toString());
        	    trace("RESPONSE="+http.getResponse()+" / "+e.toString());
        	    if (veryVerbose)
        	    {
        	        e.printStackTrace();
        	    }
            }

            try
        	{
                // Re-login needs auth checking on, a bearer and reconnectOnError. getAuth returns
                // "user:pass", split at the first ':'. The "value" field of the login response
                // (empty if missing) is stored with updateBearer, so later requests with this
                // bearer get the refreshed cookie. The current request still ends in an error.
                if (checkAuth)
                {
                    if (bearer != null)
                    {
                        if (reconnectOnError)
                        {
                            AuthenticationServlet oauth = new AuthenticationServlet();
                            String auth = oauth.getAuth(bearer);

                            if (auth != null)
                            {
                                int sep = auth.indexOf(':');
                                String username = auth.substring(0, sep);
                                String password = auth.substring(sep+1);

                                Http login = buildHttp(request, checkAuth);
                                login.setUrl(baseUrl+"/login");
                                JsonObject json = new JsonObject();
                                json.add("name", username);
                                json.add("pass", password);
                                login.setInputByteArray(json.toString().getBytes());

                                if (isDebug(ipaddr))
                                    trace("==> "+servletName+": auto-re-login on "+login.getUrl()+" with username '"+username+"' and password '"+StringUtility.hidePassword(password)+"'");

                                login.post();
                                json = Json.parse(new StringReader(login.getResponse())).asObject();
                                String tokenValue = json.getString("value", "");
                                oauth.updateBearer(bearer, tokenValue);
                                if (isDebug(ipaddr))
                                    trace("==> "+servletName+": tokenValue updated for bearer "+bearer);
                            }
                        }
                        else
                        {
                            if (isDebug(ipaddr))
                                trace("==> "+servletName+": no reconnect on error for bearer "+bearer);
                        }
                    }
        		}
        	}
        	catch (Exception reconnectException)
        	{
                // Reconnect failures are only traced under debug and never change the error sent
                // to the client.
                if (isDebug(ipaddr))
                {
                    trace("==> "+servletName+": error updating tokenValue for bearer "+bearer);
                    reconnectException.printStackTrace();
                }
        	}

        	// The status is the backend's code when positive, otherwise 500. The body is the
        	// backend's response text or, if there is none, the exception text.
        	sendError(response, http.getCode() > 0 ? http.getCode() : 500, http.getResponse() != null ? http.getResponse() : e.toString());
    	}
    }

    // Splits on '/', URL-encodes each segment with charset and turns '+' into "%20", because
    // URLEncoder uses form encoding. Example: "/my dir/x" gives "/my%20dir/x". Null or empty input
    // is returned unchanged, and a segment that fails to encode is kept raw.
    private String encodePath(String path)
    {
        if (StringUtility.isEmpty(path))
        {
            return path;
        }

        // String.split drops trailing empty strings, so a trailing slash is lost, while an inner
        // "//" keeps an empty segment and both slashes.
        String[] pathArray = path.split("/");
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<pathArray.length; i++)
        {
            try
            {
                sb.append(URLEncoder.encode(pathArray[i], charset).replace("+", "%20"));
            }
            catch (Exception e)
            {
                sb.append(pathArray[i]);
            }
            if (i < pathArray.length-1)
            {
                sb.append("/");
            }
        }
        return sb.toString();
    }

    // Builds an Http object that carries the client's request context: all headers except those
    // filtered out, an X-Forwarded-For, the request attributes and the query or form parameters.
    // Method, URL and body are set later by the caller. Used both for the main call and for
    // logins.
    private Http buildHttp(final HttpServletRequest request, final boolean checkAuth)
    {
    	Http http = new Http()
	    	{
	        	@Override
	        	public String toString()
	        	{
	        		return getUrl()+" returns "+getCode();
	        	}

	        	protected void printDebug(String msg, Throwable t)
	        	{
	        		// HTTP-level tracing shows only when the traceHttp init parameter is on or
	        		// rest.auth-servlet.http-debug is "true".
	        		if (!RestAuthServlet.this.traceHttp && !("true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.http-debug"))))
	        		{
	        			return;
	        		}
					RestAuthServlet.this.trace("=> HTTP: "+msg);
					if (t != null)
					{
						t.printStackTrace();
					}
	        	}

	        	protected void setupConnection(HttpURLConnection urlConn)
	        	{
	        		// recopie de l'autorisation dans la requete du proxy si checkAuth est desactive
	        		if (!checkAuth && !StringUtility.isEmpty(request.getHeader("Authorization")))
	        		{
	        			setRequestProperty(urlConn, "Authorization", request.getHeader("Authorization"));
	        		}
	        	}
    	};

    	http.setOutputFile("+");
        http.setQuiet(!traceHttp);
        http.setJsonContentType(true);
        http.setJsonRawData(true);


    	// recuperation de l'ip du client
    	boolean ipFound = false;
    	// localProxy records whether the peer is the loopback address; it decides below whether a
    	// client-supplied X-Forwarded-For is trusted enough to copy.
    	boolean localProxy = false;
    	String ipaddr = null;
    	try
    	{
            ipaddr = request.getRemoteAddr();
            localProxy = ipaddr.equals("0:0:0:0:0:1") || ipaddr.equals("127.0.0.1");
    		if (localProxy && !StringUtility.isEmpty(request.getHeader("x-forwarded-for")))
    		{
    			ipaddr = request.getHeader("x-forwarded-for");
    		}
    	}
    	catch (Exception e)
    	{
    		// inutile
    	}

        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements())
        {
			String headerName = headerNames.nextElement();
			String headerValue = getHeader(request, headerName);

			// le certificat client n'est pas transmis
			if ("ssl_client_nav_cert".equals(headerName) || "ssl-client-nav-cert".equals(headerName))
			{
		        if (isDebug(ipaddr))
		        	trace("==> "+servletName+": request-header ["+headerName+"] ("+headerValue.length()+" bytes) skipped");
		        continue;
			}

			// The client's content-type is dropped, since this Http object is set to send JSON
			// content.
			if ("content-type".equalsIgnoreCase(headerName))
			{
		        if (isDebug(ipaddr))
		        	trace("==> "+servletName+": request-header ["+headerName+"] = ["+headerValue+"] skipped");
		        continue;
			}

			// X-Forwarded-For is copied only when the peer is the local proxy; ipFound then stops
			// a second X-Forwarded-For from being added below.
			if ("x-forwarded-for".equalsIgnoreCase(headerName))
			{
				// X-Forwarded-For n'est repris que s'il vient du proxy local
				if (!localProxy)
				{
			        if (isDebug(ipaddr))
			        	trace("==> "+servletName+": request-header ["+headerName+"] = ["+headerValue+"] skipped");
			        continue;
				}
				ipFound = true;
			}

	        if (isDebug(ipaddr))
	        	trace("==> "+servletName+": request-header [ "+headerName+" ] = [ "+headerValue+" ] forwarded");
	        http.addRequestHeader(headerName, headerValue);

	        // le header Origin est aussi transmis sous le nom XJBX-Origin
			if ("Origin".equalsIgnoreCase(headerName))
			{
				headerName = "XJBX-Origin";
		        if (isDebug(ipaddr))
		        	trace("==> "+servletName+": request-header ["+headerName+"] = ["+headerValue+"] added");
		        http.addRequestHeader(headerName, headerValue);
			}

        }

        if (!ipFound)
        {
        	if (ipaddr.equals("0:0:0:0:0:1"))
        	{
        		ipaddr = "127.0.0.1";
        	}
	        http.addRequestHeader("X-Forwarded-For", ipaddr);
	        if (isDebug(ipaddr))
	        	trace("==> "+servletName+": request-header X-Forwarded-For ["+ipaddr+"] added");
        }

        Enumeration<String> attributeNames = request.getAttributeNames();
        while (attributeNames.hasMoreElements())
        {
			String name = attributeNames.nextElement();
			// Every servlet request attribute is handed to addRequestAttribute as an object, with
			// no filtering.
			Object value = request.getAttribute(name);
	        http.addRequestAttribute(name, value);
	        if (isDebug(ipaddr))
	        	trace("==> "+servletName+": request-attribute [ "+name+" ] = [ "+value+" ] forwarded as XATTR header");
        }

    	// autre façon d'envoyer les parametres : avec une url du genre ...?name1=value1&name2=value2
        Map<String, String[]> map = request.getParameterMap();
		Iterator<String> it = map.keySet().iterator();
		String name;
		String[] values;
		while (it.hasNext())
		{
			name = it.next();
			// Multi-valued parameters give one addParameter call per value, so "?id=1&id=2" adds
			// id twice.
			values = map.get(name);
			if (values != null)
			{
				for (int i = 0; i < values.length; i++)
					http.addParameter(name, values[i]);
			}
		}

    	return http;
    }

	// Sets the status, writes the message as platform-default bytes and closes the stream, so the
	// response is committed and the caller must return. No content type is set here; the 404 path
	// sets one before calling.
	protected void sendError(HttpServletResponse response, int status, String message) throws IOException
	{
		response.setStatus(status);
    	OutputStream os = response.getOutputStream();
    	os.write(message.getBytes());
    	os.flush();
    	os.close();
	}

	private void trace(String message)
	{
		// Uses the inherited log4j logger at debug level when it is set; otherwise the message
		// goes to standard error.
		if (log4j != null)
		{
			log4j.debug(message);
		}
		else
		{
			System.err.println(message);
		}
	}

    // Returns true only when the IP is listed in rest.auth-servlet.debug-for-ip or the list holds
    // "all". Unlike isDebug, it never falls back to the global debug switch.
    private boolean isDebugForIp(String ipaddr)
    {
        if (StringUtility.isEmpty(ipaddr))
        {
            return false;
        }

        String[] debugIps = DynamicConfigProperties.getQualifiedProperty("rest.auth-servlet.debug-for-ip");
        if (debugIps != null)
        {
            for (int i=0; i<debugIps.length; i++)
            {
                if (ipaddr.equals(debugIps[i]))
                {
                    return true;
                }

                if ("all".equalsIgnoreCase(debugIps[i]))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Any listed IP or "all" turns debug on; otherwise the global setting decides. A null or empty
    // IP skips the list.
    private boolean isDebug(String ipaddr)
    {
        if (StringUtility.isEmpty(ipaddr))
        {
            return isDebug0();
        }

        String[] debugIps = DynamicConfigProperties.getQualifiedProperty("rest.auth-servlet.debug-for-ip");
        if (debugIps != null)
        {
            for (int i=0; i<debugIps.length; i++)
            {
                if (ipaddr.equals(debugIps[i]))
                {
                    return true;
                }
                if ("all".equalsIgnoreCase(debugIps[i]))
                {
                    return true;
                }
            }
        }

        return isDebug0();
    }

    // The rest.auth-servlet.debug property wins whenever it is present: any value other than
    // "true" forces debug off, even if init or REST_AUTH_DEBUG turned it on. Without the property,
    // the inherited debug field decides.
    private boolean isDebug0()
    {
        if (DynamicConfigProperties.getProperty("rest.auth-servlet.debug") != null)
        {
            return "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.debug"));
        }

        return this.debug;
    }

    // Same lookup as isDebug but reads rest.auth-servlet.verbose-for-ip, then falls back to
    // isVerbose0.
    private boolean isVerbose(String ipaddr)
    {
        if (StringUtility.isEmpty(ipaddr))
        {
            return isVerbose0();
        }

        String[] verboseIps = DynamicConfigProperties.getQualifiedProperty("rest.auth-servlet.verbose-for-ip");
        if (verboseIps != null)
        {
            for (int i=0; i<verboseIps.length; i++)
            {
                if (ipaddr.equals(verboseIps[i]))
                {
                    return true;
                }
                if ("all".equalsIgnoreCase(verboseIps[i]))
                {
                    return true;
                }
            }
        }

        return isVerbose0();
    }

    // A present rest.auth-servlet.verbose property overrides the init parameter either way;
    // without it the verbose field decides.
    private boolean isVerbose0()
    {
        if (DynamicConfigProperties.getProperty("rest.auth-servlet.verbose") != null)
        {
            return "true".equals(DynamicConfigProperties.getProperty("rest.auth-servlet.verbose"));
        }

        return this.verbose;
    }

}
