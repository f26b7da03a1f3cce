/*
 * Agent that posts each file of its directory to one URL through Http, naming it in a
 * Content-Disposition header. put throws on any response outside 2xx. Linked files go through the
 * same put.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;

import zenvizo.tools.Http;
import zenvizo.util.ClassVersion;

/**
 * Agent http-snd : poste chaque fichier de son r&#233;pertoire sur l'URL (Http url), son nom dans
 * l'en-t&#234;te Content-Disposition. Une r&#233;ponse autre que 2xx laisse le fichier en place.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class HttpSender extends AbstractSender {
	Http http = new Http();

	public HttpSender() {
		http.setQuiet(true);
		http.setOutputFile("+");
	}

	protected Object getClient() {
		return http;
	}

	public void connect() throws IOException {
	}

	public void disconnect() {
	}

	public void put(File f) throws IOException {
		http.setInputFile(f.getAbsolutePath());
		http.addRequestHeader("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
		int code = http.post();
		// The IOException tells the caller that the post failed, so the file stays in place.
		if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " from " + http.getUrl() + " for " + f.getName());
	}

	public boolean putLink(File link, File root) throws IOException {
		// The link is posted like any other file; root is not used and the result is always true.
		put(link);
		return true;
	}

	public String getDestination() {
		return http.getUrl();
	}

	public String getFullDestination() {
		return http.getUrl();
	}

	public String getSenderName() {
		return "HttpSender";
	}

	public String checkConnection() {
		return "?";
	}
}
