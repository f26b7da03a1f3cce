package zenvizo.ui.util;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import zenvizo.util.ClassVersion;

/**
 * Fabrique de composants et de bo&#238;tes de dialogue.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class UIFactory {

	/** Modal message box, one line per element of lines; type is a JOptionPane message type. */
	public static void MessageBox(JFrame owner, String title, String[] lines, int type) {
		JOptionPane.showMessageDialog(owner, lines, title, type);
	}
}
