/*
 * Stand-in for the lpdspooler library (org.simoes.lpd), which no registry serves: a small RFC 1179
 * implementation written from the calls of zenvizo.tools.LpdServer. Not the original library.
 */
package org.simoes.lpd.common;

/** A received job: its control file and its data file. */
public class PrintJob {
	private final ControlFile controlFile;
	private final DataFile dataFile;

	public PrintJob(ControlFile controlFile, DataFile dataFile) {
		this.controlFile = controlFile;
		this.dataFile = dataFile;
	}

	/** The job name of the control file (J line), else its number and host. */
	public String getName() {
		String name = controlFile.getControlFileCommands().getJobName();
		return name != null ? name : controlFile.getJobNumber() + "@" + controlFile.getHostName();
	}

	public ControlFile getControlFile() {
		return controlFile;
	}

	public DataFile getDataFile() {
		return dataFile;
	}
}
