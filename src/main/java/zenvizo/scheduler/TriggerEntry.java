/*
 * Bean for one scheduler trigger: the name and group that identify it, the name and group of the
 * job it fires, a description and a data map of config properties, each with a plain getter and
 * setter. QuartzServerConfig finds and replaces triggers by name and group alone.
 */
package zenvizo.scheduler;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.util.ClassVersion;

/**
 * D&#233;clencheur du planificateur : nom, groupe, travail et donn&#233;es.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class TriggerEntry {
	String name;
	String group;
	String jobName;
	String jobGroup;
	String description;
	/**
	 * The array is stored and returned as is, so callers share it with this entry.
	 */
	ConfigProperty[] dataMap;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getJobGroup() {
		return jobGroup;
	}

	public void setJobGroup(String jobGroup) {
		this.jobGroup = jobGroup;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ConfigProperty[] getDataMap() {
		return dataMap;
	}

	public void setDataMap(ConfigProperty[] dataMap) {
		this.dataMap = dataMap;
	}
}
