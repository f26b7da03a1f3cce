/*
 * Interface giving the running process's name and identifier to code that looks it up.
 */
package zenvizo.process;

import zenvizo.util.ClassVersion;

/**
 * The running process, as the engine binds it in JNDI (java:comp/env/services/processRuntime).
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface ProcessRuntime {
	public String getProcessName();

	public String getProcessId();
}
