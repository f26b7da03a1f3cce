/*
 * Runs an external command on its own thread and records whether it succeeded. run starts the
 * process with stderr merged into stdout and drains that output, echoing it when debug is set. It
 * then waits for the exit code and sets finished only when the code is 0. Callers start the
 * thread, then poll hasFinished.
 */
package zenvizo.install;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import zenvizo.util.ClassVersion;

/**
 * Ex&#233;cute une commande (script de ${zenvizo.home}/bin et ses param&#232;tres) dans un thread ;
 * hasFinished() devient vrai quand elle s'est termin&#233;e avec le code retour 0.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ServerLauncher extends Thread {
	private final String[] cmd;
	private boolean debug;
	/**
	 * volatile so that a polling thread sees the value written by run.
	 */
	private volatile boolean finished;

	public ServerLauncher(String[] cmd) {
		this.cmd = cmd;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean hasFinished() {
		return finished;
	}

	public void run() {
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// Reading to end of stream stops the process from blocking on a full output pipe
			// before waitFor returns.
			while ((line = out.readLine()) != null) {
				if (debug)
					System.err.println(line);
			}
			int rc = p.waitFor();
			if (debug)
				System.err.println(String.join(" ", cmd) + " : exit code " + rc);
			finished = rc == 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
