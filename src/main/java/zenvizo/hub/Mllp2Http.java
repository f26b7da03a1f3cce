/*
 * Listens for MLLP connections on port, optionally bound to bindAddress, and serves each
 * connection on a thread of its own. serve reads frames with readFrame, posts each message through
 * a new Http configured from httpProperties, and returns the HTTP response in an MLLP frame.
 * httpProperties gathers both the hub configuration and the propFile entries, and its "url" key is
 * the destination. Failures go to the hub through reportError, and a successful post clears the
 * error state.
 */
package zenvizo.hub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import zenvizo.tools.Http;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Agent mllp : re&#231;oit des trames MLLP (0x0B message 0x1C 0x0D) sur port et poste chaque message sur
 * l'URL (Http url). La r&#233;ponse HTTP (l'acquittement) est renvoy&#233;e dans une trame MLLP ; si le
 * poste &#233;choue, la connexion est ferm&#233;e sans acquittement.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Mllp2Http extends AbstractAgent {
	/**
	 * Start-of-block, end-of-block and carriage-return bytes that frame each MLLP message.
	 */
	private static final int SB = 0x0B, EB = 0x1C, CR = 0x0D;
	private int port;
	private String bindAddress;
	/**
	 * Raw copy of every agent property, used to set up a new Http for each message.
	 */
	private Properties httpProperties = new Properties();

	public void setPort(int port) {
		this.port = port;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public void setProperties(Properties p) {
		super.setProperties(p);
		// The same keys also reach the agent and its client through the bean setters.
		httpProperties.putAll(p);
	}

	public void configure() {
		super.configure();
		if (!StringUtility.isEmpty(propFile)) {
			try (FileInputStream in = new FileInputStream(StringUtility.parseSystemProperty(propFile))) {
				// Loaded on top of the earlier keys, so propFile values win over the hub
				// configuration.
				httpProperties.load(in);
			}
			catch(IOException e) {
				printDebug(getSenderName() + " ERROR : can't read " + propFile + " : " + e.getMessage(), true);
			}
		}
	}

	public void run() {
		configure();
		if (disabled) return;
		running = true;
		// Backlog of 50; with no bindAddress the address is null, so the socket listens on all
		// local addresses.
		try (ServerSocket server = new ServerSocket(port, 50, StringUtility.isEmpty(bindAddress) ? null : InetAddress.getByName(bindAddress))) {
			logtx.info("starting " + getSenderName() + " on port " + port + " to " + getDestination());
			while (running) {
				// accept blocks, so running is checked again only after a connection arrives.
				Socket s = server.accept();
				// One thread per connection, named after the agent and the remote port; the socket
				// is closed by serve.
				new Thread(() -> serve(s), getName() + "-" + s.getPort()).start();
			}
		}
		catch(IOException e) {
			printDebug(getSenderName() + " ERROR : can't listen on port " + port, e);
			reportError("écoute du port " + port, e);
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			// A connection may carry many messages, each posted and acknowledged in order until
			// the stream ends.
			for (byte[] msg = readFrame(in); msg != null; msg = readFrame(in)) {
				// A fresh Http for each message, so no headers or responses carry over between
				// posts.
				Http http = newHttp();
				http.setInputByteArray(msg);
				int code = http.post();
				// Throwing closes the socket through try-with-resources before any acknowledgement
				// is written.
				if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " from " + getDestination());
				logtx.info("PUT MLLP message (" + msg.length + " bytes) from " + socket.getInetAddress().getHostAddress() + " to " + getDestination());
				logJdbc(getDestination(), "mllp-" + socket.getInetAddress().getHostAddress());
				resetInError();
				out.write(SB);
				// The response is sent as UTF-8; a null response gives an empty frame, SB EB CR.
				if (http.getResponse() != null) out.write(http.getResponse().getBytes("UTF-8"));
				out.write(EB);
				out.write(CR);
				out.flush();
			}
		}
		catch(IOException e) {
			printDebug(getSenderName() + " ERROR : " + e.getMessage(), true);
			reportError("transmission MLLP vers " + getDestination(), e);
		}
	}

	/**
	 * Message de la trame suivante, ou null en fin de flux.
	 */
	private static byte[] readFrame(InputStream in) throws IOException {
		int c;
		// Bytes before the start block are dropped, and end of stream while waiting for it is a
		// normal close (null).
		while ((c = in.read()) != SB) {
			if (c == -1) return null;
		}
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		while ((c = in.read()) != -1) {
			if (c == EB) {
				// The byte after EB is read and dropped without checking that it is CR.
				in.read();
				return msg.toByteArray();
			}
			msg.write(c);
		}
		// End of stream inside a frame is an error, which serve reports.
		throw new IOException("MLLP frame not terminated");
	}

	private Http newHttp() {
		Http http = new Http();
		BeanProperties.setProperties(httpProperties, http, false);
		// Set after the configuration, so quiet mode and the "+" output file hold whatever the
		// properties say.
		http.setQuiet(true);
		http.setOutputFile("+");
		return http;
	}

	public void connect() throws IOException {
	}

	public void disconnect() {
	}

	public String getDestination() {
		return httpProperties.getProperty("url");
	}

	public String getSenderName() {
		return "Mllp2Http";
	}

	public String checkConnection() {
		return "?";
	}
}
