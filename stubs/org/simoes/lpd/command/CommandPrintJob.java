/*
 * Stand-in for the lpdspooler library (org.simoes.lpd), which no registry serves: a small RFC 1179
 * implementation written from the calls of zenvizo.tools.LpdServer. Not the original library.
 */
package org.simoes.lpd.command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * "Print any waiting jobs" (RFC 1179 5.1). Jobs are handed on as soon as they are received, so no
 * job ever waits and there is nothing to start; the command has no reply.
 */
public class CommandPrintJob extends CommandHandler {
	public CommandPrintJob(byte[] command, InputStream is, OutputStream os) {
		super(command, is, os);
	}

	public void execute() {
	}
}
