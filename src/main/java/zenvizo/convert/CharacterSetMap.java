package zenvizo.convert;

import zenvizo.util.ClassVersion;

/**
 * Le jeu de caract&#232;res des donn&#233;es d'un message, nomm&#233; par sa classe dans les m&#233;ta-donn&#233;es
 * (propri&#233;t&#233; encoding).
 */
@ClassVersion(date="15/12/2026", reason="new")
public interface CharacterSetMap {
	/** @return le nom Java du jeu de caract&#232;res */
	String getCharsetName();
}
