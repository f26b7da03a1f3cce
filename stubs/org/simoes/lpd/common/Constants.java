/*
 * Stand-in for the lpdspooler library (org.simoes.lpd), which no registry serves: a small RFC 1179
 * implementation written from the calls of zenvizo.tools.LpdServer. Not the original library.
 */
package org.simoes.lpd.common;

public class Constants {
	/** Positive acknowledgement: one zero byte. */
	public static final int ACK = 0;
}
