package zenvizo.record.cci;

import javax.resource.cci.IndexedRecord;

import zenvizo.util.ClassVersion;

/**
 * Vue en liste d'un enregistrement DOM : ses sous-&#233;l&#233;ments dans l'ordre.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DomIndexedRecord extends DomRecord, IndexedRecord {
	/** Ajoute en fin un &#233;l&#233;ment vide nomm&#233; name. */
	DomData addData(String name);
}
