package zenvizo.scheduler;

import java.util.ArrayList;
import zenvizo.util.ClassVersion;

/**
 * Configuration du planificateur (scheduler.xml) : groupes et d&#233;clencheurs.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class QuartzServerConfig {
	TriggerEntry[] trigger;
	TriggerGroupEntry[] triggerGroup;

	public TriggerEntry[] getTrigger() {
		return trigger;
	}

	public void setTrigger(TriggerEntry[] trigger) {
		this.trigger = trigger;
	}

	public TriggerGroupEntry[] getTriggerGroup() {
		return triggerGroup;
	}

	public void setTriggerGroup(TriggerGroupEntry[] triggerGroup) {
		this.triggerGroup = triggerGroup;
	}

	/**
	 * D&#233;clencheurs du groupe, ou null s'il n'en a aucun.
	 */
	public TriggerEntry[] getTrigger(String group) {
		ArrayList<TriggerEntry> l = new ArrayList<TriggerEntry>();
		for (int i = 0; trigger != null && i < trigger.length; i++) {
			if (group.equals(trigger[i].getGroup()))
				l.add(trigger[i]);
		}
		return l.isEmpty() ? null : l.toArray(new TriggerEntry[l.size()]);
	}

	public TriggerEntry getTrigger(String name, String group) {
		for (int i = 0; trigger != null && i < trigger.length; i++) {
			if (name.equals(trigger[i].getName()) && group.equals(trigger[i].getGroup()))
				return trigger[i];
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
		for (int i = 0; trigger != null && i < trigger.length; i++) {
			if (!name.equals(trigger[i].getName()) || !te.getGroup().equals(trigger[i].getGroup()))
				l.add(trigger[i]);
		}
		if (op == 1 || op == 2)
			l.add(te);
		trigger = l.toArray(new TriggerEntry[l.size()]);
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
		if (op == 1 || op == 2)
			l.add(tge);
		triggerGroup = l.toArray(new TriggerGroupEntry[l.size()]);
	}
}
