/*
 * Step applied to each message before it is sent, set through messageToProcess; its toString() is
 * kept as pre-processing information.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;

import zenvizo.util.ClassVersion;

/**
 * Traitement appliqu&#233; &#224; chaque message avant son envoi (propri&#233;t&#233; messageToProcess) ; son
 * toString() est gard&#233; comme information de pr&#233;-traitement.
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface MessageProcessor {
	void messageProcessed(File f) throws IOException;
}
