package zenvizo.record;

import zenvizo.util.ClassVersion;

/**
 * Base des parsers de lignes cl&#233;/valeur.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class TupleProcessor extends ProcessorBase {
}
