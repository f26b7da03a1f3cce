/*
 * Plug-in contract: the caller configures it from its definition and gives it a data engine, then
 * calls transform, which may fill the given output or return a new one.
 */
package zenvizo.transform;

import zenvizo.record.cci.DataEngine;
import zenvizo.util.ClassVersion;

/**
 * Plug-in de transformation d'un process : configur&#233; par sa {@link TransformerDefinition}, il transforme
 * l'objet d'entr&#233;e vers l'objet de sortie.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface Transformer {

	void configure(TransformerDefinition def);

	void setDataEngine(DataEngine dataEngine);

	/**
	 * @return la sortie produite (l'objet de sortie donn&#233; ou un nouvel objet)
	 */
	Object transform(Object input, Object output);
}
