/*
 * Message body held as a byte array and read in order: readPos moves forward on each readBytes
 * call, and the no-argument form starts with an empty body.
 */
package zenvizo.jms;

import zenvizo.util.ClassVersion;

/**
 * Un message JMS binaire du syst&#232;me de fichiers : son corps est &#233;crit puis lu en octets.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class FSBytesMessage {
	byte[] body = new byte[0];
	int readPos;

	public FSBytesMessage() {
	}

	public FSBytesMessage(byte[] body) {
		this.body = body;
	}

	public long getBodyLength() {
		return body.length;
	}

	/** Lit la suite du corps dans value ; @return le nombre d'octets lus, -1 &#224; la fin du corps */
	public int readBytes(byte[] value) {
		if (readPos >= body.length)
			return -1;
		// Example: a 10-byte body read with a 4-byte buffer returns 4, 4, 2, then -1. Buffer bytes
		// beyond n are left unchanged.
		int n = Math.min(value.length, body.length - readPos);
		System.arraycopy(body, readPos, value, 0, n);
		readPos += n;
		return n;
	}
}
