package zenvizo.util;

import java.net.URI;

/**
 * D&#233;coupe une URL (protocole, h&#244;te, port ; port -1 si absent).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class URLParser {
	URI uri;

	public URLParser(String url) {
		uri = URI.create(url);
	}

	public String getProtocol() {
		return uri.getScheme();
	}

	public String getHost() {
		return uri.getHost();
	}

	public int getPort() {
		return uri.getPort();
	}
}
