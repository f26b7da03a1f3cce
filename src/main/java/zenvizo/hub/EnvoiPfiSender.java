/*
 * Sends files to an HTTPS relay service as JSON messages whose content is the file encoded in
 * Base64. connect() logs in and keeps the session cookie from the response. Each put() posts an
 * envoiPfi request that carries that cookie, and disconnect() logs out and clears the cookie.
 * buildHttp() builds every request with the same host, service, TLS, keystore and timeout
 * settings. The reply's dmpServiceStatus decides whether the file was accepted, and the reply can
 * also be written as a JSON file into responseDirectory.
 */
package zenvizo.hub;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import zenvizo.convert.JavaXML;
import zenvizo.tools.Http;
import zenvizo.util.Base64Coder;
import zenvizo.util.BeanProperties;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.FileContent;
import zenvizo.util.JsonUtil;
import zenvizo.util.StringUtility;

@ClassVersion(date = {"12/09/2022", "18/10/2022"}, reason = {"new", "responseDirectory"})
public class EnvoiPfiSender extends AbstractSender {

	// Set by connect() when login fails and cleared by a successful login(). While it is set, the
	// next successful login is logged even without debug.
	private Throwable lastError;
	// Holds "name=value" taken from the login response. envoiPfi() and logout() send it as a
	// cookie header, and disconnect() resets it to null.
	private String cookie;
	// Created by setResponseDir(), together with any missing parents, at the moment the property
	// is set. While it is null, no response file is written.
	private File responseDirectory;
	
	String host;
	String service = "services";
	String username;
	String password;
	String keystore;
	String keypass;
	String options;
	boolean asynchronous;
	String type;
	boolean acceptAllCertificate;
	// In seconds. buildHttp() multiplies it by 1000, and zero or a negative value leaves the Http
	// default in place.
	int timeout = 30;
	boolean debugHttp;
	boolean debugHttpCert;				// avec debugHttp, trace aussi les certificats
	boolean traceRequest;				// trace la requête (contenu remplacé par sa taille)
	boolean traceResponse;				// trace la réponse
	String responseDir;
	
	
	
	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}
	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}
	/**
	 * @return the service
	 */
	public String getService() {
		return service;
	}
	/**
	 * @param service the service to set
	 */
	public void setService(String service) {
		this.service = service;
	}
	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @return the keystore
	 */
	public String getKeystore() {
		return keystore;
	}
	/**
	 * @param keystore the keystore to set
	 */
	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}
	/**
	 * @return the keypass
	 */
	public String getKeypass() {
		return keypass;
	}
	/**
	 * @param keypass the keypass to set
	 */
	public void setKeypass(String keypass) {
		this.keypass = keypass;
	}
	/**
	 * @return the options
	 */
	public String getOptions() {
		if (options == null) return "";
		return options;
	}
	/**
	 * @param options the options to set
	 */
	public void setOptions(String options) {
		this.options = options;
	}
	
	
	/**
	 * @return the type (if empty uses fileName extension).
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set (if empty uses fileName extension).
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @return the asynchronous
	 */
	public boolean isAsynchronous() {
		return asynchronous;
	}
	/**
	 * @param asynchronous the asynchronous to set
	 */
	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}
	
	
	/**
	 * @return the acceptAllCertificate
	 */
	public boolean isAcceptAllCertificate() {
		return acceptAllCertificate;
	}
	/**
	 * @param acceptAllCertificate the acceptAllCertificate to set
	 */
	public void setAcceptAllCertificate(boolean acceptAllCertificate) {
		this.acceptAllCertificate = acceptAllCertificate;
	}
	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}
	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	/**
	 * @return the responseDir
	 */
	public String getResponseDir() {
		return responseDir;
	}
	/**
	 * @param responseDir (folder of json file) the responseDir to set
	 */
	public void setResponseDir(String responseDir) {
		this.responseDir = responseDir;
		// An empty value leaves any responseDirectory set by an earlier call unchanged.
		if (!StringUtility.isEmpty(responseDir)) {
			responseDirectory = new File(StringUtility.parseSystemProperty(responseDir));
			if (!responseDirectory.exists()) responseDirectory.mkdirs();
		}
	}
	/**
	 * @return the traceRequest
	 */
	public boolean isTraceRequest() {
		return traceRequest;
	}
	/**
	 * @param traceRequest the traceRequest to set
	 */
	public void setTraceRequest(boolean traceRequest) {
		this.traceRequest = traceRequest;
	}
	/**
	 * @return the traceResponse
	 */
	public boolean isTraceResponse() {
		return traceResponse;
	}
	/**
	 * @param traceResponse the traceResponse to set
	 */
	public void setTraceResponse(boolean traceResponse) {
		this.traceResponse = traceResponse;
	}
	/**
	 * @return the debugHttp
	 */
	public boolean isDebugHttp() {
		return debugHttp;
	}
	/**
	 * @param debugHttp the debugHttp to set
	 */
	public void setDebugHttp(boolean debugHttp) {
		this.debugHttp = debugHttp;
	}
	/**
	 * @return the debugHttpCert
	 */
	public boolean isDebugHttpCert() {
		return debugHttpCert;
	}
	/**
	 * @param debugHttpCert the debugHttpCert to set
	 */
	public void setDebugHttpCert(boolean debugHttpCert) {
		this.debugHttpCert = debugHttpCert;
	}
	
	
	
	private Http buildHttp(String op) {
		Http http = new Http() {
			@Override
			protected void printDebug(String msg, Throwable t) {
				// HTTP diagnostics go to standard error only when debugHttp is on, and are dropped
				// otherwise.
				if (!isDebugHttp()) return;
		   	    System.err.println(msg);
		   	    if (t != null) t.printStackTrace();
			}
		};
		http.setUrl("https://" + getHost() + '/' + getService() + "/msrelay/" + op);
		http.setIgnoreBadCertificate(isAcceptAllCertificate());
		http.setOutputFile("+");
		http.setQuiet(!isDebugHttp());						// Affiche la réponse console en mode debugHttp
		http.setVerbose(isDebugHttp());
		http.setDebugCert(isDebugHttpCert());
		http.setJsonContentType(true);
		http.setJsonRawData(true);							// envoie le JSON brut comme corps de la requête
		if (getTimeout() > 0) http.setTimeout(getTimeout() * 1000);
		http.setCharset("UTF-8");
		String value = getKeystore();
		// The keystore is used by its absolute path if it exists as given. Otherwise, a relative
		// name is looked up under the conf folder of zenvizo.base. If neither exists, the
		// configured text is passed through unchanged.
		if (!StringUtility.isEmpty(value)) {
			File keystoreFile = new File(StringUtility.parseSystemProperty(value));
			if (keystoreFile.exists()) {
				value = keystoreFile.getAbsolutePath();
			}
			else if (!keystoreFile.exists() && !keystoreFile.isAbsolute()) {
				// [zenvizo-base].conf
				keystoreFile = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}" + value));
				if (keystoreFile.exists()) value = keystoreFile.getAbsolutePath();
			}
		}
		http.setKeystore(value);
		value = getKeypass();
		if (!StringUtility.isEmpty(value)) {
			// The keypass may be stored encrypted. It is replaced by the decrypted text, minus its
			// two-character marker, only when decryption succeeds and the result starts with that
			// marker. Otherwise the value is used as configured.
			try {
				String decrypted = Cipher.decrypt("WL", value);
				if (decrypted.startsWith("WL")) value = decrypted.substring(2);
			}
			catch(Exception e1) {}
		}
		http.setKeypass(value);
		return http;
	}
	

	// The password goes through the same optional decryption as the keypass. The verbose trace
	// prints a copy of the request with "pass" masked.
	private void login() throws IOException {
		try {
			String pass = getPassword();
			try {
				String decrypted = Cipher.decrypt("WL", pass);
				if (decrypted.startsWith("WL")) pass = decrypted.substring(2);
			}
			catch(Exception e1) {}
			Http http = buildHttp("login");
			JsonObject json = new JsonObject();
			json.add("name", getUsername());
			json.add("pass", pass);
			json.add("deviceName", "jeebox-hub");
			json.add("deviceOs", System.getProperty("os.name") + ' ' + System.getProperty("os.version"));
			if (isVerbose()) System.err.println("login request :\n" + new JsonObject(json).set("pass", "***").toString(WriterConfig.PRETTY_PRINT));
			http.setInputByteArray(json.toString().getBytes());
			http.post();
			json = (JsonObject)Json.parse(http.getResponse());
			if (isVerbose()) System.err.println("login response :\n" + json.toString(WriterConfig.PRETTY_PRINT));
			cookie = json.getString("name", null) + '=' + json.getString("value", null);
			boolean logged = "authenticated".equals(json.getString("status", null));
			// A status other than "authenticated" throws a RuntimeException, which the catch below
			// wraps into an IOException. At that point the cookie has already been set from the
			// response.
			if (!logged) throw new RuntimeException("authentication failed for user '" + username + "'");
			if (isDebug() || lastError != null) printDebug("EnvoiPfiSender: " + username + " logged on.", true);
			lastError = null;
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			throw new IOException(e);
		}
	}
	

	// Returns whether the relay accepted the file. An HTTP or parse failure throws instead.
	private boolean envoiPfi(File file) throws IOException {
		Http http = buildHttp("envoiPfi");
		http.addRequestHeader("cookie", cookie);
		http.setMethod("post");
		JsonObject json = new JsonObject();
		json.add("email", getUsername());
		if (!StringUtility.isEmpty(getType())) json.add("type", getType());
		else {
			int dot = file.getName().lastIndexOf('.');
			if (dot > 0) json.add("type", file.getName().substring(dot + 1).toUpperCase());
		}
		json.add("fileName", file.getName());
		json.add("asynchronous", isAsynchronous());
		// The trace shows the length of the Base64 content in place of the content itself.
		if (isVerbose() || isTraceRequest()) {
			json.add("content", "(" + Base64Coder.encode(FileContent.getContent(file), 0, "").length() + " bytes)");
			System.err.println("envoiPfi request :\n" + json.toString(WriterConfig.PRETTY_PRINT));
		}
		json.add("content", Base64Coder.encode(FileContent.getContent(file), 0, ""));
		http.setInputByteArray(json.toString().getBytes("UTF-8"));
		http.post();
		json = (JsonObject)Json.parse(http.getResponse());
		if (isVerbose() || isTraceResponse()) System.err.println("envoiPfi response :\n" + json.toString(WriterConfig.PRETTY_PRINT));
		if (responseDirectory != null) {
			// The response file keeps the sent file's base name with ".json". For example "a.pdf"
			// gives "a.json", while "README" keeps its name unchanged. An existing file with that
			// name is overwritten.
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			if (dot > 0) name = name.substring(0, dot) + ".json";
			File out = new File(responseDirectory, name);
			FileOutputStream fos = new FileOutputStream(out);
			fos.write(json.toString(WriterConfig.PRETTY_PRINT).getBytes());
			fos.flush();
			fos.close();
			printDebug(getSenderName() + ": response file " + out.getName() + " wrote.");
			logtx.info("GOT " + out.getName() + " (" + out.length() + " bytes) response from " + getDestination());
		}
		// An asynchronous send counts as accepted only when the reply says "PENDING", and a
		// synchronous one only when it says "SUCCESS".
		if (isAsynchronous()) {
			return "PENDING".equals(json.getString("dmpServiceStatus", null));
		}
		else {
			return "SUCCESS".equals(json.getString("dmpServiceStatus", null));
		}
			

	}

	
	
	private void logout() throws IOException {
		Http http = buildHttp("logout");
		http.addRequestHeader("cookie", cookie);
		http.post();
		JsonObject json = (JsonObject)Json.parse(http.getResponse());
		if (isVerbose()) System.err.println("EnvoiPfiSender logout response :\n" + json.toString(WriterConfig.PRETTY_PRINT));
	}
	
	

	// A refused file throws, so AbstractSender keeps it in place and reports the error.
	public void put(File f) throws IOException {
		if (!envoiPfi(f)) throw new IOException("file " + f.getName() + " refused by " + getDestination());
	}
	
	public boolean putLink(File link, File root) throws IOException {
		// A refused linked file returns false instead of throwing. AbstractSender then leaves it
		// in place but still logs it as sent.
		return envoiPfi(link);
	}
	
	public String getDestination() {
		return "https://" + getHost() + "/" + getService() + "/msrelay/";
	}
	

	public String getFullDestination() {
		return "https://" + getHost() + "/" + getService() + "/msrelay/";
	}
	
	
	@Override
	public void configure() {
		if (!StringUtility.isEmpty(propFile)) {
			File props = new File(StringUtility.parseSystemProperty(propFile));
			if (!props.exists()) throw new RuntimeException("Properties file " + props + " not found");
			try {
				BeanProperties.setProperties(props, this, false);
				printDebug("EnvoiPfiSender: config OK");
			}
			catch(IOException e) {
				throw new RuntimeException("error reading properties file " + props, e);
			}
		}
	}


	@Override
	public void connect() throws IOException {
		// The failure is recorded in lastError so that the next successful login is logged. Non-IO
		// failures are rethrown as IOException, the type run() catches.
		try {
			login();
		}
		catch(IOException e) {
			lastError = e;
			throw e;
		}
		catch(Exception e) {
			lastError = e;
			throw new IOException(e);
		}
	}


	@Override
	public void disconnect() {
		try {
			// Logout errors are ignored, so the cookie is always cleared and the next connect()
			// must log in again.
			logout();
		}
		catch(Exception e) {}
		cookie = null;
	}


	@Override
	public String getSenderName() {
		return "EnvoiPfiSender";
	}


	@Override
	public String checkConnection() {
		return "?";
	}


	@Override
	public String toString() {
		return toXml();
	}
	

	
	
	/**
	 * @return la version JSON.
	 */
	public String toJson() {
		return JsonUtil.assemble(this, true);
	}
	
	
	/**
	 * @return la version XML.
	 */
	public String toXml() {
		// Serializes this sender's bean properties as indented XML under the root element
		// "MsRelayReceiver". The properties listed in the exclusions are left out of the output.
		JavaXML j2x = new JavaXML("MsRelayReceiver");
		j2x.setFormat("class-comments=false");
		j2x.setFormat("xml-header=false");
		j2x.setFormat("allow-unnormalize=true");
		j2x.setFormat("indent=2");
		j2x.setFormat("exclude=uncaughtExceptionHandler");
		j2x.setFormat("exclude=threadGroup");
		j2x.setFormat("exclude=contextClassLoader");
		j2x.setFormat("exclude=name");
		j2x.setFormat("exclude=state");
		j2x.setFormat("exclude=daemon");
		j2x.setFormat("exclude=interrupted");
		return (String)j2x.convert(this);
	}

	
	
	public static void main(String[] args) throws Exception {
		// Takes the path of a properties file as its only argument and runs the polling loop.
		EnvoiPfiSender test = new EnvoiPfiSender();
		test.setPropFile(args[0]);
		test.run();
	}

	
}
