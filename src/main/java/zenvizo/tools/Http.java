package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Client HTTP(S) : GET ou POST d'un corps (octets ou fichier) sur une URL, r&#233;ponse gard&#233;e en
 * m&#233;moire (outputFile "+"), &#233;crite dans un fichier ou sur la console. Certificat client par
 * keystore (PKCS12, ou JKS selon l'extension) ; ignoreBadCertificate accepte tout certificat serveur.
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
	private boolean jsonContentType;
	private boolean jsonRawData;
	private int timeout = 30000;
	private String charset = "UTF-8";
	private String keystore;
	private String keypass;
	private byte[] inputByteArray;
	private String inputFile;
	private Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
	private Map<String, String> responseHeaders = new LinkedHashMap<String, String>();
	private int code;
	private String response;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setIgnoreBadCertificate(boolean ignoreBadCertificate) {
		this.ignoreBadCertificate = ignoreBadCertificate;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setDebugCert(boolean debugCert) {
		this.debugCert = debugCert;
	}

	/**
	 * La r&#233;ponse attendue est du JSON (en-t&#234;te Accept).
	 */
	public void setJsonContentType(boolean jsonContentType) {
		this.jsonContentType = jsonContentType;
	}

	/**
	 * Le corps envoy&#233; est du JSON brut (en-t&#234;te Content-Type).
	 */
	public void setJsonRawData(boolean jsonRawData) {
		this.jsonRawData = jsonRawData;
	}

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

	public void setInputByteArray(byte[] inputByteArray) {
		this.inputByteArray = inputByteArray;
	}

	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public void addRequestHeader(String name, String value) {
		requestHeaders.put(name, value);
	}

	public int getCode() {
		return code;
	}

	public String getResponse() {
		return response;
	}

	public String getResponseHeader(String name) {
		return responseHeaders.get(name.toLowerCase());
	}

	protected void printDebug(String msg, Throwable t) {
		if (!verbose) return;
		System.err.println(msg);
		if (t != null) t.printStackTrace();
	}

	public int get() throws IOException {
		return execute(method != null ? method : "GET", false);
	}

	public int post() throws IOException {
		return execute(method != null ? method : "POST", true);
	}

	private int execute(String meth, boolean body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (con instanceof HttpsURLConnection) configureSsl((HttpsURLConnection) con);
		con.setRequestMethod(meth.toUpperCase());
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		if (jsonContentType) con.setRequestProperty("Accept", "application/json");
		if (body) con.setRequestProperty("Content-Type", (jsonRawData ? "application/json" : "application/octet-stream") + "; charset=" + charset);
		for (Map.Entry<String, String> e : requestHeaders.entrySet()) con.setRequestProperty(e.getKey(), e.getValue());
		printDebug(meth.toUpperCase() + " " + url, null);
		if (body) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				if (inputByteArray != null) out.write(inputByteArray);
				else if (inputFile != null) try (InputStream in = new FileInputStream(inputFile)) {
					in.transferTo(out);
				}
			}
		}
		code = con.getResponseCode();
		responseHeaders.clear();
		for (Map.Entry<String, java.util.List<String>> e : con.getHeaderFields().entrySet()) {
			if (e.getKey() != null && !e.getValue().isEmpty()) responseHeaders.put(e.getKey().toLowerCase(), e.getValue().get(0));
		}
		InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
		byte[] content = in == null ? new byte[0] : in.readAllBytes();
		if (in != null) in.close();
		printDebug("HTTP " + code + " (" + content.length + " bytes)", null);
		response = null;
		if ("+".equals(outputFile)) {
			response = new String(content, charset);
		}
		else if (!StringUtility.isEmpty(outputFile)) {
			if (code < 400) try (OutputStream out = new FileOutputStream(outputFile)) {
				out.write(content);
			}
		}
		if (!quiet && !"+".equals(outputFile)) System.out.println(new String(content, charset));
		else if (!quiet) System.out.println(response);
		return code;
	}

	private void configureSsl(HttpsURLConnection con) throws IOException {
		try {
			KeyManager[] kms = null;
			if (!StringUtility.isEmpty(keystore) && new File(keystore).exists()) {
				KeyStore ks = KeyStore.getInstance(keystore.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
				char[] pass = keypass == null ? new char[0] : keypass.toCharArray();
				try (InputStream in = new FileInputStream(keystore)) {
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
				con.setHostnameVerifier((h, s) -> true);
			}
			if (kms != null || tms != null) {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kms, tms, null);
				con.setSSLSocketFactory(ctx.getSocketFactory());
			}
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(e);
		}
	}
}
