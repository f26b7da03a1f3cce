/*
 * Returns the same qualifier it was given, after writing groupName into the recordKey of its
 * record's metadata. A null groupName leaves the qualifier unchanged.
 */
package zenvizo.record;

import zenvizo.connector.data.MessageQualifier;
import zenvizo.util.ClassVersion;

/**
 * Met une d&#233;finition de message lue d'une jar &#224; jour pour son groupe.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Updater {

	/** @return mq, son enregistrement rattach&#233; au groupe groupName (recordKey) s'il est donn&#233; */
	public static MessageQualifier update(MessageQualifier mq, String groupName) {
		if (groupName != null)
			mq.getRecord().getMetaData().setRecordKey(groupName);
		return mq;
	}
}
