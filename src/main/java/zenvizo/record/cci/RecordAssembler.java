/*
 * Single call that produces output from a record; props carries options, and
 * DomRecordImpl.assemble passes null for both props and container.
 */
package zenvizo.record.cci;

import java.util.Properties;

import zenvizo.util.ClassVersion;

/**
 * Produit des donn&#233;es &#224; partir d'un enregistrement DOM.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface RecordAssembler {
	Object assemble(DomRecord record, Properties props, Object container) throws IllegalArgumentException;
}
