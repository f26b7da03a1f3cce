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
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Client HTTP(S) : GET or POST on a URL with basic authentication, an optional proxy (http or
 * socks), TLS protocols and cipher suites, a truststore or the accept-all-certificates mode. The
 * response body goes to the output file, or stays in memory when the output file is "+"
 * (getResponse()). post() throws when the response code is not 2xx; the code and body are kept.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Http {
	String url;
	String proxyType, proxyHost, proxyUser, proxyPassword;
	int proxyPort;
	boolean verbose, confirm, quiet, rawData, jsonRawData, ignoreBadCertificate;
	Logger log4j;
	String outputFile;
	String contentType;
	byte[] inputByteArray;
	String enabledProtocols, enabledCipherSuites;
	String truststore, trustpass;
	String user, password;
	int timeout;
	int code;
	String response;

	protected void printDebug(String msg, Throwable e) {
		if (log4j != null)
			log4j.debug(msg, e);
		else {
			System.err.println(msg);
			if (e != null)
				e.printStackTrace();
		}
	}

	public void get() throws Exception {
		call("GET");
	}

	public void post() throws Exception {
		call("POST");
	}

	private void call(String method) throws Exception {
		code = 0;
		response = null;
		URL u = new URL(StringUtility.parseSystemProperty(url));
		Proxy proxy = Proxy.NO_PROXY;
		if (!StringUtility.isEmpty(proxyHost)) {
			proxy = new Proxy("socks".equalsIgnoreCase(proxyType) ? Proxy.Type.SOCKS : Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
		}
		URLConnection c = u.openConnection(proxy);
		if (timeout > 0) {
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
		}
		if (c instanceof HttpsURLConnection) {
			HttpsURLConnection hc = (HttpsURLConnection) c;
			hc.setSSLSocketFactory(getSocketFactory());
			if (ignoreBadCertificate)
				hc.setHostnameVerifier((h, s) -> true);
		}
		if (!StringUtility.isEmpty(user))
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		if (!StringUtility.isEmpty(proxyUser)) {
			if (proxy.type() == Proxy.Type.HTTP)
				c.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString((proxyUser + ":" + proxyPassword).getBytes(StandardCharsets.UTF_8)));
			else
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(proxyUser, proxyPassword == null ? new char[0] : proxyPassword.toCharArray());
					}
				});
		}
		if (contentType != null)
			c.setRequestProperty("Content-Type", contentType);
		else if (jsonRawData)
			c.setRequestProperty("Content-Type", "application/json");
		if (verbose)
			printDebug(method + " " + u, null);
		if (c instanceof HttpURLConnection) {
			((HttpURLConnection) c).setRequestMethod(method);
		}
		if ("POST".equals(method) && inputByteArray != null) {
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(inputByteArray);
			}
		}
		InputStream in;
		if (c instanceof HttpURLConnection) {
			HttpURLConnection hc = (HttpURLConnection) c;
			code = hc.getResponseCode();
			in = code >= 400 ? hc.getErrorStream() : hc.getInputStream();
		} else {
			in = c.getInputStream();
			code = 200;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (in != null) {
			try (InputStream is = in) {
				is.transferTo(bos);
			}
		}
		response = bos.toString(StandardCharsets.UTF_8);
		if (!StringUtility.isEmpty(outputFile) && !"+".equals(outputFile) && code / 100 == 2) {
			try (OutputStream os = new FileOutputStream(StringUtility.parseSystemProperty(outputFile))) {
				bos.writeTo(os);
			}
		}
		if (verbose)
			printDebug("code=" + code + " (" + bos.size() + " bytes)", null);
		if (!quiet)
			System.out.println(method + " " + u + " : " + code);
		if (code / 100 != 2)
			throw new IOException("HTTP " + code + " on " + u);
	}

	private SSLSocketFactory getSocketFactory() throws Exception {
		TrustManager[] tm = null;
		if (ignoreBadCertificate) {
			tm = new TrustManager[] { new LazyTrustManager(verbose) };
		} else if (!StringUtility.isEmpty(truststore)) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream is = new FileInputStream(new File(StringUtility.parseSystemProperty(truststore)))) {
				ks.load(is, trustpass == null ? null : trustpass.toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			tm = tmf.getTrustManagers();
		}
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tm, null);
		final SSLSocketFactory f = ctx.getSocketFactory();
		if (enabledProtocols == null && enabledCipherSuites == null)
			return f;
		return new SSLSocketFactory() {
			private Socket set(Socket s) {
				SSLSocket ss = (SSLSocket) s;
				if (enabledProtocols != null)
					ss.setEnabledProtocols(StringUtility.toArray(enabledProtocols, ",;", true));
				if (enabledCipherSuites != null)
					ss.setEnabledCipherSuites(StringUtility.toArray(enabledCipherSuites, ",;", true));
				return ss;
			}

			@Override
			public String[] getDefaultCipherSuites() {
				return f.getDefaultCipherSuites();
			}

			@Override
			public String[] getSupportedCipherSuites() {
				return f.getSupportedCipherSuites();
			}

			@Override
			public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
				return set(f.createSocket(s, host, port, autoClose));
			}

			@Override
			public Socket createSocket(String host, int port) throws IOException {
				return set(f.createSocket(host, port));
			}

			@Override
			public Socket createSocket(String host, int port, java.net.InetAddress lh, int lp) throws IOException {
				return set(f.createSocket(host, port, lh, lp));
			}

			@Override
			public Socket createSocket(java.net.InetAddress host, int port) throws IOException {
				return set(f.createSocket(host, port));
			}

			@Override
			public Socket createSocket(java.net.InetAddress a, int port, java.net.InetAddress la, int lp) throws IOException {
				return set(f.createSocket(a, port, la, lp));
			}
		};
	}

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public void setProxyType(String s) { proxyType = s; }
	public void setProxyHost(String s) { proxyHost = s; }
	public void setProxyPort(int p) { proxyPort = p; }
	public void setProxyUser(String s) { proxyUser = s; }
	public void setProxyPassword(String s) { proxyPassword = s; }
	public void setVerbose(boolean b) { verbose = b; }
	public void setLog4j(Logger l) { log4j = l; }
	public void setOutputFile(String s) { outputFile = s; }
	public void setConfirm(boolean b) { confirm = b; }
	public void setQuiet(boolean b) { quiet = b; }
	public void setRawData(boolean b) { rawData = b; }
	public void setJsonRawData(boolean b) { jsonRawData = b; }
	public void setContentType(String s) { contentType = s; }
	public void setInputByteArray(byte[] b) { inputByteArray = b; }
	public void setEnabledProtocols(String s) { enabledProtocols = s; }
	public void setEnabledCipherSuites(String s) { enabledCipherSuites = s; }
	public void setIgnoreBadCertificate(boolean b) { ignoreBadCertificate = b; }
	public void setTruststore(String s) { truststore = s; }
	public void setTrustpass(String s) { trustpass = s; }
	public void setUser(String s) { user = s; }
	public void setPassword(String s) { password = s; }
	public void setTimeout(int ms) { timeout = ms; }
	public int getCode() { return code; }
	public String getResponse() { return response; }

	@Override
	public String toString() {
		return "Http url=" + url + (user != null ? " user=" + user : "") + (proxyHost != null ? " proxy=" + proxyType + "://" + proxyHost + ":" + proxyPort : "")
				+ " code=" + code;
	}
}
