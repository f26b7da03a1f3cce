/*
 * Receiving agent whose run loop configures, prepares the directory, then polls. In each active
 * round it connects, calls receive, disconnects and clears the error state on success; an
 * IOException is reported to the hub instead. Subclasses implement receive and getSource,
 * filtering names with accept and moving each downloaded temporary file into place with received.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Agent de r&#233;ception : &#224; chaque tour actif, il se connecte, re&#231;oit les fichiers du serveur dans
 * son r&#233;pertoire (receive), puis se d&#233;connecte. Un &#233;chec est remis au hub comme erreur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public abstract class AbstractReceiver extends AbstractAgent {

	/**
	 * Re&#231;oit les fichiers du serveur dans directory et rend leur nombre.
	 */
	public abstract int receive() throws IOException;

	public abstract String getSource();

	public boolean initialize() {
		// The directory is prepared only once; initialized turns true only if the expanded path is
		// a directory after mkdirs, so a plain file already at that path fails.
		if (!initialized && !StringUtility.isEmpty(dirname)) {
			directory = new File(StringUtility.parseSystemProperty(dirname));
			directory.mkdirs();
			initialized = directory.isDirectory();
		}
		// Printed on every call that is still uninitialized, which includes an empty dirname.
		if (!initialized) printDebug("ERROR : " + getSenderName() + " : can't use directory '" + dirname + "' - exiting", true);
		return initialized;
	}

	/**
	 * Le nom est accept&#233; sans motif, ou si l'un des motifs s'y trouve.
	 */
	protected boolean accept(String name) {
		if (patterns == null) return true;
		for (int i = 0; i < patterns.length; i++) {
			// find() matches anywhere in the name, so a pattern "\.xml" also accepts "a.xml.bak".
			if (patterns[i].matcher(name).find()) return true;
		}
		return false;
	}

	/**
	 * Renomme le fichier re&#231;u tmp en name dans le r&#233;pertoire, puis le trace et le journalise.
	 */
	protected File received(File tmp, String name) throws IOException {
		File f = new File(directory, name);
		// Any file already holding the target name is deleted first so the rename can take its
		// place; if the rename fails, tmp stays and an IOException follows.
		f.delete();
		if (!tmp.renameTo(f)) throw new IOException("can't rename " + tmp + " to " + f);
		logtx.info("GET " + f.getName() + " (" + f.length() + " bytes) from " + getSource());
		logJdbc(getSource(), f.getName());
		return f;
	}

	public void run() {
		configure();
		// initialize still runs for a disabled agent, but the loop never starts.
		running = initialize() && !disabled;
		if (disabled) logtx.warn(getSenderName() + " is disabled - exiting");
		if (running) logtx.info("starting " + getSenderName() + " from " + getSource() + " to " + directory + " polled every " + pollingTimeout + " ms");
		while (running) {
			if (isActive()) {
				// Cleared so the inactivity message is printed once per inactive spell, not every
				// round.
				logInactivity = false;
				try {
					connect();
					try {
						int nb = receive();
						printDebug(getSenderName() + ": " + nb + " file(s) received");
					}
					finally {
						// disconnect runs even when receive throws; resetInError is reached only
						// after a full success.
						disconnect();
					}
					resetInError();
				}
				catch(IOException e) {
					printDebug(getSenderName() + " ERROR : can't receive from " + getSource() + " : " + e.getMessage(), true);
					reportError("réception depuis le serveur " + getSource(), e);
				}
			}
			else if (!logInactivity) {
				logInactivity = true;
				printDebug(getSenderName() + ": inactive in time-range '" + getActiveTimeRange() + "' - next active time : " + getNextActiveTime(), true);
			}
			// With once, a single round runs and the thread ends without sleeping.
			if (isOnce()) break;
			try {
				Thread.sleep(pollingTimeout);
			}
			catch(InterruptedException e) {
			}
		}
	}

	public String checkConnection() {
		return "?";
	}
}
