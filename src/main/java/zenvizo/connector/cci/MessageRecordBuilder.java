/*
 * Interface for records that accept the raw data they were extracted from.
 */
package zenvizo.connector.cci;

import zenvizo.util.ClassVersion;

/**
 * Un enregistrement qui garde les donn&#233;es brutes dont il est extrait.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface MessageRecordBuilder {
	void setRaw(Object raw);
}
