package zenvizo.record;

import zenvizo.util.ClassVersion;

/**
 * Le {@link GroupDelimiterParser} des messages de sant&#233; (HL7, HPRIM) : les d&#233;limiteurs de l'en-t&#234;te
 * remplacent ceux des sous-enregistrements.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class HealthDelimiterParser extends GroupDelimiterParser {
}
