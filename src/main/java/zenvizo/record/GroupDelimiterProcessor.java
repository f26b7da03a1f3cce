/*
 * Chooses where the next group of parsed data goes. Among an indexed record's sub-records with a
 * given name and, if key is given, that recordKey, it returns the first one not yet touched. If
 * every one is touched, it inserts a cleared copy of the last one right after it.
 */
package zenvizo.record;

import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomMetaData;
import zenvizo.util.ClassVersion;

/**
 * Base du {@link GroupDelimiterParser} : choix du sous-enregistrement &#224; remplir.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class GroupDelimiterProcessor extends ProcessorBase {

	/**
	 * @return le premier sous-enregistrement recName (de recordKey key) de xir qui n'est pas encore
	 *         rempli ; s'ils le sont tous, une copie vid&#233;e du dernier, ajout&#233;e apr&#232;s lui ; null si xir
	 *         n'en a pas
	 */
	DomRecordImpl getEmptySubRecord(DomIndexedRecordImpl xir, String recName, String key, DataEngine de,
			boolean trace) {
		DomRecordImpl last = null;
		int lastIdx = -1;
		for (int i = 0; i < xir.size(); i++) {
			Object o = xir.get(i);
			if (!(o instanceof DomRecordImpl))
				continue;
			DomRecordImpl r = (DomRecordImpl) o;
			// Sub-records without metadata never match, because their recordKey cannot be checked.
			if (!recName.equals(r.getRecordName()) || r.getMetaData() == null
					|| (key != null && !key.equals(r.getMetaData().getRecordKey())))
				continue;
			// Sub-records are filled in order, and an untouched one is always reused before any
			// copy is made.
			if (!r.isTouched())
				return r;
			last = r;
			lastIdx = i;
		}
		if (last == null)
			return null;
		// The copy keeps the last sub-record's structure but has empty leaves and no touched flag,
		// so the caller can fill it as a fresh group.
		DomRecordImpl copy = (DomRecordImpl) last.clone();
		copy.clearValues();
		xir.add(lastIdx + 1, copy);
		DomRecordImpl added = (DomRecordImpl) xir.get(lastIdx + 1);
		added.setMetaData((DomMetaData) last.getMetaData().clone());
		if (trace)
			System.err.println("New sub-record " + key + "/" + recName + " at " + (lastIdx + 1));
		return added;
	}
}
