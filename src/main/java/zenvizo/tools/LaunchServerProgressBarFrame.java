/*
 * Builds a small dialog, owned by a frame, that shows a translated title and an endless progress
 * bar over the resource background panel; the caller shows it and disposes of it when the wait is
 * over.
 */
package zenvizo.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import zenvizo.ui.BackgroundImagePanel;
import zenvizo.util.ClassVersion;

/**
 * Fen&#234;tre de progression du Launcher : le titre traduit et une barre de progression
 * ind&#233;termin&#233;e sur le fond "background" des ressources.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class LaunchServerProgressBarFrame extends JDialog {

	public LaunchServerProgressBarFrame(JFrame owner, String title) {
		super(owner, Launcher.getResourceString(title));
		BackgroundImagePanel panel = Launcher.CreateBackgroundImagePanel("background");
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		// The title key goes through Launcher.getResourceString twice: once for the window title
		// and once, with "..." added, for the label above the bar.
		panel.add(new JLabel(Launcher.getResourceString(title) + "..."), BorderLayout.NORTH);
		panel.add(bar, BorderLayout.SOUTH);
		setContentPane(panel);
		// The window frame cannot close it, so it stays up until the code that started the wait
		// disposes of it.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(new Dimension(360, 90));
		// Centers the dialog over the owner; with a null owner Swing centers it on the screen.
		setLocationRelativeTo(owner);
	}
}
