/*
 * Holds the latest message passed to processMessage, overwriting the previous one each time.
 */
package zenvizo.tools;

import zenvizo.util.ClassVersion;

/**
 * Base of the JSch clients: keeps the last message that their SshLogger hands on, so that an
 * error can tell what the SSH library said last.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshClient {
	protected String lastMessage;

	public void processMessage(String message) {
		lastMessage = message;
	}

}
