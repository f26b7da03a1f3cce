/*
 * Serializable holder that pairs a group name, fixed at construction, with an enable flag that can
 * be switched later. A new key starts disabled because the boolean field defaults to false.
 */
package zenvizo.adt.mq.adapter;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * La cl&#233; d'un groupe de messages (KEY_groupe.ser de la jar des d&#233;finitions) et son activation.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ZenvizoMessageKey implements Serializable {
	private static final long serialVersionUID = 1L;

	String groupName;
	boolean enable;

	public ZenvizoMessageKey(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
