/*
 * Record of one agent error or warning, handed to the hub for notification. key joins the module
 * and the message, so repeated reports of the same problem share a key. time is the creation time
 * and interval the agent's errorDelay; the notification becomes due once time + interval has
 * passed.
 */
package zenvizo.hub;

import zenvizo.util.ClassVersion;

/**
 * Erreur ou avertissement d'un agent, remis au hub pour la notification du postmaster : la
 * notification part quand time + interval est d&#233;pass&#233; et que l'agent est toujours en erreur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class AgentError {
	private String key;
	private String module;
	private String type;
	private String message;
	private long time;
	private long interval;
	private Throwable error;

	public AgentError(String module, String type, String message, Throwable error, long interval) {
		// Module "ftp1" with message "x" gives "ftp1:x"; the type and the throwable play no part
		// in it.
		this.key = module + ":" + message;
		this.module = module;
		this.type = type;
		this.message = message;
		this.error = error;
		this.interval = interval;
		this.time = System.currentTimeMillis();
	}

	public String getKey() {
		return key;
	}

	public String getModule() {
		return module;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public long getTime() {
		return time;
	}

	public long getInterval() {
		return interval;
	}

	public Throwable getError() {
		return error;
	}
}
