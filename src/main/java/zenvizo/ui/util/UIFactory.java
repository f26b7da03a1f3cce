package zenvizo.ui.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import zenvizo.util.ClassVersion;

/**
 * Outils de l'interface : cha&#238;nes.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class UIFactory {

	/** @return true pour null ou une cha&#238;ne faite de blancs */
	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** @return les mots de s, s&#233;par&#233;s par des virgules ou des blancs */
	public static String[] tokenize(String s) {
		ArrayList<String> l = new ArrayList<String>();
		StringTokenizer t = new StringTokenizer(s, ", \t\r\n");
		while (t.hasMoreTokens())
			l.add(t.nextToken());
		return l.toArray(new String[l.size()]);
	}
}
