package zenvizo.license;

import zenvizo.util.ClassVersion;

/**
 * Configuration du serveur de licences (license.xml).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class LicenseServerConfig {
}
