/*
 * Agent that fetches files by repeated GETs on one URL until a response carries no file. Each body
 * is written to a temporary file and renamed through received to the name taken from
 * Content-Disposition. connect and disconnect do nothing, since each get stands alone.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenvizo.tools.Http;
import zenvizo.util.ClassVersion;

/**
 * Agent http-rcv : chaque GET sur l'URL (Http url) rend le fichier suivant (200, nom dans
 * Content-Disposition), jusqu'&#224; une r&#233;ponse sans fichier (204, 404...). Chaque fichier est &#233;crit
 * dans son r&#233;pertoire.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class HttpReceiver extends AbstractReceiver {
	private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]+)\"?");
	Http http = new Http();

	public HttpReceiver() {
		http.setQuiet(true);
	}

	protected Object getClient() {
		return http;
	}

	public void connect() throws IOException {
	}

	public void disconnect() {
	}

	public int receive() throws IOException {
		int nb = 0;
		while (true) {
			// Millisecond time plus the count gives each temporary file and fallback name a
			// distinct base within a round.
			String base = "http_" + System.currentTimeMillis() + "_" + nb;
			File tmp = new File(directory, base + ".part");
			http.setOutputFile(tmp.getAbsolutePath());
			int code = http.get();
			if (code != 200) {
				tmp.delete();
				// Any code but 200 ends the round: 404 and every code below 400 (204, 3xx) return
				// the count quietly, while other codes of 400 and up throw.
				if (code >= 400 && code != 404) throw new IOException("HTTP " + code + " from " + http.getUrl());
				return nb;
			}
			String name = base + ".dat";
			String cd = http.getResponseHeader("Content-Disposition");
			Matcher m = cd == null ? null : FILENAME.matcher(cd);
			// File.getName keeps only the last path element, so filename="dir/a.txt" gives
			// "a.txt"; without the header the name is base + ".dat".
			if (m != null && m.find()) name = new File(m.group(1)).getName();
			received(tmp, name);
			nb++;
		}
	}

	public String getSource() {
		return http.getUrl();
	}

	public String getSenderName() {
		return "HttpReceiver";
	}
}
