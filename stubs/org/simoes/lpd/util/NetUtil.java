/*
 * Stand-in for the lpdspooler library (org.simoes.lpd), which no registry serves: a small RFC 1179
 * implementation written from the calls of zenvizo.tools.LpdServer. Not the original library.
 */
package org.simoes.lpd.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.simoes.lpd.common.Constants;

public class NetUtil {

	/** Reads a command line up to and including its LF (or the end of the stream). */
	public byte[] readCommand(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = is.read()) != -1) {
			out.write(c);
			if (c == '\n')
				break;
		}
		return out.toByteArray();
	}

	/** Reads the next receive-job subcommand line and acknowledges it. */
	public byte[] readNextInput(InputStream is, OutputStream os) throws IOException {
		byte[] line = readCommand(is);
		if (line.length == 0)
			throw new IOException("connection closed by the client");
		ack(os);
		return line;
	}

	/** Reads a control file, which ends with a zero byte, and acknowledges it. */
	public byte[] readControlFile(InputStream is, OutputStream os) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = is.read()) > 0)
			out.write(c);
		if (c == -1)
			throw new IOException("control file not terminated");
		ack(os);
		return out.toByteArray();
	}

	/** Reads a data file of unknown size: everything up to the end of the stream. */
	public byte[] readPrintFile(InputStream is, OutputStream os) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1)
			out.write(buf, 0, n);
		byte[] data = out.toByteArray();
		if (data.length > 0 && data[data.length - 1] == 0) {
			byte[] trimmed = new byte[data.length - 1];
			System.arraycopy(data, 0, trimmed, 0, trimmed.length);
			data = trimmed;
		}
		return data;
	}

	/** Reads a data file of the given size, then its terminating zero byte, and acknowledges it. */
	public byte[] readPrintFile(InputStream is, OutputStream os, int size) throws IOException {
		byte[] data = new byte[size];
		int off = 0;
		while (off < size) {
			int n = is.read(data, off, size - off);
			if (n == -1)
				throw new IOException("data file truncated at " + off + " of " + size + " bytes");
			off += n;
		}
		if (is.read() != 0)
			throw new IOException("data file not terminated");
		ack(os);
		return data;
	}

	private void ack(OutputStream os) throws IOException {
		os.write(Constants.ACK);
		os.flush();
	}
}
