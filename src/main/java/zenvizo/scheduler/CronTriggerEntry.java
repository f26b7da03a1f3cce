/*
 * A trigger entry that adds a cron expression, kept as given without parsing. The full constructor
 * sets the inherited fields directly and leaves description and dataMap null; the empty one allows
 * filling through setters.
 */
package zenvizo.scheduler;

import zenvizo.util.ClassVersion;

/**
 * D&#233;clencheur cron du planificateur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class CronTriggerEntry extends TriggerEntry {
	String cronExpression;

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public CronTriggerEntry() {
	}

	public CronTriggerEntry(String name, String group, String jobName, String jobGroup, String cronExpression) {
		this.name = name;
		this.group = group;
		this.jobName = jobName;
		this.jobGroup = jobGroup;
		this.cronExpression = cronExpression;
	}
}
