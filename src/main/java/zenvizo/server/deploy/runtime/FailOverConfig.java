package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * Configuration de reprise (fail-over.xml).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class FailOverConfig {
}
