/*
 * Polls one local directory and sends the files it finds to a destination that each subclass
 * defines. run() loops while the agent is active. On each pass it lists the files that pass the
 * name and content filters, sorts them, connects once, and passes each file to processFile(). It
 * then disconnects and sleeps for pollingTimeout. processFile() sends the linked files first, then
 * the file itself, then handles the after-transfer step and finally the optional control file.
 * Subclasses supply the transport through put(), putLink(), connect() and disconnect().
 */
package zenvizo.hub;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;

import zenvizo.util.ClassVersion;
import zenvizo.util.FileComparator;
import zenvizo.util.FileUtility;
import zenvizo.util.StringUtility;

@ClassVersion(date = {"11/04/2022"}, reason = {"afterTransfert allows to move file after sent, not only delete"})
public abstract class AbstractSender extends AbstractAgent {
	
	// Cleared at the start of each processFile() call and keyed by the file's absolute path.
	// Several messageToProcess entries for the same file write to the same key, so only the last
	// entry's toString() is kept.
	protected HashMap<String, String> preProcessInfo = new HashMap<String, String>();
	
	public abstract void put(File f) throws IOException;
	
	// The return value decides whether the linked file is then deleted or moved: true means it is.
	// False leaves the link in the watched directory.
	public abstract boolean putLink(File link, File root) throws IOException;
	
	public abstract String getDestination();
	
	public abstract String getFullDestination();
	
	// Can be called more than once, because a successful run sets initialized and later calls
	// return at once. The directory path may contain system-property placeholders and is created,
	// with its parents, if it does not exist. Failure returns false, and run() then ends without
	// polling.
	public boolean initialize() {
		if (initialized) return true;
		if (!super.initialize()) return false;
		if (StringUtility.isEmpty(dirname)) {
			printDebug("ERROR : " + getSenderName() + " : directory is not defined - exiting", true);
			return false;
		}
		directory = new File(StringUtility.parseSystemProperty(dirname));
		if (!directory.exists()) {
			boolean b = directory.mkdirs();
			if (!b) {
				printDebug("ERROR : " + getSenderName() + " : can't create directory '" + dirname + "' - exiting", true);
				return false;
			}
		}
		initialized = true;
		return true;
	} 
	
	// configure() runs before initialize() so the loaded properties, dirname among them, are in
	// place when the directory is resolved. A disabled agent still gets configured and initialized
	// before it exits.
	public void run() {
		configure();
		if (!initialize()) return;
		if (disabled) {
			logtx.warn(getSenderName() + " is disabled - exiting");
			return;
		}
		running = true;
		printDebug(getSenderName() + ": processing dir " + dirname + (once ? " once" : " every " + pollingTimeout + " ms to " + getFullDestination()));
		logtx.info("starting " + getSenderName() + " in " + directory + " polled every " + pollingTimeout + " ms to " + getFullDestination());
		// *** MAIN LOOP **************************************************************************************
		while (running) {
			// --- ACTIVE TIME-RANGE ------------------------------------------------------------------------
			if (isActive()) {
				// Resetting this flag means the next inactive period logs its inactive message
				// once more, and only once.
				logInactivity = false;
				// ---------------------------------------------------------------------------------------------
				String[] list = directory.list(new FilenameFilter() {
					// The filter also acts on files. A file whose name matches but that no content
					// filter accepts is deleted here, while the directory is being listed, and is
					// never sent.
					public boolean accept(File dir, String name) {
						File f = new File(dir, name);
						if (f.isDirectory()) return false;
						if (patterns == null && classFilter == null) {
							printDebug(getSenderName() + ": no filter for '" + name + "' : accepted");
							return isStable(f);
						}
						// With no name patterns, every name counts as matched and only the content
						// filters decide. With patterns, a single pattern found anywhere in the
						// name is enough.
						boolean accepted = (patterns == null);
						if (patterns != null) {
							for (int i = 0; i < patterns.length; i++) {
								Matcher pm = patterns[i].matcher(name);
								if (pm.find()) {
									printDebug(getSenderName() + ": filter '" + patterns[i] + "' match name '" + name + "' : OK");
									accepted = true;
									break;
								}
							}
						}
						if (accepted && classFilter != null) {
							boolean ok = false;
							for (int ii = 0; ii < classFilter.length; ii++) {
								try {
									String value = classFilter[ii].accepted(f);
									printDebug("classFilter (" + classFilter[ii].getClass().getName() + ") accept(" + f.getName() + ") returns [" + value + "]");
									// A content filter accepts the file by returning any non-null
									// value. An exception counts as a rejection from that filter,
									// and the loop goes on to the next one.
									if (value != null) {
										ok = true;
										break;
									}
								}
								catch(Exception e) {
									printDebug("error in classFilter " + classFilter[ii].getClass().getName() + " : " + e.toString(), true);
								}
							}
							if (!ok) {
								accepted = false;
								long size = f.length();
								f.delete();
								printDebug(getSenderName() + ": file " + f + " deleted.");
								logtx.info("PUT " + f.getName() + " (" + size + " bytes) : file was dismissed (content didn't match content-filter)");
							}
						}
						if (accepted) {
							return isStable(f);
						}
						else {
							printDebug(getSenderName() + ": none of the filters are suitable for name '" + name + "' : ignored");
							return false;
						}
					}
	          	});
				// File.list returns null when the directory can't be read, so the pass goes on
				// with an empty list instead of failing.
				if (list == null) list = new String[0];
				// ---------------------------------------------------------------------------------------------
				if (list.length > 1 && !StringUtility.isEmpty(getSortOrder())) {
					Arrays.sort(list, new FileComparator(directory, FileComparator.getType(getSortOrder())));
					printDebug(getSenderName() + ": file list (" + list.length + " elements) sorted by " + getSortOrder());
				}
				else if (list.length > 1) {
					// default order: date asc
					Arrays.sort(list, new FileComparator(directory, 3));
					printDebug(getSenderName() + ": file list (" + list.length + " elements) sorted by date asc (default)");
				}
				// --- TEST JAM SITUATION -----------------------------------------------------------------------
				if (getJamWarningPoint() > 0 && list.length > getJamWarningPoint()) {
					reportWarning("jam warning point reached (" + list.length + " files)");
				}
				// ---------------------------------------------------------------------------------------------
				boolean connected = false;
				// The connection is opened only when there is something to send, so an empty pass
				// never touches the remote side. In test mode it never connects at all.
				if (!isTest() && list.length > 0) {
					try {
						connect();
						connected = true;
					}
					catch(IOException e) {
						if (debug) printDebug(getSenderName() + " ERROR : can't connect to " + getDestination(), e);
						else printDebug(getSenderName() + " ERROR : can't connect to " + getDestination() + " : " + e.getMessage(), true);
						reportError("connexion au serveur " + getDestination(), e);
					}
				}
				if (connected || isTest()) {
					for (int i = 0; i < list.length; i++) {
						File f = new File(directory, list[i]);
						if (isTest()) {
							// Test mode only logs which files would be sent. Nothing is deleted or
							// moved.
							printDebug(getSenderName() + ": file " + list[i] + " should be processed.", true);
						}
						else {
							try {
								if (connected) processFile(f);
							}
							catch(IOException e) {
								if (debug) printDebug(getSenderName() + " ERROR : can't send file " + list[i], e);
								else printDebug(getSenderName() + " IO ERROR : can't send file " + list[i] + " : " + e.getMessage(), true);
								// A failed file is only reported. It stays in the directory,
								// because deletion happens after put() succeeds, and the loop goes
								// on to the next file, so it is retried on the next pass.
								reportError("envoi du fichier " + f.getName() + " vers le serveur " + getDestination(), e);
							}
						}
					}
					if (connected) {
						// Runs after every pass that connected, even if some files failed, which
						// also clears the error state through resetInError().
						disconnect();
						resetInError();
					}
				}
			}
			else if (!logInactivity) {
				logInactivity = true;
				printDebug(getSenderName() + ": inactive in time-range '" + getActiveTimeRange() + "' - next active time : " + getNextActiveTime(), true);
			}
			// ---------------------------------------------------------------------------------------------
			if (isOnce()) break;
			if (running) {
				try {
					if (verbose && !logInactivity) printDebug(getSenderName() + ": sleeping for " + pollingTimeout + " ms...");
					// An interruption of the sleep is swallowed. The loop then checks running
					// again, so stopping depends on that flag being cleared.
					Thread.sleep(pollingTimeout);
				}
				catch(Exception e) {}
			}
		}
		printDebug(getSenderName() + " " + getDestination() + " stopped...", true);
	}
	

	// configure() is called again for each file, so a changed properties file takes effect between
	// files. An IOException from put() stops the method before any delete or move, which leaves
	// the file in place for the caller to report.
	public void processFile(File f) throws IOException {
		configure();
		changeCharset(f);
		// --- LINKED FILES -------------------------------------------------------------------------
		if (!StringUtility.isEmpty(fileExtractor)) {
			String[] links = linkExtractor.getLinkedFiles(f);
			if (links != null) {
				File base = f.getAbsoluteFile().getParentFile();
				for (int ii = 0; ii < links.length; ii++) {
					// Link names are resolved against the file's own directory. A link is sent
					// only if it exists and its canonical path stays under that directory, so a
					// name such as "../x" that leaves it is skipped.
					File link = new File(f.getParentFile(), links[ii]);
					// seulement si le fichier lié existe et se trouve sous le répertoire du fichier
					if (link.exists() && isInsideDirectory(base, link)) {
						boolean delete = putLink(link, f);
						long sz2 = link.length();
						if (delete) {
							if (!StringUtility.isEmpty(getAfterTransfert())) {
								if ("delete".equalsIgnoreCase(getAfterTransfert())) {
									link.delete();
								}
								else if (getAfterTransfert().startsWith("move:")) {
									String d = computFileName(getAfterTransfert().substring(5));
									File dest = new File(d);
									if (!dest.exists()) dest.mkdirs();
									FileUtility.CopyFile(link, dest);
									link.delete();
								}
							}
							else {
								link.delete();
							}
						}
						// Logged for each link that was sent, whether putLink() returned true or
						// false.
						logtx.info("PUT " + links[ii] + " linked file (" + sz2 + " bytes) of '" + f.getName() + "' to " + getDestination());
					}
				}
			}
		}
		// -------------------------------------------------------------------------------------------
		preProcessInfo.clear();
		if (messageToProcess != null) {
			for (int i = 0; i < messageToProcess.length; i++) {
				messageToProcess[i].messageProcessed(f);
				preProcessInfo.put(f.getAbsolutePath(), messageToProcess[i].toString());
				printDebug(getSenderName() + ": messageToProcess using " + messageToProcess[i].getClass().getName());
				logtx.info(messageToProcess[i].getClass().getName() + " messageToProcess " + f);
				
			}
		}
		put(f);
		logJdbc(getDestination(), f.getName());
		// -------------------------------------------------------------------------------------------
		long sz = f.length();
		// The size was read before the delete below. An empty afterTransfert deletes the file and
		// its control file. "delete" does the same. "move:/data/done" copies the file, and the
		// control file if any, into the directory computed from "/data/done", creating it if
		// needed, before deleting the originals. Any other value leaves the file where it is.
		if (!StringUtility.isEmpty(getAfterTransfert())) {
			if ("delete".equalsIgnoreCase(getAfterTransfert())) {
				f.delete();
				File ctrl = getCtrlFile(f);
				if (ctrl != null) ctrl.delete();

			}
			else if (getAfterTransfert().startsWith("move:")) {
				String d = computFileName(getAfterTransfert().substring(5));
				File dest = new File(d);
				if (!dest.exists()) dest.mkdirs();
				FileUtility.CopyFile(f, dest);
				f.delete();
				File ctrl = getCtrlFile(f);
				if (ctrl != null) {
					FileUtility.CopyFile(ctrl, dest);
					ctrl.delete();
				}
			}
		}
		else {
			f.delete();
			File ctrl = getCtrlFile(f);
			if (ctrl != null) ctrl.delete();
		}
		printDebug(getSenderName() + ": file " + f.getName() + " processed.");
		logtx.info("PUT " + f.getName() + " (" + sz + " bytes) to " + getDestination());
		// -------------------------------------------------------------------------------------------
		if (!StringUtility.isEmpty(controlFile)) {
			String cf = f.getName();
			int dot = cf.lastIndexOf('.');
			if (dot > 0) cf = cf.substring(0, dot);
			cf = cf + controlFile;
			File ct = new File(System.getProperty("java.io.tmpdir"), cf);
			boolean b = ct.createNewFile();
			printDebug(getSenderName() + ": ctrl-file " + ct + " created: " + b);
			if (b) {
				try {
					put(ct);
					logtx.info("PUT CTRL-FILE " + ct.getName() + " to " + getDestination());
				}
				finally {
					ct.delete();
				}
			}
		}
	}
	
	// The separator added to the base path stops a sibling with a longer name from matching. For
	// example "/in/abc/f" does not start with "/in/ab/". Canonical paths also resolve ".." and
	// symbolic links before the comparison.
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		if (base == null) return false;
		String b = base.getCanonicalPath();
		if (!b.endsWith(File.separator)) b = b + File.separator;
		return file.getCanonicalPath().startsWith(b);
	}
	
}
