package zenvizo.jms.filter;

import java.io.File;

import zenvizo.util.ClassVersion;

/**
 * Filtre des fichiers &#224; envoyer vers une destination.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface DestinationFileFilter {
	/** @return la valeur qui fait accepter le fichier, null s'il est refus&#233; */
	String accepted(File file);
}
