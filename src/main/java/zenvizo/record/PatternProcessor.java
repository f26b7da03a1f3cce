package zenvizo.record;

import zenvizo.util.ClassVersion;

/**
 * Base des assembleurs qui suivent un motif donn&#233; par les attributs des &#233;l&#233;ments.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class PatternProcessor extends ProcessorBase {
}
