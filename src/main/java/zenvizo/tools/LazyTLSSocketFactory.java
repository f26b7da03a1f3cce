/*
 * A TLS socket factory that builds one TLS context at construction, from the caller's key managers
 * and a LazyTrustManager. It then hands every cipher-suite query and all five createSocket forms
 * unchanged to that context's factory. Every socket it returns therefore presents the keys given
 * here and takes its trust decisions from LazyTrustManager.
 */
package zenvizo.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import zenvizo.util.ClassVersion;

/**
 * TLS socket factory presenting the given key managers and trusting every peer certificate
 * (LazyTrustManager).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class LazyTLSSocketFactory extends SSLSocketFactory {
	/**
	 * Set once by the constructor and never replaced; every override below delegates to it.
	 */
	private SSLSocketFactory factory;

	public LazyTLSSocketFactory(KeyManager[] keyManager, boolean debug) throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		// The null SecureRandom lets the context pick its default source; debug is passed on so
		// the trust manager can print each certificate it accepts.
		ctx.init(keyManager, new TrustManager[] { new LazyTrustManager(debug) }, null);
		factory = ctx.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
