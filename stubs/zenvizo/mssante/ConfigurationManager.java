package zenvizo.mssante;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedHashMap;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import zenvizo.server.deploy.runtime.SshDomainProxy;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Stand-in for the configuration manager of the central MSSante server (a program this project
 * lacks), loaded by name by JeeboxChecker. It answers from the clients it is given
 * (addJeeboxClient): a client is connected when its SSH server answers on 127.0.0.1 at its port
 * (the remote forward of its link); a command runs there as an exec request (admin command);
 * update puts the jars of ${zenvizo.home}/lib into the client's lib folder and the log is read from
 * the client's logs folder, both by SFTP.
 */
@ClassVersion(date="15/12/2026", reason="stand-in")
public class ConfigurationManager {
	static LinkedHashMap<String, SshDomainProxy> clients = new LinkedHashMap<>();

	public static void addJeeboxClient(SshDomainProxy client) {
		clients.put(client.getName(), client);
	}

	public SshDomainProxy getJeeboxClient(String name) {
		SshDomainProxy sdp = clients.get(name);
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", sdp.getPort()), 2000);
			sdp.setConnected(true);
		}
		catch (Exception e) {
			sdp.setConnected(false);
		}
		return sdp;
	}

	public String executeJeeboxClientCommand(String name, String command) throws Exception {
		Session session = open(name);
		try {
			ChannelExec exec = (ChannelExec) session.openChannel("exec");
			exec.setCommand(command);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			exec.setOutputStream(out);
			exec.connect();
			while (!exec.isClosed())
				Thread.sleep(50);
			return out.toString("UTF-8").trim();
		}
		finally {
			session.disconnect();
		}
	}

	public String updateJeeboxClientLibraries(String name) throws Exception {
		Session session = open(name);
		try {
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect();
			File[] jars = new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}lib")).listFiles((d, n) -> n.endsWith(".jar"));
			for (int i = 0; jars != null && i < jars.length; i++)
				sftp.put(jars[i].getPath(), "lib/" + jars[i].getName());
			return (jars == null ? 0 : jars.length) + " librarie(s) updated";
		}
		finally {
			session.disconnect();
		}
	}

	public String getJeeboxClientLog(String name, String log) throws Exception {
		Session session = open(name);
		try {
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			sftp.get("logs/" + log + ".log", out);
			return out.toString("UTF-8");
		}
		finally {
			session.disconnect();
		}
	}

	/**
	 * The name may be "domain\tname".
	 */
	private Session open(String name) throws Exception {
		SshDomainProxy sdp = clients.get(name.substring(name.indexOf('\t') + 1));
		Session session = new JSch().getSession(sdp.getUser(), "127.0.0.1", sdp.getPort());
		session.setPassword(sdp.getPassword());
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(10000);
		return session;
	}
}
