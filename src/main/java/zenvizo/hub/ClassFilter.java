/*
 * Content filter built from an agent's classFilter property: accepted returns a non-null value to
 * accept the file, and it may throw.
 */
package zenvizo.hub;

import java.io.File;

import zenvizo.util.ClassVersion;

/**
 * Filtre de contenu d'un agent (propri&#233;t&#233; classFilter) : une valeur non nulle accepte le fichier.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface ClassFilter {
	String accepted(File f) throws Exception;
}
