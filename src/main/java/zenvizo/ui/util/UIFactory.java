/*
 * Static UI helpers: a message dialog and two string utilities.
 */
package zenvizo.ui.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import zenvizo.util.ClassVersion;

/**
 * Fabrique de bo&#238;tes de dialogue, et outils de l'interface sur les cha&#238;nes.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class UIFactory {

	/** Modal message box, one line per element of lines; type is a JOptionPane message type. */
	public static void MessageBox(JFrame owner, String title, String[] lines, int type) {
		// An array message makes JOptionPane show one element per line; the call blocks until the
		// dialog closes.
		JOptionPane.showMessageDialog(owner, lines, title, type);
	}

	/** @return true pour null ou une cha&#238;ne faite de blancs */
	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** @return les mots de s, s&#233;par&#233;s par des virgules ou des blancs */
	public static String[] tokenize(String s) {
		ArrayList<String> l = new ArrayList<String>();
		// Commas, blanks, tabs and line breaks all separate, and runs of them give no empty
		// tokens, e.g. "a, b\nc" gives a, b, c; a null s throws.
		StringTokenizer t = new StringTokenizer(s, ", \t\r\n");
		while (t.hasMoreTokens())
			l.add(t.nextToken());
		return l.toArray(new String[l.size()]);
	}
}
