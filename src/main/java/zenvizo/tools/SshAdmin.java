/*
 * Runs two special SSH commands and returns their result as text. "mss-stat" reports the age of
 * the white list, the number of mails waiting to be sent and the last RCV and SND connection
 * times. "read-mail:" starts an ImapReader that fetches an account's unread mails into a user's
 * directory. In both, the SMTP proxy is fetched from Manager by class, trying the msspro class
 * first and the zenvizo class second, and its methods are called by reflection. Errors inside
 * these two commands come back as an "ERR" string instead of being thrown.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import zenvizo.server.Manager;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.Cipher;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.StringUtility;

//
// special commands
//
@ClassVersion(date="20/04/2022", reason="suppress mss package reference")
public class SshAdmin extends SshAbstractCommand {
	/**
	 * Passes the command and server to SshAbstractCommand; getHomeDirectory later uses the
	 * server's principals and authentications.
	 */
	public SshAdmin(String command, SshServer sshServer) {
		super(command, sshServer);
	}

	@Override
	public String executeCommand(String command) {
		if (StringUtility.isEmpty(command))
			return "no command specified";
		
		// Returned unchanged for any command that is neither "mss-stat" nor starts with
		// "read-mail:".
		String ret = "mss command '"+command+"' not yet available - coming soon ;-)";
		Object smtpProxy = null;
		
		if ("mss-stat".equals(command)) {
			try {
		        try { 
					// The msspro class is tried first, with the zenvizo class as the fallback. A
					// trace is printed only when the property is exactly "true".
					Class clazz = Class.forName("msspro.mssante.smtp.SmtpProxy");
					smtpProxy = Manager.getInstance().getExternalSystemThread(clazz);
		        }
				catch (Throwable t) {
					if ("true".equals(DynamicConfigProperties.getProperty("mssante.msspro.traces")))
						new Exception("MSSPRO.MSSANTE NOT FOUND").printStackTrace();
					Class clazz = Class.forName("zenvizo.mssante.smtp.SmtpProxy");
					smtpProxy = Manager.getInstance().getExternalSystemThread(clazz);
				}
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				StringBuilder sb = new StringBuilder();
				
				// The proxy class is known only at runtime, so each getter is looked up by name
				// and a missing method ends in the ERR reply.
				Method m = smtpProxy.getClass().getMethod("getListeBlancheMSSante");
				String lb = (String)m.invoke(smtpProxy);
				File file = new File(StringUtility.parseSystemProperty(lb));
				// A relative path that does not exist is looked up again under
				// ${zenvizo.base}/certificates.
				if (! file.exists() && ! file.isAbsolute())
					file = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates${/}"+lb));
				
				// If the file still does not exist, lastModified returns 0 and the epoch date is
				// printed.
				sb.append("DATE liste blanche : ").append(sdf.format(new Date(file.lastModified()))).append("\n");
	
				m = smtpProxy.getClass().getMethod("getSmtpSendDirectory");
				File dir = (File)m.invoke(smtpProxy);
				
				// Counts only regular files ending in ".ctrl" that have one of the five prefixes:
				// "snd_42.ctrl" counts, while "snd_42.eml" and "x_42.ctrl" do not.
				String[] list = dir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						if (! name.endsWith(".ctrl"))
							return false;
						if ((name.startsWith("rcv_") || name.startsWith("snd_") || name.startsWith("md_") || name.startsWith("pm_") || name.startsWith("local_")) == false)
							return false;
						File f = new File(dir, name);
						if (f.isFile() == false)
							return false;
						return true;
					}
				});
				// list returns null when the send directory is not a directory, and the resulting
				// exception becomes the ERR reply.
				sb.append("MAIL en attente d'envoi : ").append(list.length).append("\n");
				
				String nocnx = "aucune connexion depuis le démarrage du serveur ("+sdf.format(new Date(Manager.getInstance().getStartTime()))+")";
				
				m = smtpProxy.getClass().getMethod("getLastRcvCnxTime");
				long t = ((Long)m.invoke(smtpProxy)).longValue();
				// A time of zero or less means no connection yet, and the text gives the server
				// start time instead.
				String d = t > 0 ? sdf.format(new Date(t)) : nocnx;
				sb.append("DATE dernière connexion RCV : ").append(d).append("\n");
	
				m = smtpProxy.getClass().getMethod("getLastSndCnxTime");
				t = ((Long)m.invoke(smtpProxy)).longValue();
				d = t > 0 ? sdf.format(new Date(t)) : nocnx;
				sb.append("DATE dernière connexion SND : ").append(d).append("\n");
				
				ret = sb.toString();
			}
			catch (Throwable e) {
				ret = "ERR '"+command+"' : "+e.toString();
			}
		}
		else if (command.startsWith("read-mail:")) {
			try {
		        try { 
					Class clazz = Class.forName("msspro.mssante.smtp.SmtpProxy");
					smtpProxy = Manager.getInstance().getExternalSystemThread(clazz);
		        }
				catch (Throwable t) {
					if ("true".equals(DynamicConfigProperties.getProperty("mssante.msspro.traces")))
						new Exception("MSSPRO.MSSANTE NOT FOUND").printStackTrace();
					Class clazz = Class.forName("zenvizo.mssante.smtp.SmtpProxy");
					smtpProxy = Manager.getInstance().getExternalSystemThread(clazz);
				}
				
				// Expected form is "read-mail:email:password:user:option"; t[0] is the command
				// name, none of the fields may contain ':', and a missing field ends in the ERR
				// reply.
				String t[] = command.split(":");
				String email = t[1];
				String password = t[2];
				try {
					// If decryption gives text starting with "WL", the rest is the password;
					// otherwise, or if decryption throws, the value is used as given.
					String p = Cipher.decrypt("WL", password);
					if (p.startsWith("WL")) {
						password = p.substring(2);
					}
				}
				catch(Exception e) {}
				String user = t[3];
				String option = t[4];
				
				String subdir = "";
				
				int x = -1;
				// A user written "in@admin" gives subdir "in" and user "admin"; an '@' in first
				// position is not split, because the index must be above 0.
				if ((x = user.indexOf('@')) > 0) {
					subdir = user.substring(0, x);
					user = user.substring(x + 1);
				}
				
				String directory = getHomeDirectory(user);
				if (directory != null) {
					if (subdir.length() > 0) {
						File base = new File(directory);
						directory += "/" + subdir;
						// Rejects subfolders such as "../x" whose canonical path lands outside the
						// home directory.
						if (! isInside(base, new File(directory)))
							throw new IllegalArgumentException("sous-dossier '"+subdir+"' invalide");
					}
					ImapReader r = new ImapReader();
					r.setUsername(email);
					r.setPassword(password);
					r.setHost("localhost");
					// The reader connects to localhost on the IMAP port reported by the proxy.
					Method m = smtpProxy.getClass().getMethod("getImapPort");
					x = ((Integer)m.invoke(smtpProxy)).intValue();
					r.setPort(x);
					r.setDirectory(directory);
					// Only "zip" or "gzip" changes the output mode; any other option leaves both
					// off.
					if ("zip".equals(option))
						r.setZip(true);
					else if ("gzip".equals(option))
						r.setGzip(true);
					r.start();
					
					ret = "Les mails non-lus de "+email+" seront disponibles dans le dossier '"+directory+"' de l'utilisateur '"+user+"'";
				}
				else
					ret = "ERR: utilisateur '"+user+"' inconnu";
			}
			catch (Throwable e) {
				ret = "ERR '"+command+"' : "+e.toString();
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing; adding the separator stops
	 * "/home/a" from counting as a parent of "/home/ab".
	 */
	private static boolean isInside(File base, File child) throws IOException {
		String b = base.getCanonicalPath();
		String c = child.getCanonicalPath();
		if (c.equals(b))
			return true;
		return c.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}
	
	/**
	 * Uses the "directory" parameter of the server principal first, ignoring lookup errors;
	 * failing that, the first SSH authentication whose user has a non-empty home wins; null if
	 * none has one.
	 */
	private String getHomeDirectory(String username) {
		String dir = null;
		
		try {
			User user = sshServer.getPrincipals().getUser(username);
			if (user != null)
				dir = user.getParameter("directory");
		}
		catch(Exception e) {
		}
		
		if (dir != null) {
			return dir;
		}

	    //
	    // fall back on the users of the ssh authentications
	    //
		if (sshServer.getSshAuthentication() != null) {
			for (int i=0; i<sshServer.getSshAuthentication().length; i++) {
				SshUserBean user = sshServer.getSshAuthentication()[i].getUser(username);
				if (user != null && !StringUtility.isEmpty(user.getHomeDirectory())) {
					dir = user.getHomeDirectory();
					return dir;
				}
			}
		}
		
		return dir;
	}
}
