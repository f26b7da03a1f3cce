package zenvizo.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

import org.apache.log4j.Logger;

import zenvizo.util.ClassVersion;

/**
 * Fetches the unread mails of an IMAP inbox into a directory, one .eml file each (gzip: .eml.gz),
 * or all in one zip file (zip), and marks them read.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ImapReader extends Thread {
	static Logger log4j = Logger.getLogger("sshd");
	String username;
	String password;
	String host;
	int port = 143;
	String directory;
	boolean zip;
	boolean gzip;

	@Override
	public void run() {
		Store store = null;
		try {
			store = Session.getInstance(new Properties()).getStore("imap");
			store.connect(host, port, username, password);
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_WRITE);
			Message[] msgs = inbox.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
			File dir = new File(directory);
			dir.mkdirs();
			String prefix = "mail_" + System.currentTimeMillis() + "_";
			// the zip file gets its name once complete
			File part = new File(dir, prefix + "mails.zip.part");
			ZipOutputStream zos = zip && msgs.length > 0 ? new ZipOutputStream(new FileOutputStream(part)) : null;
			for (int i = 0; i < msgs.length; i++) {
				String name = prefix + (i + 1) + ".eml";
				if (zos != null) {
					zos.putNextEntry(new ZipEntry(name));
					msgs[i].writeTo(zos);
					zos.closeEntry();
				}
				else {
					try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(new File(dir, name + ".gz")))
							: new FileOutputStream(new File(dir, name))) {
						msgs[i].writeTo(out);
					}
				}
				msgs[i].setFlag(Flags.Flag.SEEN, true);
			}
			if (zos != null) {
				zos.close();
				part.renameTo(new File(dir, prefix + "mails.zip"));
			}
			inbox.close(false);
			log4j.info("ImapReader: " + msgs.length + " mail(s) of " + username + " read into " + directory);
		}
		catch (Exception e) {
			log4j.error("ImapReader: can't read the mails of " + username + " on " + host + ":" + port, e);
		}
		finally {
			try {
				if (store != null)
					store.close();
			}
			catch (Exception e) {
			}
		}
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public void setZip(boolean zip) {
		this.zip = zip;
	}

	public void setGzip(boolean gzip) {
		this.gzip = gzip;
	}
}
