/*
 * Listener for a Swing Timer that polls a ProgressThread. It does nothing until the job reports
 * finished; then it stops the timer first, so completion runs once. It then optionally disposes
 * the progress window and calls finalizeJob on the event thread, where the Timer fires.
 */
package zenvizo.ui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import zenvizo.util.ClassVersion;

/**
 * Suit un ProgressThread &#224; chaque tic du timer : quand le travail est fini, arr&#234;te le timer,
 * ferme la fen&#234;tre de progression si demand&#233; et appelle finalizeJob().
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ProgressContext implements ActionListener {
	private final ProgressThread job;
	private final Window progressFrame;
	private final Timer timer;
	private final boolean disposeWhenDone;

	public ProgressContext(ProgressThread job, Window progressFrame, Timer timer, boolean disposeWhenDone) {
		this.job = job;
		this.progressFrame = progressFrame;
		this.timer = timer;
		this.disposeWhenDone = disposeWhenDone;
	}

	public void actionPerformed(ActionEvent e) {
		if (!job.hasFinished())
			return;
		timer.stop();
		if (disposeWhenDone)
			progressFrame.dispose();
		job.finalizeJob();
	}
}
