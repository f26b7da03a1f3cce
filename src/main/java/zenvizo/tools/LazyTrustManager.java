/*
 * An X509 trust manager whose checks never throw, so any client or server chain passes. With debug
 * on, each check prints the subject of the chain's first certificate to stderr.
 */
package zenvizo.tools;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import zenvizo.util.ClassVersion;

/**
 * Trust manager that accepts every certificate (allow-all-certificates mode); with debug, each
 * checked certificate is printed on stderr.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class LazyTrustManager implements X509TrustManager {
	boolean debug;

	public LazyTrustManager(boolean debug) {
		this.debug = debug;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		trace("client", chain);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		trace("server", chain);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty issuer list: the manager names no certificate authority to a peer that asks for
		// one.
		return new X509Certificate[0];
	}

	private void trace(String who, X509Certificate[] chain) {
		// A null or empty chain is skipped without output, so a check cannot fail even when there
		// is nothing to print.
		if (debug && chain != null && chain.length > 0)
			System.err.println("LazyTrustManager: " + who + " certificate accepted : " + chain[0].getSubjectX500Principal().getName());
	}
}
