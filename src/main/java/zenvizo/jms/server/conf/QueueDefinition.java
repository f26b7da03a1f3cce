/*
 * Plain configuration bean for one queue: each field is written by its setter and read back by its
 * getter, with no checks or conversions in between. The trigger settings come in two parallel
 * groups, one plain and one suffixed TTL, with the same shape field for field; nothing here links
 * the two, so each reader picks the group it needs. Unset fields keep Java defaults: null for the
 * strings and writeComplete, 0 for both backup counts, false for outputOnly.
 */
package zenvizo.jms.server.conf;

import zenvizo.util.ClassVersion;

/**
 * D&#233;finition d'une file JeeFS et de ses d&#233;clencheurs de nettoyage.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class QueueDefinition {
	/**
	 * Fields are package-private, so code in this package can read them without going through the
	 * getters.
	 */
	String name;
	String path;
	/**
	 * Kept as raw text; nothing in this class validates the value.
	 */
	String onAcknowledge;
	String onExpiration;
	boolean outputOnly;
	/**
	 * Null until set, so readers must handle a queue that has no write-complete action.
	 */
	WriteComplete writeComplete;
	/**
	 * The action is only text here; its meaning is decided by whatever code reads it.
	 */
	String triggerAction;
	String triggerCronExpr;
	/**
	 * The day count is held as a string, so callers parse it themselves and must cope with null or
	 * non-numeric text.
	 */
	String triggerNumberOfDays;
	String triggerFileFilter;
	String triggerZipPath;
	/**
	 * Held as an int, unlike the day count; when it is never set it reads as 0, the same as an
	 * explicit 0.
	 */
	int triggerNumberOfBackups;
	/**
	 * Start of the TTL group, which repeats the trigger fields above one for one and is read
	 * separately from them.
	 */
	String triggerActionTTL;
	String triggerCronExprTTL;
	String triggerNumberOfDaysTTL;
	String triggerFileFilterTTL;
	String triggerZipPathTTL;
	int triggerNumberOfBackupsTTL;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getOnAcknowledge() {
		return onAcknowledge;
	}

	public void setOnAcknowledge(String onAcknowledge) {
		this.onAcknowledge = onAcknowledge;
	}

	public String getOnExpiration() {
		return onExpiration;
	}

	public void setOnExpiration(String onExpiration) {
		this.onExpiration = onExpiration;
	}

	public boolean getOutputOnly() {
		return outputOnly;
	}

	public void setOutputOnly(boolean outputOnly) {
		this.outputOnly = outputOnly;
	}

	public WriteComplete getWriteComplete() {
		return writeComplete;
	}

	public void setWriteComplete(WriteComplete writeComplete) {
		this.writeComplete = writeComplete;
	}

	public String getTriggerAction() {
		return triggerAction;
	}

	public void setTriggerAction(String triggerAction) {
		this.triggerAction = triggerAction;
	}

	public String getTriggerCronExpr() {
		return triggerCronExpr;
	}

	public void setTriggerCronExpr(String triggerCronExpr) {
		this.triggerCronExpr = triggerCronExpr;
	}

	public String getTriggerNumberOfDays() {
		return triggerNumberOfDays;
	}

	public void setTriggerNumberOfDays(String triggerNumberOfDays) {
		this.triggerNumberOfDays = triggerNumberOfDays;
	}

	public String getTriggerFileFilter() {
		return triggerFileFilter;
	}

	public void setTriggerFileFilter(String triggerFileFilter) {
		this.triggerFileFilter = triggerFileFilter;
	}

	public String getTriggerZipPath() {
		return triggerZipPath;
	}

	public void setTriggerZipPath(String triggerZipPath) {
		this.triggerZipPath = triggerZipPath;
	}

	public int getTriggerNumberOfBackups() {
		return triggerNumberOfBackups;
	}

	public void setTriggerNumberOfBackups(int triggerNumberOfBackups) {
		this.triggerNumberOfBackups = triggerNumberOfBackups;
	}

	public String getTriggerActionTTL() {
		return triggerActionTTL;
	}

	public void setTriggerActionTTL(String triggerActionTTL) {
		this.triggerActionTTL = triggerActionTTL;
	}

	public String getTriggerCronExprTTL() {
		return triggerCronExprTTL;
	}

	public void setTriggerCronExprTTL(String triggerCronExprTTL) {
		this.triggerCronExprTTL = triggerCronExprTTL;
	}

	public String getTriggerNumberOfDaysTTL() {
		return triggerNumberOfDaysTTL;
	}

	public void setTriggerNumberOfDaysTTL(String triggerNumberOfDaysTTL) {
		this.triggerNumberOfDaysTTL = triggerNumberOfDaysTTL;
	}

	public String getTriggerFileFilterTTL() {
		return triggerFileFilterTTL;
	}

	public void setTriggerFileFilterTTL(String triggerFileFilterTTL) {
		this.triggerFileFilterTTL = triggerFileFilterTTL;
	}

	public String getTriggerZipPathTTL() {
		return triggerZipPathTTL;
	}

	public void setTriggerZipPathTTL(String triggerZipPathTTL) {
		this.triggerZipPathTTL = triggerZipPathTTL;
	}

	public int getTriggerNumberOfBackupsTTL() {
		return triggerNumberOfBackupsTTL;
	}

	public void setTriggerNumberOfBackupsTTL(int triggerNumberOfBackupsTTL) {
		this.triggerNumberOfBackupsTTL = triggerNumberOfBackupsTTL;
	}
}
