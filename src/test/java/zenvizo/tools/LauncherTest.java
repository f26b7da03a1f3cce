/*
 * Starts Launcher on a script under zenvizo.home/bin and checks three things: that it succeeds,
 * that the -p value reached the script as its first argument, and that a success dialog appears.
 * The test is skipped without a display and clears zenvizo.home afterwards.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs a display: CI runs the build under xvfb-run. */
class LauncherTest {
	@TempDir
	Path home;

	@Test
	void runsTheScriptOfHomeBinAndShowsTheSuccessBox() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		File bin = home.resolve("bin").toFile();
		bin.mkdirs();
		File marker = home.resolve("ran").toFile();
		File script = new File(bin, "start.sh");
		// The script writes its first argument into marker, which is how the test sees what -p
		// passed.
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" > " + marker.getAbsolutePath() + "\n");
		script.setExecutable(true);
		System.setProperty("zenvizo.home", home.toString());
		try {
			Launcher launcher = new Launcher(new String[] { "-c", "start.sh", "-p", "hello", "-t", "starting", "-o", "started" }, false);
			launcher.start();
			// The launcher is started and joined for at most 10 000 ms before its result is
			// checked.
			launcher.join(10000);
			assertTrue(launcher.hasSucceeded());
			assertEquals("hello", Files.readString(marker.toPath()).trim());
			JDialog box = null;
			// Polls up to 50 times at 100 ms, about 5 seconds, for a showing JDialog other than
			// the progress bar, since the box may appear only after the launcher finishes.
			for (int i = 0; i < 50 && box == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && !(w instanceof LaunchServerProgressBarFrame))
						box = (JDialog) w;
			}
			assertNotNull(box, "success box shown");
			// Every window is disposed so that no dialog outlives the test.
			for (Window w : Window.getWindows())
				w.dispose();
		} finally {
			System.clearProperty("zenvizo.home");
		}
	}
}
