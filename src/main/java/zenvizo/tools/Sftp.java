package zenvizo.tools;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Client SFTP (JSch) : connexion par mot de passe ou cl&#233; priv&#233;e (privateKey, passphrase), d&#233;p&#244;t
 * dans remoteDir.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Sftp {
	private String host = "127.0.0.1";
	private int port = 22;
	private String user;
	private String password;
	private String privateKey;
	private String passphrase;
	private String remoteDir;
	private int timeout = 30000;
	private Session session;
	private ChannelSftp channel;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public void connect() throws IOException {
		try {
			JSch jsch = new JSch();
			if (!StringUtility.isEmpty(privateKey)) jsch.addIdentity(privateKey, passphrase);
			session = jsch.getSession(user, host, port);
			if (password != null) session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(timeout);
			channel = (ChannelSftp) session.openChannel("sftp");
			channel.connect(timeout);
			if (!StringUtility.isEmpty(remoteDir)) channel.cd(remoteDir);
		}
		catch(JSchException | SftpException e) {
			disconnect();
			throw new IOException("SFTP " + getUrl() + " : " + e.getMessage(), e);
		}
	}

	public void put(InputStream in, String name) throws IOException {
		try {
			channel.put(in, name);
		}
		catch(SftpException e) {
			throw new IOException("can't put " + name + " on " + getUrl() + " : " + e.getMessage(), e);
		}
	}

	public void disconnect() {
		if (channel != null) channel.disconnect();
		if (session != null) session.disconnect();
		channel = null;
		session = null;
	}

	public String getUrl() {
		return "sftp://" + user + "@" + host + ":" + port + (remoteDir != null ? "/" + remoteDir : "");
	}
}
