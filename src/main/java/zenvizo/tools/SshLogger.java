/*
 * Implements the JSch Logger interface. Each message at or above the threshold is built from
 * optional date, header, module name, instance hash, caller location and level name, then sent to
 * log4j or to a PrintWriter that defaults to System.err. The DEBUG_HI threshold sits below every
 * JSch level, adds the caller's file and line, and prints a filtered call stack through the inner
 * Trace class. After the level check, the raw message is also passed to SshClient.processMessage
 * when a client is set, except for the dropped known-hosts warning.
 */
package zenvizo.tools;

import com.jcraft.jsch.Logger;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import zenvizo.util.StringUtility;

public class SshLogger implements Logger {
	/**
	 * Lower than JSch's DEBUG (0), so as a threshold it enables every level and turns on caller
	 * location and stack traces.
	 */
	public static final int DEBUG_HI = -1;

	/**
	 * As a threshold no level reaches it, so nothing is written, although messages still reach
	 * sshClient.
	 */
	public static int NONE = Integer.MAX_VALUE;

	PrintWriter debugWriter = new PrintWriter(System.err, true);

	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Level prefixes, filled in the no-argument constructor; every other constructor calls this()
	 * first so the map is never empty.
	 */
	Hashtable<Integer, String> name = new Hashtable<Integer, String>();

	/**
	 * JSch's WARN, so DEBUG and INFO are dropped by default.
	 */
	int level = WARN;

	boolean displayDate = true;
	boolean displayId = false;
	String header;
	String moduleName;

	SshClient sshClient;
	
	/**
	 * Used only when useLog4j is true.
	 */
	org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger("sshtunneling");

	boolean useLog4j;

	public SshLogger(SshClient sshClient, boolean displayDate) {
		this();
		this.sshClient = sshClient;
		this.displayDate = displayDate;
	}

	public SshLogger(SshClient sshClient) {
		this();
		this.sshClient = sshClient;
	}

	public SshLogger() {
		name.put(DEBUG_HI, "DEBUG_HI: ");
		name.put(DEBUG, "DEBUG: ");
		name.put(INFO, "INFO: ");
		name.put(WARN, "WARN: ");
		name.put(ERROR, "ERROR: ");
		name.put(FATAL, "FATAL: ");
	}

	public SshLogger(int level) {
		this();
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isUseLog4j() {
		return useLog4j;
	}

	public void setUseLog4j(boolean useLog4j) {
		this.useLog4j = useLog4j;
	}

	public org.apache.log4j.Logger getLog4j() {
		return log4j;
	}

	public void setLog4j(org.apache.log4j.Logger log4j) {
		this.log4j = log4j;
	}

	public PrintWriter getDebugWriter() {
		return debugWriter;
	}

	public void setDebugWriter(PrintWriter debugWriter) {
		this.debugWriter = debugWriter;
	}

	public boolean isDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(boolean displayDate) {
		this.displayDate = displayDate;
	}

	public boolean isDisplayId() {
		return displayId;
	}

	public void setDisplayId(boolean displayId) {
		this.displayId = displayId;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * With the default WARN threshold, WARN, ERROR and FATAL pass, while DEBUG and INFO are
	 * dropped.
	 */
	public boolean isEnabled(int level) {
		return level >= this.level;
	}

	@Override
	public void log(int level, String message) {
		//
		// remove message "Permanently added 'host.example' (RSA) to the list of known hosts."
		//
		if (level == WARN && message.startsWith("Permanently added") && message.endsWith(") to the list of known hosts."))
			return;

		if (isEnabled(level)) {
			StringBuilder sb = new StringBuilder();
			if (displayDate)
				sb.append(sdf.format(new Date()) + " - ");
			if (! StringUtility.isEmpty(header))
				sb.append(header).append(" ");
			if (! StringUtility.isEmpty(moduleName))
				sb.append(moduleName).append(" ");
			if (displayId)
				sb.append(hashCode() + " - ");

			// The threshold, not the message level, decides; index 2 is the frame two calls above
			// this method, with 1 as the fallback for short stacks.
			if (this.level < DEBUG) {	// DEBUG_HI
				try {
					Exception ex = new Exception();
					StackTraceElement ste;		
					if (ex.getStackTrace().length > 2)
						ste = ex.getStackTrace()[2];
					else if (ex.getStackTrace().length > 1)
						ste = ex.getStackTrace()[1];
					else
						ste = null;
					if (ste != null) {
						String msg = ste.getFileName()+":"+ste.getLineNumber();
						sb.append(" "+msg+" ");
					}
				}
				catch (Exception e) {}
			}
			
			if (!useLog4j)
				sb.append(name.get(new Integer(level)));
			sb.append(message);

			Trace tr = null;
			// The Trace's stack is captured here, inside log, which is why its printer skips frame
			// 0.
			if (this.level == DEBUG_HI) {
				tr = new Trace(sb.toString());
			}

			if (useLog4j) {
				// Levels outside the six cases are built but not written to log4j.
				switch (level) {
				case DEBUG_HI:
				case DEBUG:
					log4j.debug(sb.toString());
					break;
				case INFO:
					log4j.info(sb.toString());
					break;
				case WARN:
					log4j.warn(sb.toString());
					break;
				case ERROR:
					log4j.error(sb.toString());
					break;
				case FATAL:
					log4j.fatal(sb.toString());
					break;
				}
			}
			else {
				if (tr != null)
					tr.printStackTrace(debugWriter);
				else
					debugWriter.println(sb.toString());
			}
		}

		// Runs whatever the threshold, so the client sees messages that are filtered out of the
		// log.
		if (sshClient != null)
			sshClient.processMessage(message);
	}

	// prints the message with a call stack that skips library frames
	class Trace extends Exception {

		Trace(String msg) {
			super(msg);
		}

		@Override
		public String toString() {
			// Returning only the message keeps the first printed line free of the exception class
			// name.
			return getMessage();
		}

		@Override
		public void printStackTrace(PrintWriter s) {
			// Locking the writer keeps the lines of one trace together when several threads log at
			// once.
			synchronized (s) {
				s.println(this);
				StackTraceElement[] ste = getStackTrace();
				for (int i = 1; i < ste.length; i++) {
					// Frames from sun., org., javax. and java. packages are skipped, which also
					// hides JSch and log4j frames.
					if (ste[i].toString().startsWith("sun.") ||
						ste[i].toString().startsWith("org.") ||
						ste[i].toString().startsWith("javax.") ||
						ste[i].toString().startsWith("java.") )
						continue;
					s.println("\tat " + ste[i]);
				}
			}
		}
	}

	public String getModuleName() {
	  return moduleName;
	}

	public void setModuleName(String moduleName) {
	  this.moduleName = moduleName;
	}

}
