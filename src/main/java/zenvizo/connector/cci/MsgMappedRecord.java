/*
 * CCI MappedRecord that exposes the MsgIndexedRecord holding its values by position.
 */
package zenvizo.connector.cci;

import javax.resource.cci.MappedRecord;

import zenvizo.util.ClassVersion;

/**
 * Un message vu par nom de champ, sur un {@link MsgIndexedRecord}.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface MsgMappedRecord extends MappedRecord {
	MsgIndexedRecord getIndexedRecord();
}
