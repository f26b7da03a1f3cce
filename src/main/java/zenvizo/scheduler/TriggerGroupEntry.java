/*
 * Holds a trigger group's name and description as a plain bean with no checks; either field stays
 * null until its setter is called.
 */
package zenvizo.scheduler;

import zenvizo.util.ClassVersion;

/**
 * Groupe de d&#233;clencheurs du planificateur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class TriggerGroupEntry {
	String name;
	String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
