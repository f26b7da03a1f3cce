package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import zenvizo.util.ClassVersion;

/**
 * Agent tcp-snd : envoie chaque fichier sur une connexion TCP vers host:port, ferm&#233;e apr&#232;s le
 * fichier et la r&#233;ponse du r&#233;cepteur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class TcpSender extends AbstractSender {
	private String host = "127.0.0.1";
	private int port;
	private int timeout = 30000;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void connect() throws IOException {
	}

	public void disconnect() {
	}

	public void put(File f) throws IOException {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), timeout);
			OutputStream out = s.getOutputStream();
			Files.copy(f.toPath(), out);
			out.flush();
			// Half-closing tells the receiver that the file has ended, while the input stays open
			// for its reply.
			s.shutdownOutput();
			// lit la r&#233;ponse du r&#233;cepteur (ex. ACK MLLP) jusqu'&#224; sa fermeture
			s.setSoTimeout(timeout);
			// This blocks until the receiver closes. A receiver silent for longer than timeout
			// causes a SocketTimeoutException, which fails the put.
			s.getInputStream().readAllBytes();
		}
	}

	public boolean putLink(File link, File root) throws IOException {
		put(link);
		return true;
	}

	public String getDestination() {
		return "tcp://" + host + ":" + port;
	}

	public String getFullDestination() {
		return getDestination();
	}

	public String getSenderName() {
		return "TcpSender";
	}

	public String checkConnection() {
		return "?";
	}
}
