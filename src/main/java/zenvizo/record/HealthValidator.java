/*
 * Adds two setters to RecordValidator: one gives the writer that receives remarks, the other sets
 * the inactive mode in which remarks are written instead of the record being rejected.
 */
package zenvizo.record;

import java.io.PrintWriter;

import zenvizo.record.cci.RecordValidator;
import zenvizo.util.ClassVersion;

/**
 * Un {@link RecordValidator} de messages de sant&#233; qui peut &#233;crire ses remarques sur un PrintWriter au
 * lieu de rejeter l'enregistrement (inactif).
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface HealthValidator extends RecordValidator {
	void setPrintWriter(PrintWriter pw);

	void setInactive(boolean inactive);
}
