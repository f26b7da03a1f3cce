/*
 * Finds the files linked to a message, as names relative to the message's directory; set through
 * the agent's fileExtractor property.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;

import zenvizo.util.ClassVersion;

/**
 * Extracteur des fichiers li&#233;s &#224; un message (propri&#233;t&#233; fileExtractor) : noms relatifs au r&#233;pertoire
 * du message.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface LinkExtractor {
	String[] getLinkedFiles(File f) throws IOException;
}
