/*
 * Issues bearer tokens over HTTP in exchange for Basic credentials, and records each token in a
 * SQL table so it can be resolved later. execute decodes the Authorization header and passes the
 * request to createJsonResponse. That method can check the first path segment against the
 * registered REST paths, validates the credentials through checkAuth (a pluggable authenticator or
 * a static file-backed cache), and applies optional per-hour and per-day quotas by counting stored
 * rows. It then calls createJsonBearerResponse, which either reuses an existing row or inserts a
 * new one. getCookie and getAuth turn a bearer back into stored data, and removeOlder purges rows
 * by expiration date. Every database method opens its own connection, creates the table if needed
 * and closes the connection in finally.
 */
package zenvizo.util;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zenvizo.jms.gw.AbstractServlet;
import zenvizo.server.DynamicWebAppManager;
import zenvizo.server.Manager;
import zenvizo.tools.MD5Sum;
import zenvizo.tools.SqlLess;
import zenvizo.tools.SshAuthentication;

import org.apache.log4j.MDC;

@ClassVersion(date = {"07/08/2019","01/12/2021","11/05/2022"}
	, reason = {"new", "recycle", "printDebug + add IP_ADDRESS and DESCRIPTION columns in table"}
)
public class AuthenticationServlet extends AbstractServlet {
	// This is in seconds: tokenExpirationTime and maxAge are multiplied by 1000 when the
	// expiration timestamp is built, so 86400 gives a token that lasts 24 hours.
	public static final long ONE_DAY = 86400L;
	/** to have a different table name */
	public static String tableName = "BEARER_AUTH";
	// Column list appended after the table name in checkTable's create statement; the insert and
	// select statements below name these columns, so renaming one here needs the same change in
	// every query.
	private static String tableDescr = "(PROCESS_NAME varchar(128), BEARER varchar(128), TOKEN_NAME varchar(128), TOKEN_VALUE varchar(128), USER_NAME varchar(128), USER_PASS varchar(128), IP_ADDRESS varchar(32), DESCRIPTION varchar(128), EXPIRATION_DATE TIMESTAMP)";
	// Each entry is one line of auth_servlet.txt split on ';': index 0 is compared with the first
	// path segment, index 1 with the user name and index 2 with the password. The list is static,
	// so every instance shares it, and checkAuth and reloadCache synchronize on it.
	protected static ArrayList<String[]> authenticationCache = new ArrayList<>();
	// Resource name handed to getConnection, either as a JNDI name for Manager or as the JDBC
	// source for SqlLess in standalone mode.
	String jndiName = "jdbc/work";
	/** default to 1 day */
	long tokenExpirationTime = ONE_DAY;

	// When set, checkAuth returns this object's answer directly and the file cache is never
	// consulted.
	protected SshAuthentication sshAuthentication;

	// Holds only the instance built by getInstance; instances created by a servlet container are
	// separate objects with their own configuration.
	static AuthenticationServlet singleton;

	/** works only wor ZenviZo WebApps : flag to enable path authentication */
	boolean enableRestServices;
	/** maximum number of tokens per hour for a user, 0 for no limit */
	int maxTokenPerHour;
	/** maximum number of tokens per day for a user, 0 for no limit */
	int maxTokenPerDay;
	/** reuse a still valid bearer instead of creating a new one */
	protected boolean recycle;

	/**
	 * 
	 * @return an AuthenticationServlet singleton ready to be used
	 */
	public static AuthenticationServlet getInstance() {
		if (singleton == null) {
			singleton = new AuthenticationServlet();
			// Loads the properties file, runs init with it, then makes sure the token table
			// exists.
			singleton.initializeSingleton();
		}
		return singleton;
	}

	/**
	 * initializes the singleton from auth-servlet.properties if present
	 */
	private void initializeSingleton() {
		// Stays empty when the file is missing or fails to load, so init sees null for every
		// parameter and keeps the field defaults.
		Properties p = new Properties();
		try {
			File config = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}auth-servlet.properties"));
			if (config.exists()) {
				p.load(new FileInputStream(config));				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Minimal config that answers only getInitParameter from the loaded properties; the
		// servlet name, context and parameter names are all null here.
		ServletConfig cfg = new ServletConfig() {
			@Override
			public String getInitParameter (String name) {
				return p.getProperty(name);
			}

			@Override
			public String getServletName() {
				return null;
			}

			@Override
			public ServletContext getServletContext() {
				return null;
			}

			@Override
			public Enumeration<String> getInitParameterNames() {
				return null;
			}
		};
		try {
			init(cfg);
		} catch (ServletException e) {
			e.printStackTrace();
		}
		// Creates the token table at startup; any failure is swallowed and the table is checked
		// again before each database call.
		checkTable();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// Each optional parameter keeps its current value when it is empty or does not parse; for
		// example tokenExpirationTime "3600" gives one-hour tokens, while "1h" is ignored and
		// 86400 stays.
		super.init(config);
		if (!StringUtility.isEmpty(config.getInitParameter("jndiName"))) {
			jndiName = config.getInitParameter("jndiName");
		}
		if (!StringUtility.isEmpty(config.getInitParameter("tokenExpirationTime"))) {
			try {
				tokenExpirationTime = Long.parseLong(config.getInitParameter("tokenExpirationTime"));
			} catch (Exception e) {}
		}
		if (!StringUtility.isEmpty(config.getInitParameter("maxTokenPerHour"))) {
			try {
				maxTokenPerHour = Integer.parseInt(config.getInitParameter("maxTokenPerHour"));
			} catch (Exception e) {}
		}
		if (!StringUtility.isEmpty(config.getInitParameter("maxTokenPerDay"))) {
			try {
				maxTokenPerDay = Integer.parseInt(config.getInitParameter("maxTokenPerDay"));
			} catch (Exception e) {}
		}
		if (!StringUtility.isEmpty(config.getInitParameter("authenticator"))) {
			try {
				// Any failure here is swallowed; if the object could not be created,
				// sshAuthentication keeps its previous value and checkAuth falls back to the file
				// cache.
				sshAuthentication = (SshAuthentication)BeanProperties.GetInitializedObject(config.getInitParameter("authenticator"));
				sshAuthentication.setLogger(log4j);
				sshAuthentication.setDebug(debug);
				if (log4j != null) {
					log4j.info("==> Servlet " + servletName + ": authentication mechanism : " + sshAuthentication.getName());
				}
			} catch (Exception e) {}
		}
		// Only the exact lowercase string "true" turns these flags on; a missing parameter resets
		// them to false on every init call.
		enableRestServices = "true".equals(config.getInitParameter("enableRestServices"));
		recycle = "true".equals(config.getInitParameter("recycle"));
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		execute(request, response, "get");
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		execute(request, response, "post");
	}

	public void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		execute(request, response, "options");
	}

	protected void execute(HttpServletRequest request, HttpServletResponse response, String method) throws IOException, ServletException {
		// The request, response and method go into inherited fields, presumably for helpers such
		// as printRequest, so one instance handles one request at a time through these fields.
		this.request = request;
		this.response = response;
		this.requestMethod = method;
		String username = null;
		String password = null;
		String ipaddress = null;
		// A non-null dynamic property authentication.servlet.debug overrides the instance flag on
		// every call, so debug output can be toggled at runtime; the same pattern recurs in the
		// other methods.
		boolean debug = this.debug;
		if (DynamicConfigProperties.getProperty("authentication.servlet.debug") != null) {
			debug = "true".equals(DynamicConfigProperties.getProperty("authentication.servlet.debug"));
		}
		if (debug) {
			printDebug(servletName + " execute...");
		}
		// OPTIONS requests get only setHeaders and an empty body, with no credential check, which
		// lets a subclass answer CORS preflight.
		if (!"options".equals(method)) {
			response.setContentType("application/json");
			String auth = request.getHeader("authorization");
			// A missing or non-Basic header is rejected with 403, not 401, and no WWW-Authenticate
			// header is sent.
			if (StringUtility.isEmpty(auth) || !auth.startsWith("Basic ")) {
				sendError(response, 403, "no Basic authorization found");
				return;
			}
			try {
				// substring(6) drops "Basic ". The split happens at the first colon, so "bob:a:b"
				// gives user "bob" and password "a:b". A decoded value with no colon makes
				// substring(0, -1) throw, which produces the malformed error.
				auth = Base64Coder.decode(auth.substring(6));
				int sep = auth.indexOf(':');
				username = auth.substring(0, sep);
				password = auth.substring(sep+1);
			} catch (Exception e) {
				sendError(response, 403, "Malformatted Basic authorization");
				return;				
			}
		} else {
			setHeaders(response);
			return;
		}
		ipaddress = getIpAddress(request);
		if (log4j != null) {
			// Attaches the user and client IP to the log4j context of this thread, so later log
			// lines for the request carry them.
			MDC.put("userName", username);
			MDC.put("remoteIp", ipaddress);
		}
		printRequest(request, null);
		try {
			// notNull covers a request without path info before the path is reduced to its first
			// segment.
			String res = createResponse(username, password, StringUtility.notNull(request.getPathInfo()), ipaddress, method);
			setHeaders(response);
			OutputStream os = response.getOutputStream();
			os.write(res.getBytes());
			os.flush();
			os.close();
		} catch (HttpException e) {
			if (debug) {
				printDebug(servletName + " execute error", e);
			}
			sendError(response, e.getHttpCode(), e.getMessage());
		}
	}

	/**
	 * For override with cors for example
	 * @param response
	 */
	protected void setHeaders(HttpServletResponse response) {
	}

	/**
	 * @param pathInfo
	 * @param username
	 * @param password
	 * @param ipaddress 
	 * @param retry reload the cache and check again if not found
	 * @return true if the authenticator accepts the user, or if password is the one in the cache
	 */
	protected boolean checkAuth(String pathInfo, String username, String password, String ipaddress, boolean retry) {
		// The local debug flag follows the same runtime override as in execute.
		boolean debug = this.debug;
		if (DynamicConfigProperties.getProperty("authentication.servlet.debug") != null) {
			debug = "true".equals(DynamicConfigProperties.getProperty("authentication.servlet.debug"));
		}
		if (debug) {
			printDebug("checkAuth: pathInfo=" + pathInfo + " username=" + username + " password=" + StringUtility.hidePassword(password) + " ipaddress=" + ipaddress + " sshAuthentication=" + sshAuthentication);
		}
		if (sshAuthentication != null) {
			// The authenticator's answer is final: the path and the retry flag play no part in
			// that case.
			return sshAuthentication.authenticate(username, password, ipaddress);
		}
		synchronized (authenticationCache) {
			for (int i=0; i<authenticationCache.size(); i++) {
				// All three fields must match exactly and case-sensitively; the first field is
				// compared with the first path segment that createJsonResponse passes in.
				if (authenticationCache.get(i)[0].equals(pathInfo) && authenticationCache.get(i)[1].equals(username) && authenticationCache.get(i)[2].equals(password)) {
					return true;
				}
			}
		}
		// A miss triggers one reload from disk and a second check with retry false, which ends the
		// recursion. Every failed login therefore rereads the file, and edits to it take effect
		// without a restart.
		if (retry) {
			reloadCache();
			return checkAuth(pathInfo, username, password, ipaddress, false);
		}
		return false;
	}

	/**
	 * reloads the authentication cache from auth_servlet.txt
	 */
	protected void reloadCache() {
		boolean debug = this.debug;
		if (DynamicConfigProperties.getProperty("authentication.servlet.debug") != null) {
			debug = "true".equals(DynamicConfigProperties.getProperty("authentication.servlet.debug"));
		}
		try {
			File conf = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}auth_servlet.txt"));
			// A missing file returns before clearing, so the current cache stays in use; an
			// existing file is always reloaded from scratch.
			if (!conf.exists()) {
				return;
			}
			synchronized (authenticationCache) {
			// Clearing and refilling happen under the same lock checkAuth uses, so a lookup never
			// sees a half-built list.
			authenticationCache.clear();
			BufferedReader br = new BufferedReader(new FileReader(conf));
			for (String l=br.readLine(); l!=null; l=br.readLine()) {
				l = l.trim();
				// Blank lines and lines starting with # are skipped, and lines with fewer than
				// three fields are dropped.
				if (l.startsWith("#") || l.length() == 0) continue;
				String[] tab = StringUtility.toArray(l, ";", true);
				if (tab.length >= 3) {
					try {
						// The third field is replaced only when its decryption starts with the
						// same two-character prefix passed as the key, and the prefix is then
						// stripped; otherwise, or on any exception, the field is kept as written.
						String s = Cipher.decrypt("WL", tab[2]);
						if (s.startsWith("WL")) {
							tab[2] = s.substring(2);							
						}
					} catch (Exception e) {
						
					}
					authenticationCache.add(tab);
				}
			}
			br.close();
			}
		} catch (Exception e) {
			// Read errors are reported only in debug mode, and the cache keeps whatever lines were
			// added before the failure.
			if (debug) {
				printDebug(servletName + " ERROR reading auth_servlet.txt", e);
			}
		}
	}

	/**
	 * @param username
	 * @return cache info for the user
	 */
	public String[] getCacheInfo(String username) {
		// Returns the first entry for this user whatever its path, and returns the cached array
		// itself, so changing it changes the cache.
		for (int i=0; i<authenticationCache.size(); i++) {
			if (authenticationCache.get(i)[1].equals(username)) {
				return authenticationCache.get(i);
			}
		}		
		return null;
	}

	/**
	 * @param username
	 * @param password
	 * @param pathInfo
	 * @param ipaddress
	 * @param method
	 * @return a token for a "Bearer" authentication
	 * @throws HttpException 
	 */
	public String createResponse(String username, String password, String pathInfo, String ipaddress, String method) throws HttpException {
		// Same result as createJsonResponse, pretty-printed for the response body.
		return createJsonResponse(username, password, pathInfo, ipaddress, method).toString(WriterConfig.PRETTY_PRINT);
	}

	/**
	 * @param username
	 * @param password
	 * @param pathInfo
	 * @param ipaddress
	 * @param method
	 * @return a token for a "Bearer" authentication
	 * @throws HttpException 
	 */
	public JsonObject createJsonResponse(String username, String password, String pathInfo, String ipaddress, String method) throws HttpException {
		boolean debug = this.debug;
		if (DynamicConfigProperties.getProperty("authentication.servlet.debug") != null) {
			debug = "true".equals(DynamicConfigProperties.getProperty("authentication.servlet.debug"));
		}
		if (debug) {
			printDebug(servletName + " createJsonResponse: pathInfo=" + pathInfo + " username=" + username + " password=" + StringUtility.hidePassword(password) + " ipaddress=" + ipaddress);
		}
		try {
			// Reduces the path to its first segment: "/app/x/y" becomes "app", and "" stays "".
			// This segment is used both as the process name and as the cache key.
			if (pathInfo.startsWith("/")) {
				pathInfo = pathInfo.substring(1);
			}
			int slash = pathInfo.indexOf('/');
			if (slash > 0) {
				pathInfo = pathInfo.substring(0, slash);
			}
			// When getServletPath returns null, as it always does in standalone mode, the context
			// check is skipped even if enableRestServices is on.
			if (enableRestServices) {	
				String[] paths = getServletPath();
				if (paths != null) {
					boolean found = false;
					for (int i=0; i<paths.length; i++) {
						String path = paths[i];
						if (path.startsWith("/")) {
							path = path.substring(1);
						}
						slash = path.indexOf('/');
						if (slash > 0) {
							path = path.substring(0, slash);
						}
						if (pathInfo.equals(path)) {
							found = true;
							break;
						}
					}
					if (!found) {
						throw new HttpException(404, pathInfo  + " : context not found");
					}				
				}
			}
			// retry is true, so an unknown credential rereads auth_servlet.txt once before the
			// request is refused.
			if (!checkAuth(pathInfo, username, password, ipaddress, true)) {
				throw new HttpException(403, "not allowed");
			}
			if (maxTokenPerHour > 0) {
				// The threshold is now plus one day minus one hour, that is now plus 23 hours.
				// With the default 24-hour tokens, a token issued 30 minutes ago expires at now
				// plus 23.5 hours and is counted, while one issued 2 hours ago expires at now plus
				// 22 hours and is not. The count therefore covers the last hour only when tokens
				// last one day.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, 1);
				cal.add(Calendar.HOUR, -1);
				int count = getTokenCount(username, cal.getTime());
				if (count >= maxTokenPerHour) {
					String msg = "max token number per hour (" + maxTokenPerHour + ") exceeded";
					// Takes the earliest expiration after the threshold and subtracts 23 hours: an
					// expiration at now plus 23.5 hours gives a retry time 30 minutes from now,
					// when that token falls out of the window.
					Date d = getLastToken(username, cal.getTime());
					if (d != null) {
						cal.setTime(d);
						cal.add(Calendar.HOUR, -23);
						d = cal.getTime();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						msg += " - try again after " + sdf.format(d); 
					}
					throw new HttpException(403, msg);
				}
			}
			if (maxTokenPerDay > 0) {
				Calendar cal = Calendar.getInstance();
				// Counts the user's tokens that have not expired yet; with 24-hour tokens these
				// are the ones issued in the last day, and the reported time is the earliest
				// expiration, when one of them drops out.
				int count = getTokenCount(username, cal.getTime());
				if (count >= maxTokenPerDay) {
					String msg = "max token number per day (" + maxTokenPerDay + ") exceeded";
					Date d = getLastToken(username, cal.getTime());
					if (d != null) {
						cal.setTime(d);
						d = cal.getTime();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						msg += " - try again after " + sdf.format(d); 
					}
					throw new HttpException(403, msg);
				}
			}
			// The token's name is the user name and its value is a random 32-character string;
			// that value enters the bearer hash, so two calls with the same credentials still get
			// different bearers.
			JsonObject json = new JsonObject();
			json.add("name", username);
			json.add("value", StringUtility.randomString(32));
			json.add("maxAge", tokenExpirationTime);
			JsonObject resp = createJsonBearerResponse(pathInfo, username, password, ipaddress, json);
			if (debug) {
				// the access token is a credential, keep it out of the log
				JsonObject logged = new JsonObject().merge(resp);
				logged.set("access_token", "***");
				printDebug(servletName + " response=" + logged.toString(WriterConfig.PRETTY_PRINT));
			}
			return resp;
		} catch (HttpException e) {
			if (debug) {
				printDebug(servletName + " ERROR path=" + pathInfo + " - user=" + username + " - pass=" + StringUtility.hidePassword(password) + " : " + e.getHttpCode() + " : " + e.getMessage());
			}
			throw e;
		} catch (Exception e) {
			if (debug) {
				printDebug(servletName + " ERROR path=" + pathInfo + " - user=" + username + " - pass=" + StringUtility.hidePassword(password), e);
			}
			throw new HttpException(403, e.getMessage());
		}
	}

	/**
	 * @return list of REST registered servletPath, null if not filled or no use 
	 */
	protected String[] getServletPath() {
		// Outside standalone mode the list comes from DynamicWebAppManager; when the system
		// property is exactly "true" no list is available.
		if (!"true".equals(System.getProperty("zenvizo.connector.standalone"))) {
			return DynamicWebAppManager.getServletPath();
		}
		return null;
	}

	/**
	 * add or recycle a bearer to SQL
	 * @param process
	 * @param username
	 * @param userpass
	 * @param ipaddress
	 * @param json
	 * @return a token for a "Bearer" authentication
	 * @throws SQLException in case of SQL error
	 */
	public String createBearerResponse(String process, String username, String userpass, String ipaddress, JsonObject json) throws SQLException {
		// Same result as createJsonBearerResponse, pretty-printed.
		return createJsonBearerResponse(process, username, userpass, ipaddress, json).toString(WriterConfig.PRETTY_PRINT);
	}

	/**
	 * add or recycle a bearer to SQL
	 * @param process
	 * @param username
	 * @param userpass
	 * @param ipaddress
	 * @param json
	 * @return a token for a "Bearer" authentication
	 * @throws SQLException in case of SQL error
	 */
	public JsonObject createJsonBearerResponse(String process, String username, String userpass, String ipaddress, JsonObject json) throws SQLException {
		boolean debug = this.debug;
		if (DynamicConfigProperties.getProperty("authentication.servlet.debug") != null) {
			debug = "true".equals(DynamicConfigProperties.getProperty("authentication.servlet.debug"));
		}
		if (debug) {
			// the token value is a secret, keep it out of the log
			JsonObject logged = new JsonObject().merge(json);
			logged.set("value", "***");
			printDebug(servletName + ": createJsonBearerResponse: process=" + process + " username=" + username + " userpass=" + StringUtility.hidePassword(userpass) + " ipaddress=" + ipaddress + " json=" + logged.toString(WriterConfig.PRETTY_PRINT));
		}
		Connection conn = null;
		try {
			// Missing fields default to an empty name and value; a maxAge of 0 or absent falls
			// back to tokenExpirationTime.
			String tokenName = json.getString("name", "");
			String tokenValue = json.getString("value", "");
			long maxAge = json.getLong("maxAge", 0);
			if (maxAge == 0) {
				maxAge = tokenExpirationTime;
			}
			// The bearer is the MD5 of the process name, a pipe and the serialized token JSON;
			// when a row is recycled, this value is replaced by the stored bearer.
			String bearer = MD5Sum.md5Sum(process + "|" + json.toString());
			conn = getConnection();
			checkTable(conn);
			JsonObject resp = new JsonObject();
			resp.add("token_type", "bearer");
			
			// Reuses the newest bearer for the same process, user and password only if it has more
			// than five minutes left: a token expiring in four minutes is skipped and a new row is
			// inserted. expires_in is the remaining time in whole seconds, and this call's token
			// name and value are not stored.
			if (recycle) {
				PreparedStatement ps = conn.prepareStatement("select BEARER,EXPIRATION_DATE from " + getTableName() + " where PROCESS_NAME=? and USER_NAME=? and USER_PASS=? and EXPIRATION_DATE > ? order by EXPIRATION_DATE DESC");
				ps.setString(1, process);
				ps.setString(2, username);
				ps.setString(3, userpass);
				ps.setTimestamp(4, new Timestamp(System.currentTimeMillis() + 300000)); // 5 min min
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					bearer = rs.getString(1);
					Timestamp ts = rs.getTimestamp(2);
					long t = ts.getTime() - System.currentTimeMillis();
					if (debug) {
						printDebug(servletName + ": expiers in t=" + t + " ms");
					}
					resp.add("expires_in", t/1000);
					resp.add("access_token", bearer);
					resp.add("recycle", true);
					resp.add("status", "OK");
				}
				rs.close();
				ps.close();
				// status is set only when a row was found, so its absence means fall through to
				// the insert.
				if ("OK".equals(resp.getString("status", null))) {
					return resp;
				}
			}

			// The placeholder order follows this column list, with EXPIRATION_DATE before
			// IP_ADDRESS, not the order in tableDescr; the idx sequence below must match it.
			PreparedStatement ps = conn.prepareStatement("insert into " + getTableName() + " (PROCESS_NAME, BEARER, TOKEN_NAME, TOKEN_VALUE, USER_NAME, USER_PASS, EXPIRATION_DATE, IP_ADDRESS, DESCRIPTION) values(?,?,?,?,?,?,?,?,?)");
			int idx = 1;
			ps.setString(idx++, process);
			ps.setString(idx++, bearer);
			ps.setString(idx++, tokenName);
			ps.setString(idx++, tokenValue);
			ps.setString(idx++, username);
			ps.setString(idx++, userpass);
			// maxAge is in seconds: 86400 gives now plus 86,400,000 ms.
			long max = System.currentTimeMillis() + maxAge * 1000;
			if (debug) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				printDebug(servletName + ": maxAge=" + maxAge + " - max=" + sdf.format(new Date(max)));
			}
			ps.setTimestamp(idx++, new Timestamp(max));
			ps.setString(idx++, ipaddress);
			ps.setString(idx++, getDescription(process, username, userpass, ipaddress));
			ps.executeUpdate();
			ps.close();
			// A new token reports its full lifetime in seconds, not the time remaining.
			resp.add("expires_in", maxAge);
			resp.add("access_token", bearer);
			resp.add("status", "OK");
			return resp;
		} finally {
			// Closing the connection is done in finally and its errors are ignored; the statements
			// are closed explicitly only on the success path.
			try { if (conn != null) conn.close();
			} catch (Exception e) { }
		}
	}

	/**
	 * @param bearer 
	 * @return a cookie for the bearer
	 */
	public String getCookie(String bearer) {
		// The result carries status in-band: "401" for an unknown or expired bearer, "500 "
		// followed by the message on a SQL error, and otherwise process, token name and token
		// value joined by '='. Callers must tell these apart by content.
		Connection conn = null;
		try {
			conn = getConnection();
			checkTable(conn);
			PreparedStatement ps = conn.prepareStatement("select PROCESS_NAME,TOKEN_NAME,TOKEN_VALUE,EXPIRATION_DATE from " + getTableName() + " where BEARER=?");
			ps.setString(1, bearer);
			ResultSet rs = ps.executeQuery();
			String processName = null;
			String tokenName = null;
			String tokenValue = null;
			Timestamp ts =null;
			// Only the first matching row is read.
			if (rs.next()) {
				processName = rs.getString(1);
				tokenName = rs.getString(2);
				tokenValue = rs.getString(3);
				ts =  rs.getTimestamp(4);
			}
			rs.close();
			ps.close();
			// A null timestamp covers both an unknown bearer and a row without an expiration date.
			if (ts == null || System.currentTimeMillis() > ts.getTime()) {
				return "401";
			}
			return processName + "=" + tokenName + "=" + tokenValue;
		} catch (SQLException e) {			
			return "500 " + e.getMessage();
		}
		finally {
			try { if (conn != null) conn.close();
			} catch (Exception e) { }
		}
	}

	/**
	 * @param bearer 
	 * @return basic authentication info if bearer is found
	 */
	public String getAuth(String bearer) {
		// Returns "user:password", the same shape as a decoded Basic header, or null when the
		// bearer is unknown or the query fails. Unlike getCookie, it does not check expiration.
		Connection conn = null;
		try {
			conn = getConnection();
			checkTable(conn);
			PreparedStatement ps = conn.prepareStatement("select USER_NAME,USER_PASS from " + getTableName() + " where BEARER=?");
			ps.setString(1, bearer);
			ResultSet rs = ps.executeQuery();
			String username = null;
			String userpass = null;
			if (rs.next()) {
				username = rs.getString(1);
				userpass = rs.getString(2);
			}
			rs.close();
			ps.close();
			if (username == null) {
				return null;
			}
			return username + ":" + userpass;
		} catch (SQLException e) {			
			return null;
		}
		finally {
			try { if (conn != null) conn.close();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * @param bearer
	 * @param tokenValue
	 * update the bearer with the new token value
	 */
	public void updateBearer(String bearer, String tokenValue) {
		// Replaces the stored token value for every row with this bearer; an unknown bearer
		// updates nothing, and SQL errors are ignored.
		Connection conn = null;
		try {
			conn = getConnection();
			checkTable(conn);
			PreparedStatement ps = conn.prepareStatement("update " + getTableName() + " set TOKEN_VALUE=? where BEARER=?");
			ps.setString(1, tokenValue);
			ps.setString(2, bearer);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
		}
		finally {
			try { if (conn != null) conn.close();
			} catch (Exception e) { }
		}
	}

	/**
	 * @param username
	 * @param from
	 * @return the number of tokens of the user expiring after date from
	 */
	public int getTokenCount(String username, Date from) {
		// Returns 0 when the query fails, so a database error counts as no tokens and lets the
		// quotas pass.
		Connection conn = null;
		int ret = 0;
		try {
			conn = getConnection();
			checkTable(conn);
			PreparedStatement ps = conn.prepareStatement("select count(*) from " + getTableName() + " where USER_NAME=? and EXPIRATION_DATE > ?");
			ps.setString(1, username);
			ps.setTimestamp(2, new Timestamp(from.getTime()));
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				ret = rs.getInt(1);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
		}
		finally {
			try { if (conn != null) conn.close();
			} catch (Exception e) { }
		}
		return ret; 
	}

	/**
	 * @param username
	 * @param from
	 * @return the earliest expiration date, not before from, of the tokens of this user
	 */
	public Date getLastToken(String username, Date from) {
		// Uses >= where getTokenCount uses >, and sorts ascending, so the result is the earliest
		// qualifying expiration, or null if there is none or the query fails.
		Connection conn = null;
		Timestamp ret = null;
		try {
			conn = getConnection();
			checkTable(conn);
			PreparedStatement ps = conn.prepareStatement("select EXPIRATION_DATE from " + getTableName() + " where USER_NAME=? and EXPIRATION_DATE >= ? order by EXPIRATION_DATE asc");
			ps.setString(1, username);
			ps.setTimestamp(2, new Timestamp(from.getTime()));
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				ret = rs.getTimestamp(1);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
		}
		finally {
			try { if (conn != null) conn.close();
			} catch (Exception e) { }
		}
		return ret; 
	}

	/**
	 * @param response
	 * @param status
	 * @param message
	 * @throws IOException
	 */
	protected void sendError(HttpServletResponse response, int status, String message) throws IOException {
		// The message may itself be JSON: {"error":"x"} puts only "x" in the error field. A
		// plain-text message fails to parse or cast, is logged through printDebug with the
		// exception, and is then used verbatim.
		response.setStatus(status);
		JsonObject resp = new JsonObject();
		resp.add("status", "FAILED");
		resp.add("code", status);
		try {
			JsonObject msg = (JsonObject)Json.parse(message);
			String err = msg.getString("error", null);
			if (err != null) {
				resp.add("error", err);
			} else {
				resp.add("error", message);
			}
		} catch (Exception e) {
			printDebug("Error in AuthenticationServlet.sendError for status=" + status + " and message=[" + message + "] :", e);
			resp.add("error", message);
		}
		OutputStream os = response.getOutputStream();
		os.write(resp.toString(WriterConfig.PRETTY_PRINT).getBytes());
		os.flush();
		os.close();
	}

	/**
	 * creates the table if it exists neither in upper nor in lower case
	 * @param conn
	 */
	private void checkTable(Connection conn) {
		// Looks the table up under its configured name and then in lowercase, for databases that
		// report unquoted names that way, and creates it only if both lookups find nothing. Every
		// exception is swallowed, so a failure shows up later as an error in the next statement.
		try {
			DatabaseMetaData dbmd = conn.getMetaData();
			ResultSet rs = dbmd.getTables(null, null, getTableName(), null);
			if (rs.next()) {
			} else {
				rs.close();
				rs = dbmd.getTables(null, null, getTableName().toLowerCase(), null);
				if (!rs.next()) {
					Statement stmt = conn.createStatement();
					StringBuilder sb = new StringBuilder("create table " + getTableName() + " " + getTableDescr());
					stmt.executeUpdate(sb.toString());
					stmt.close();					
				}
			}
			rs.close();
		} catch (Exception e) {
		}
	}

	/**
	 * creates the table if it does not exist yet
	 */
	public void checkTable() {
		// Public variant that opens and closes its own connection and ignores every error.
		Connection conn = null;
		try {
			conn = getConnection();
			checkTable(conn);
		} catch (Exception e) {
		}
		finally {
			try { if (conn != null) conn.close();
			} catch (Exception e) { }			
		}
	}

	/**
	 * @return a new connection
	 * @throws SQLException
	 */
	protected Connection getConnection() throws SQLException {
		// Each call returns a new connection that the caller must close. Non-SQL failures from
		// SqlLess are wrapped so callers deal only with SQLException.
		if (!"true".equals(System.getProperty("zenvizo.connector.standalone"))) {
			return Manager.getInstance().getConnection(jndiName);
		}
		try {
			SqlLess sql = new SqlLess();
			sql.setJdbcSource(jndiName);
			sql.loadDataSource();
			return sql.getConnection();
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}


	/**
	 * @param older
	 */
	public void removeOlder(Date older) {
		// Deletes every row whose expiration is before the given date; passing the current time
		// removes all expired tokens. The count is logged only when it is positive.
		Connection conn = null;
		try {
			conn = getConnection();
			checkTable(conn);
			PreparedStatement ps = conn.prepareStatement("delete from " + getTableName() + " where EXPIRATION_DATE < ?");
			ps.setTimestamp(1, new Timestamp(older.getTime()));
			int ret = ps.executeUpdate();
			ps.close();
			if (log4j != null && ret > 0) {
				String accord = "";
				if (ret > 1) {
					accord = "s";
				}
				log4j.debug(servletName + ": " + ret + " record" + accord + " removed from tabe " + getTableName() + " older than " + older);
			}
		} catch (SQLException e) {
			if (log4j != null) {
				log4j.error("removeOlder " + older, e);
			}
		}
		finally {
			try { if (conn != null) conn.close();
			} catch (Exception e) { }
		}
	}

	/**
	 * @param m
	 */
	protected void printDebug(String m) {
		printDebug(m, null);
	}

	/**
	 * @param m
	 * @param t
	 */
	protected void printDebug(String m, Throwable t) {
		// With a throwable the message goes to log4j at error level; without log4j everything goes
		// to standard error.
		if (log4j != null) {
			if (t == null) {
				log4j.debug(m);
			} else {
				log4j.error(m, t);
			}
		} else {
			System.err.println(m);
			if (t != null) {
				t.printStackTrace();
			}
		}
	}

	// Every SQL statement concatenates this name, so a subclass can redirect all queries by
	// overriding it or by changing the static tableName.
	protected String getTableName() {
		return tableName;
	}

	protected String getTableDescr() {
		return tableDescr;
	}

	/**
	 * override for fill the cool way
	 * @param process
	 * @param username
	 * @param userpass
	 * @param ipaddress
	 * @return an optional string description
	 */
	protected String getDescription(String process, String username, String userpass, String ipaddress) {
		// The value is stored in the DESCRIPTION column of each newly inserted row; it is not
		// written when an existing row is recycled.
		return "";
	}
	
	/**
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * @return true if debug is on
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * @param servletName
	 */
	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	/**
	 * @return the tokenExpirationTime
	 */
	public long getTokenExpirationTime() {
		return tokenExpirationTime;
	}

	/**
	 * @param tokenExpirationTime the tokenExpirationTime to set
	 */
	public void setTokenExpirationTime(long tokenExpirationTime) {
		// Seconds; used as the lifetime whenever the token JSON carries no maxAge or a maxAge of
		// 0.
		this.tokenExpirationTime = tokenExpirationTime;
	}

	/**
	 * @return the jndiName
	 */
	public String getJndiName() {
		return jndiName;
	}

	/**
	 * @param jndiName the jndiName to set
	 */
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	/**
	 * @return the sshAuthentication
	 */
	public SshAuthentication getSshAuthentication() {
		return sshAuthentication;
	}

	/**
	 * @param sshAuthentication the sshAuthentication to set
	 */
	public void setSshAuthentication(SshAuthentication sshAuthentication) {
		this.sshAuthentication = sshAuthentication;
	}

	/**
	 * @return the enableRestServices
	 */
	public boolean isEnableRestServices() {
		return enableRestServices;
	}

	/**
	 * @param enableRestServices the enableRestServices to set
	 */
	public void setEnableRestServices(boolean enableRestServices) {
		// Takes effect on the next createJsonResponse call; a later init call resets it from the
		// parameters.
		this.enableRestServices = enableRestServices;
	}

	/**
	 * @return the maxTokenPerHour
	 */
	public int getMaxTokenPerHour() {
		return maxTokenPerHour;
	}

	/**
	 * @param maxTokenPerHour the maxTokenPerHour to set
	 */
	public void setMaxTokenPerHour(int maxTokenPerHour) {
		// A negative value also disables the hourly check, since the check runs only when the
		// value is greater than 0.
		this.maxTokenPerHour = maxTokenPerHour;
	}

	/**
	 * @return the maxTokenPerDay
	 */
	public int getMaxTokenPerDay() {
		return maxTokenPerDay;
	}

	/**
	 * @param maxTokenPerDay the maxTokenPerDay to set
	 */
	public void setMaxTokenPerDay(int maxTokenPerDay) {
		// A negative value also disables the daily check, for the same reason.
		this.maxTokenPerDay = maxTokenPerDay;
	}

}
