package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * Ressources du serveur (resources.xml).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Resources {
}
