/*
 * Base for exec-request commands: subclasses turn the text given to executeCommand into a reply,
 * and may use the stored server, which can be null.
 */
package zenvizo.tools;

import zenvizo.util.ClassVersion;

/**
 * A command run by the SSH server for an exec request: its text in, its reply out.
 */
@ClassVersion(date="15/12/2026", reason="new")
public abstract class SshAbstractCommand {
	protected String command;
	protected SshServer sshServer;

	public SshAbstractCommand(String command, SshServer sshServer) {
		this.command = command;
		this.sshServer = sshServer;
	}

	public abstract String executeCommand(String command);
}
