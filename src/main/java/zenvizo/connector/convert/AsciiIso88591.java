/*
 * CharacterSetMap that always names ISO-8859-1, the Java charset that maps each byte 0 to 255 to
 * the character with the same code.
 */
package zenvizo.connector.convert;

import zenvizo.convert.CharacterSetMap;
import zenvizo.util.ClassVersion;

/**
 * Jeu de caract&#232;res des messages : ASCII &#233;tendu ISO-8859-1.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class AsciiIso88591 implements CharacterSetMap {
	@Override
	public String getCharsetName() {
		return "ISO-8859-1";
	}
}
