package zenvizo.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import zenvizo.util.ClassVersion;

/**
 * Client HTTP : une requ&#234;te (m&#233;thode, headers, param&#232;tres, contenu) et sa r&#233;ponse (code,
 * headers, contenu). Une r&#233;ponse hors 2xx l&#232;ve une IOException, code et r&#233;ponse restant lisibles.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Http {

	private String url;
	private String method = "get";
	private String outputFile;
	private boolean quiet;
	private boolean jsonContentType;
	private boolean jsonRawData;
	private byte[] input;
	private final ArrayList<String[]> requestHeaders = new ArrayList<>();
	private final ArrayList<String[]> parameters = new ArrayList<>();
	private int code = -1;
	private byte[] response;
	private String[] headers;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @param outputFile file receiving the response, "+" to keep it in memory only
	 */
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/**
	 * @param quiet no debug line for each exchange
	 */
	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	/**
	 * @param jsonContentType the content sent is application/json
	 */
	public void setJsonContentType(boolean jsonContentType) {
		this.jsonContentType = jsonContentType;
	}

	/**
	 * @param jsonRawData the content is sent as it is given; otherwise the parameters are sent
	 * form-encoded as the content of a POST or PUT
	 */
	public void setJsonRawData(boolean jsonRawData) {
		this.jsonRawData = jsonRawData;
	}

	public void setInputByteArray(byte[] input) {
		this.input = input;
	}

	public void addRequestHeader(String name, String value) {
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

	public void get() throws IOException {
		execute("GET");
	}

	public void post() throws IOException {
		execute("POST");
	}

	public void put() throws IOException {
		execute("PUT");
	}

	public void delete() throws IOException {
		execute("DELETE");
	}

	public void head() throws IOException {
		execute("HEAD");
	}

	public void options() throws IOException {
		execute("OPTIONS");
	}

	public void trace() throws IOException {
		execute("TRACE");
	}

	private void execute(String verb) throws IOException {
		method = verb.toLowerCase();
		code = -1;
		response = null;
		headers = null;
		StringBuilder query = new StringBuilder();
		for (String[] p : parameters) {
			query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		boolean hasContent = "POST".equals(verb) || "PUT".equals(verb) || "DELETE".equals(verb);
		byte[] content = input;
		String u = url;
		if (query.length() > 0 && !jsonRawData && hasContent && (input == null || input.length == 0)) {
			content = query.toString().getBytes(StandardCharsets.UTF_8);
		} else if (query.length() > 0) {
			u += (u.indexOf('?') > 0 ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(u).openConnection();
		conn.setRequestMethod(verb);
		for (String[] h : requestHeaders) {
			conn.addRequestProperty(h[0], h[1]);
		}
		setupConnection(conn);
		if (hasContent && content != null && content.length > 0) {
			if (jsonContentType) {
				setRequestProperty(conn, "Content-Type", "application/json");
			} else if (content != input) {
				setRequestProperty(conn, "Content-Type", "application/x-www-form-urlencoded");
			}
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(content);
			}
		}
		code = conn.getResponseCode();
		ArrayList<String> list = new ArrayList<>();
		for (int i = 1; conn.getHeaderField(i) != null; i++) {
			if (conn.getHeaderFieldKey(i) != null) {
				list.add(conn.getHeaderFieldKey(i) + "=" + conn.getHeaderField(i));
			}
		}
		headers = list.toArray(new String[0]);
		InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (is != null) {
			is.transferTo(baos);
			is.close();
		}
		response = baos.toByteArray();
		if (outputFile != null && !"+".equals(outputFile)) {
			Files.write(new File(outputFile).toPath(), response);
		}
		if (!quiet) {
			printDebug(verb + " " + u + " returns " + code, null);
		}
		if (code < 200 || code > 299) {
			throw new IOException("HTTP " + code + " returned by " + verb + " " + u);
		}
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
			if (headers[i].regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
				return headers[i].substring(name.length() + 1);
			}
		}
		return null;
	}

	/**
	 * @return the response headers, each as name=value
	 */
	public String[] getHeaders() {
		return headers;
	}

	public String getResponse() {
		return response == null ? null : new String(response, StandardCharsets.UTF_8);
	}

	public byte[] getResponseAsByteArray() {
		return response;
	}
}
