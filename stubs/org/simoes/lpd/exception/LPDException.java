/*
 * Stand-in for the lpdspooler library (org.simoes.lpd), which no registry serves: a small RFC 1179
 * implementation written from the calls of zenvizo.tools.LpdServer. Not the original library.
 */
package org.simoes.lpd.exception;

public class LPDException extends Exception {
	public LPDException(String message) {
		super(message);
	}

	public LPDException(String message, Exception cause) {
		super(message, cause);
	}
}
