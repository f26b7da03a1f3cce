/*
 * Stand-in for the lpdspooler library (org.simoes.lpd), which no registry serves: a small RFC 1179
 * implementation written from the calls of zenvizo.tools.LpdServer. Not the original library.
 */
package org.simoes.lpd.common;

/** The control file of a job, with its parsed command lines. */
public class ControlFile extends DataFile {
	private ControlFileCommands controlFileCommands;

	public ControlFileCommands getControlFileCommands() {
		return controlFileCommands;
	}

	public void setControlFileCommands(byte[] contents) {
		controlFileCommands = new ControlFileCommands(contents);
	}
}
