/*
 * Reads process storage settings from dynamic configuration on each call, with a fixed fallback.
 */
package zenvizo.process;

import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

/**
 * Settings of the process storage.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Storage {

	/**
	 * Duration (ms) over which a storage write is reported as lagging: the dynamic property
	 * process.storage.max-lagging-duration, 60000 when unset or not a number.
	 */
	public static long getLaggingMaxDuration() {
		try {
			return Long.parseLong(DynamicConfigProperties.getProperty("process.storage.max-lagging-duration"));
		}
		catch (Exception x) {
			// Any failure, such as a value that parseLong rejects like "60s", falls back to 60000
			// ms, which is one minute.
			return 60000;
		}
	}
}
