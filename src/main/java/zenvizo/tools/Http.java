/*
 * Sends one HTTP request per call through HttpURLConnection. Every verb method ends in execute,
 * which builds a query from the parameters and chooses whether it goes in the body or the URL. It
 * then opens the connection through the optional proxy, lets configureSsl and restrict shape the
 * TLS socket, writes the body, and stores code, headers and response in fields read by the
 * getters. execute resets those fields first, so the getters always describe the last call, even
 * when it threw. Request headers and parameters are never cleared, so every later call on the same
 * object sends them again. Subclasses can hook setupConnection, setRequestProperty and printDebug.
 */
package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Client HTTP(S) : une requ&#234;te (m&#233;thode, headers, param&#232;tres, contenu en octets ou fichier) et sa
 * r&#233;ponse (code, headers, contenu gard&#233; en m&#233;moire, et &#233;crit dans outputFile sauf "+").
 * Une r&#233;ponse hors 2xx l&#232;ve une IOException, code et r&#233;ponse restant lisibles.
 * <p>
 * HTTPS : certificat client par keystore (PKCS12, ou JKS selon l'extension), truststore, protocoles et
 * suites (listes s&#233;par&#233;es par , ou ;) ; ignoreBadCertificate accepte tout certificat serveur.
 * Proxy HTTP ou SOCKS, avec utilisateur ; user / password en authentification Basic.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Http {

	private String url;
	private String method;
	private boolean ignoreBadCertificate;
	private String outputFile;
	private boolean quiet;
	private boolean verbose;
	private boolean debugCert;
	private boolean confirm;
	private boolean jsonContentType;
	private boolean jsonRawData;
	private boolean rawData;
	private String contentType;
	/**
	 * Milliseconds for both connect and read; the default is 30 seconds.
	 */
	private int timeout = 30000;
	/**
	 * Used both for the JSON Content-Type sent and for decoding the response in getResponse.
	 */
	private String charset = "UTF-8";
	private String keystore, keypass;
	private String truststore, trustpass;
	private String enabledProtocols, enabledCipherSuites;
	private String proxyType, proxyHost, proxyUser, proxyPassword;
	private int proxyPort;
	private String user, password;
	private Logger log4j;
	private byte[] input;
	private String inputFile;
	/**
	 * Pairs {name, value}, at most one per case-insensitive name, sent in the order added.
	 */
	private final ArrayList<String[]> requestHeaders = new ArrayList<>();
	/**
	 * Pairs {name, value}; duplicates are kept, so a name added twice is sent twice.
	 */
	private final ArrayList<String[]> parameters = new ArrayList<>();
	/**
	 * -1 until a response code is read, and again from the start of each execute.
	 */
	private int code = -1;
	private byte[] response;
	private String[] headers;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @param method the verb get() and post() send instead of GET and POST
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	public void setIgnoreBadCertificate(boolean ignoreBadCertificate) {
		this.ignoreBadCertificate = ignoreBadCertificate;
	}

	/**
	 * @param outputFile file receiving the response, "+" to keep it in memory only
	 */
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * @param quiet the response is not printed on the console
	 */
	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	/**
	 * @param verbose a debug line for each exchange
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setDebugCert(boolean debugCert) {
		this.debugCert = debugCert;
	}

	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	/**
	 * @param jsonContentType the response expected is JSON (Accept), and so is the content sent
	 */
	public void setJsonContentType(boolean jsonContentType) {
		this.jsonContentType = jsonContentType;
	}

	/**
	 * @param jsonRawData the content is sent as it is given (JSON); otherwise the parameters are
	 * sent form-encoded as the content of a POST or PUT
	 */
	public void setJsonRawData(boolean jsonRawData) {
		this.jsonRawData = jsonRawData;
	}

	/**
	 * @param rawData the content is sent as it is given
	 */
	public void setRawData(boolean rawData) {
		this.rawData = rawData;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @param timeout connect and read timeout in ms, 0 for none
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public void setKeypass(String keypass) {
		this.keypass = keypass;
	}

	public void setTruststore(String truststore) {
		this.truststore = truststore;
	}

	public void setTrustpass(String trustpass) {
		this.trustpass = trustpass;
	}

	public void setEnabledProtocols(String enabledProtocols) {
		this.enabledProtocols = enabledProtocols;
	}

	public void setEnabledCipherSuites(String enabledCipherSuites) {
		this.enabledCipherSuites = enabledCipherSuites;
	}

	/**
	 * @param proxyType "socks" for a SOCKS proxy, else HTTP
	 */
	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLog4j(Logger log4j) {
		this.log4j = log4j;
	}

	public void setInputByteArray(byte[] input) {
		this.input = input;
	}

	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	/** Sets a request header, replacing a header of that name given before. */
	public void addRequestHeader(String name, String value) {
		requestHeaders.removeIf(h -> h[0].equalsIgnoreCase(name));
		requestHeaders.add(new String[] {name, value});
	}

	/**
	 * a request attribute goes as the header XATTR-name
	 */
	public void addRequestAttribute(String name, Object value) {
		addRequestHeader("XATTR-" + name, String.valueOf(value));
	}

	public void addParameter(String name, String value) {
		parameters.add(new String[] {name, value});
	}

	public int get() throws IOException {
		// method replaces the verb only for get and post, upper-cased, so "patch" gives "PATCH";
		// the other verb methods always send their own verb.
		return execute(method != null ? method.toUpperCase() : "GET");
	}

	public int post() throws IOException {
		return execute(method != null ? method.toUpperCase() : "POST");
	}

	public int put() throws IOException {
		return execute("PUT");
	}

	public int delete() throws IOException {
		return execute("DELETE");
	}

	public int head() throws IOException {
		return execute("HEAD");
	}

	public int options() throws IOException {
		return execute("OPTIONS");
	}

	public int trace() throws IOException {
		return execute("TRACE");
	}

	private int execute(String verb) throws IOException {
		code = -1;
		response = null;
		headers = null;
		StringBuilder query = new StringBuilder();
		for (String[] p : parameters) {
			// Names and values are always encoded as UTF-8, whatever charset says: ("q", "a b")
			// gives "q=a+b".
			query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		// Only these verbs carry a body; for the others the query always goes in the URL.
		boolean hasContent = "POST".equals(verb) || "PUT".equals(verb) || "DELETE".equals(verb);
		byte[] content = input;
		// A byte array given by setInputByteArray wins over inputFile, whose path may contain
		// ${...} system properties.
		if (content == null && inputFile != null) {
			try (InputStream in = new FileInputStream(StringUtility.parseSystemProperty(inputFile))) {
				content = in.readAllBytes();
			}
		}
		boolean raw = jsonRawData || rawData;
		boolean formEncoded = false;
		String u = StringUtility.parseSystemProperty(url);
		// For a POST with a=1, no content and neither raw flag, the body is "a=1" form-encoded.
		// For a GET, or a POST that has content or a raw flag, the URL gets "?a=1", or "&a=1" when
		// it already holds a '?' after its first character.
		if (query.length() > 0 && !raw && hasContent && (content == null || content.length == 0)) {
			content = query.toString().getBytes(StandardCharsets.UTF_8);
			formEncoded = true;
		} else if (query.length() > 0) {
			u += (u.indexOf('?') > 0 ? "&" : "?") + query;
		}
		Proxy proxy = Proxy.NO_PROXY;
		if (!StringUtility.isEmpty(proxyHost)) {
			proxy = new Proxy("socks".equalsIgnoreCase(proxyType) ? Proxy.Type.SOCKS : Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection(proxy);
		if (conn instanceof HttpsURLConnection) {
			// SSL is configured before the method, headers and body, while the connection is not
			// yet open.
			configureSsl((HttpsURLConnection) conn);
		}
		conn.setRequestMethod(verb);
		if (timeout > 0) {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
		}
		if (!StringUtility.isEmpty(user)) {
			// Credentials are encoded as UTF-8 user:password, a null password counting as empty.
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8)));
		}
		if (!StringUtility.isEmpty(proxyUser)) {
			// An HTTP proxy gets its own header. For SOCKS the credentials go through
			// Authenticator.setDefault, which stays in force for the whole JVM after this call.
			if (proxy.type() == Proxy.Type.HTTP) {
				conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString((proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword)).getBytes(StandardCharsets.UTF_8)));
			} else {
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(proxyUser, proxyPassword == null ? new char[0] : proxyPassword.toCharArray());
					}
				});
			}
		}
		if (jsonContentType) {
			conn.setRequestProperty("Accept", "application/json");
		}
		// addRequestProperty adds values, so a header given here that was already set above, such
		// as Accept, is sent with both values.
		for (String[] h : requestHeaders) {
			conn.addRequestProperty(h[0], h[1]);
		}
		// Called after all headers, but before the body is written and the request sent.
		setupConnection(conn);
		// Content-Type priority is contentType, then form encoding, then JSON, then
		// application/octet-stream. An empty or missing body sends nothing, not even a
		// Content-Type.
		if (hasContent && content != null && content.length > 0) {
			if (contentType != null) {
				setRequestProperty(conn, "Content-Type", contentType);
			} else if (formEncoded) {
				setRequestProperty(conn, "Content-Type", "application/x-www-form-urlencoded");
			} else if (jsonContentType || jsonRawData) {
				setRequestProperty(conn, "Content-Type", "application/json; charset=" + charset);
			} else {
				setRequestProperty(conn, "Content-Type", "application/octet-stream");
			}
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(content);
			}
		}
		// Reading the code sends the request if writing the body did not already, and waits for
		// the response.
		code = conn.getResponseCode();
		ArrayList<String> list = new ArrayList<>();
		// Index 0 is the status line, whose key is null, hence the start at 1. The loop ends at
		// the first missing field, and entries with a null key are skipped.
		for (int i = 1; conn.getHeaderField(i) != null; i++) {
			if (conn.getHeaderFieldKey(i) != null) {
				list.add(conn.getHeaderFieldKey(i) + "=" + conn.getHeaderField(i));
			}
		}
		headers = list.toArray(new String[0]);
		// From 400 on, the body comes from the error stream, which may be null and then leaves an
		// empty response.
		InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (is != null) {
			is.transferTo(baos);
			is.close();
		}
		response = baos.toByteArray();
		// The file is written only below 400 and never for "+"; it is replaced on each call.
		if (!StringUtility.isEmpty(outputFile) && !"+".equals(outputFile) && code < 400) {
			try (OutputStream os = new FileOutputStream(StringUtility.parseSystemProperty(outputFile))) {
				os.write(response);
			}
		}
		if (verbose || !quiet) {
			printDebug(verb + " " + u + " returns " + code + " (" + response.length + " bytes)", null);
		}
		if (!quiet) {
			System.out.println(getResponse());
		}
		// Any code outside 200-299 throws after every field has been filled: 204 returns, while
		// 304 and 404 throw.
		if (code < 200 || code > 299) {
			throw new IOException("HTTP " + code + " returned by " + verb + " " + u);
		}
		return code;
	}

	private void configureSsl(HttpsURLConnection con) throws IOException {
		try {
			KeyManager[] kms = null;
			// A keystore path that does not name an existing file is ignored, and no client
			// certificate is sent.
			String kf = StringUtility.isEmpty(keystore) ? null : StringUtility.parseSystemProperty(keystore);
			if (!StringUtility.isEmpty(kf) && new File(kf).exists()) {
				// The type follows the extension: "client.jks" is read as JKS, and "client.p12" or
				// any other name as PKCS12. keypass opens both the store and its keys.
				KeyStore ks = KeyStore.getInstance(kf.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
				char[] pass = keypass == null ? new char[0] : keypass.toCharArray();
				try (InputStream in = new FileInputStream(kf)) {
					ks.load(in, pass);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pass);
				kms = kmf.getKeyManagers();
			}
			TrustManager[] tms = null;
			if (ignoreBadCertificate) {
				tms = new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
						if (debugCert) for (X509Certificate c : chain) printDebug("server certificate: " + c.getSubjectX500Principal(), null);
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} };
				// With ignoreBadCertificate every server chain and every host name is accepted;
				// debugCert only prints the subjects.
				con.setHostnameVerifier((h, s) -> true);
			} else if (!StringUtility.isEmpty(truststore)) {
				String ts = StringUtility.parseSystemProperty(truststore);
				// The truststore is used only when ignoreBadCertificate is false; a .jks name is
				// read as JKS, and any other with the default KeyStore type.
				KeyStore ks = KeyStore.getInstance(ts.toLowerCase().endsWith(".jks") ? "JKS" : KeyStore.getDefaultType());
				try (InputStream in = new FileInputStream(ts)) {
					ks.load(in, trustpass == null ? null : trustpass.toCharArray());
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(ks);
				tms = tmf.getTrustManagers();
			}
			// When nothing is configured, the connection keeps its default socket factory.
			// Otherwise a new TLS context is built, and null arrays fall back to the platform
			// defaults.
			if (kms != null || tms != null || enabledProtocols != null || enabledCipherSuites != null) {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kms, tms, null);
				con.setSSLSocketFactory(restrict(ctx.getSocketFactory()));
			}
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(e);
		}
	}

	/** The factory's sockets with only the enabled protocols and cipher suites. */
	private SSLSocketFactory restrict(final SSLSocketFactory f) {
		// With neither list set, the factory is used unwrapped.
		if (enabledProtocols == null && enabledCipherSuites == null)
			return f;
		return new SSLSocketFactory() {
			// Applied to every socket the wrapper hands out, including the layered form that wraps
			// an existing socket.
			private Socket set(Socket s) {
				SSLSocket ss = (SSLSocket) s;
				// ';' is turned into ',', so "TLSv1.2;TLSv1.3" and "TLSv1.2,TLSv1.3" give the same
				// list.
				if (enabledProtocols != null)
					ss.setEnabledProtocols(StringUtility.toArray(enabledProtocols.replace(';', ','), ",", true));
				if (enabledCipherSuites != null)
					ss.setEnabledCipherSuites(StringUtility.toArray(enabledCipherSuites.replace(';', ','), ",", true));
				return ss;
			}

			// The default and supported lists are those of the wrapped factory, not the restricted
			// ones.
			public String[] getDefaultCipherSuites() {
				return f.getDefaultCipherSuites();
			}

			public String[] getSupportedCipherSuites() {
				return f.getSupportedCipherSuites();
			}

			public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
				return set(f.createSocket(s, host, port, autoClose));
			}

			public Socket createSocket(String host, int port) throws IOException {
				return set(f.createSocket(host, port));
			}

			public Socket createSocket(String host, int port, InetAddress lh, int lp) throws IOException {
				return set(f.createSocket(host, port, lh, lp));
			}

			public Socket createSocket(InetAddress host, int port) throws IOException {
				return set(f.createSocket(host, port));
			}

			public Socket createSocket(InetAddress a, int port, InetAddress la, int lp) throws IOException {
				return set(f.createSocket(a, port, la, lp));
			}
		};
	}

	/**
	 * hook to set up the connection before it is opened
	 */
	protected void setupConnection(HttpURLConnection conn) {
	}

	protected void setRequestProperty(HttpURLConnection conn, String name, String value) {
		conn.setRequestProperty(name, value);
	}

	protected void printDebug(String msg, Throwable t) {
		// With a logger, the message goes only to log4j at debug level and nothing goes to stderr.
		if (log4j != null) {
			log4j.debug(msg, t);
			return;
		}
		System.err.println(msg);
		if (t != null) {
			t.printStackTrace();
		}
	}

	public int getCode() {
		return code;
	}

	/**
	 * @return the first value of the response header, null if absent
	 */
	public String getHeader(String name) {
		for (int i = 0; headers != null && i < headers.length; i++) {
			// Case-insensitive match on the "name=" prefix: with "Content-Type=text/html" stored,
			// getHeader("content-type") returns "text/html". A header sent several times yields
			// only its first value.
			if (headers[i].regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
				return headers[i].substring(name.length() + 1);
			}
		}
		return null;
	}

	public String getResponseHeader(String name) {
		return getHeader(name);
	}

	/**
	 * @return the response headers, each as name=value
	 */
	public String[] getHeaders() {
		return headers;
	}

	public String getResponse() {
		try {
			// An unknown charset raises UnsupportedEncodingException, an IOException, and the
			// bytes are then decoded as UTF-8.
			return response == null ? null : new String(response, charset);
		} catch (IOException e) {
			return new String(response, StandardCharsets.UTF_8);
		}
	}

	public byte[] getResponseAsByteArray() {
		return response;
	}

	public String toString() {
		return "Http " + (method == null ? "" : method + " ") + url + " code=" + code;
	}
}
