/*
 * Stand-in for the lpdspooler library (org.simoes.lpd), which no registry serves: a small RFC 1179
 * implementation written from the calls of zenvizo.tools.LpdServer. Not the original library.
 */
package org.simoes.lpd.command;

import java.io.InputStream;
import java.io.OutputStream;

import org.simoes.lpd.exception.LPDException;

/** Handles one daemon command (the first line received on a connection). */
public abstract class CommandHandler {
	protected byte[] command;
	protected InputStream is;
	protected OutputStream os;

	public CommandHandler(byte[] command, InputStream is, OutputStream os) {
		this.command = command;
		this.is = is;
		this.os = os;
	}

	public abstract void execute() throws LPDException;
}
