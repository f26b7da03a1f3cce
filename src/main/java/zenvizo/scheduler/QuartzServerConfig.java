/*
 * Scheduler configuration held as three arrays with bean accessors, plus lookups and edits. Plain
 * and cron triggers sit in separate arrays, but all() joins them so every lookup sees both kinds.
 * changeTrigger rebuilds both arrays, placing each entry by its runtime type.
 */
package zenvizo.scheduler;

import java.util.ArrayList;
import zenvizo.util.ClassVersion;

/**
 * Configuration du planificateur (scheduler.xml) : groupes, d&#233;clencheurs cron et autres d&#233;clencheurs.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class QuartzServerConfig {
	TriggerEntry[] trigger;
	CronTriggerEntry[] cronTrigger;
	TriggerGroupEntry[] triggerGroup;

	public TriggerEntry[] getTrigger() {
		return trigger;
	}

	public void setTrigger(TriggerEntry[] trigger) {
		this.trigger = trigger;
	}

	public CronTriggerEntry[] getCronTrigger() {
		return cronTrigger;
	}

	public void setCronTrigger(CronTriggerEntry[] cronTrigger) {
		this.cronTrigger = cronTrigger;
	}

	public TriggerGroupEntry[] getTriggerGroup() {
		return triggerGroup;
	}

	public void setTriggerGroup(TriggerGroupEntry[] triggerGroup) {
		this.triggerGroup = triggerGroup;
	}

	// tous les declencheurs, cron compris
	ArrayList<TriggerEntry> all() {
		// Plain triggers come before cron ones, and a null array counts as empty.
		ArrayList<TriggerEntry> l = new ArrayList<TriggerEntry>();
		for (int i = 0; trigger != null && i < trigger.length; i++)
			l.add(trigger[i]);
		for (int i = 0; cronTrigger != null && i < cronTrigger.length; i++)
			l.add(cronTrigger[i]);
		return l;
	}

	/**
	 * D&#233;clencheurs du groupe, ou null s'il n'en a aucun.
	 */
	public TriggerEntry[] getTrigger(String group) {
		ArrayList<TriggerEntry> l = new ArrayList<TriggerEntry>();
		for (TriggerEntry te : all()) {
			if (group.equals(te.getGroup()))
				l.add(te);
		}
		// Returns null, not an empty array, when nothing matches. group must not be null, since
		// equals is called on it.
		return l.isEmpty() ? null : l.toArray(new TriggerEntry[l.size()]);
	}

	public TriggerEntry getTrigger(String name, String group) {
		for (TriggerEntry te : all()) {
			// Returns the first match on both name and group, searching plain triggers before cron
			// ones.
			if (name.equals(te.getName()) && group.equals(te.getGroup()))
				return te;
		}
		return null;
	}

	public TriggerGroupEntry getTriggerGroup(String name) {
		for (int i = 0; triggerGroup != null && i < triggerGroup.length; i++) {
			if (name.equals(triggerGroup[i].getName()))
				return triggerGroup[i];
		}
		return null;
	}

	/**
	 * Modifie les d&#233;clencheurs : op 1 ajoute, 2 remplace, 3 supprime celui du m&#234;me nom et groupe.
	 */
	public void changeTrigger(String name, int op, TriggerEntry te) {
		ArrayList<TriggerEntry> l = new ArrayList<TriggerEntry>();
		ArrayList<CronTriggerEntry> cl = new ArrayList<CronTriggerEntry>();
		for (TriggerEntry t : all()) {
			// Every entry with this name and te's group is dropped, so te is needed even for
			// removal. Op 1 and op 2 then append te, so adding never duplicates. Any other op,
			// such as 3, only removes: op 3 with name n and a te in group g deletes n/g.
			if (!name.equals(t.getName()) || !te.getGroup().equals(t.getGroup()))
				add(t, l, cl);
		}
		if (op == 1 || op == 2)
			add(te, l, cl);
		// Both arrays are replaced and are never null after this call, though either may be empty.
		// A replaced entry moves to the end of its array.
		trigger = l.toArray(new TriggerEntry[l.size()]);
		cronTrigger = cl.toArray(new CronTriggerEntry[cl.size()]);
	}

	/**
	 * The runtime type decides the array, so a CronTriggerEntry always lands among the cron
	 * triggers.
	 */
	static void add(TriggerEntry te, ArrayList<TriggerEntry> l, ArrayList<CronTriggerEntry> cl) {
		if (te instanceof CronTriggerEntry)
			cl.add((CronTriggerEntry) te);
		else
			l.add(te);
	}

	/**
	 * Modifie les groupes : op 1 ajoute, 2 remplace, 3 supprime celui du m&#234;me nom.
	 */
	public void changeTriggerGroup(String name, int op, TriggerGroupEntry tge) {
		ArrayList<TriggerGroupEntry> l = new ArrayList<TriggerGroupEntry>();
		for (int i = 0; triggerGroup != null && i < triggerGroup.length; i++) {
			if (!name.equals(triggerGroup[i].getName()))
				l.add(triggerGroup[i]);
		}
		// As in changeTrigger, op 1 and op 2 both drop same-named groups and then append tge; any
		// other op only removes.
		if (op == 1 || op == 2)
			l.add(tge);
		triggerGroup = l.toArray(new TriggerGroupEntry[l.size()]);
	}
}
