/*
 * Checks that a Dump, with the monitor switched on by a system property, writes process and thread
 * CPU figures to logs/monitor-dump.log under a temporary zenvizo.base. A worker thread records one
 * CPU-bound execution for procT through Recorder. The dump is then triggered and its log read.
 * Reading the figures for the dump resets the process counters.
 */
package zenvizo.monitor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DumpTest {
	@TempDir
	Path tmp;

	/**
	 * A busy loop with arithmetic, so the thread spends CPU time for ms milliseconds rather than
	 * sleeping.
	 */
	static void burn(long ms) {
		double x = 0;
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			x += Math.sqrt(x + 1);
	}

	@Test
	void dumpsProcessAndThreadCpuWhenTheMonitorIsOn() throws Exception {
		File base = tmp.toFile();
		new File(base, "apps/procT/META-INF").mkdirs();
		Files.writeString(new File(base, "apps/procT/META-INF/process.xml").toPath(), "<process/>");
		new File(base, "logs").mkdirs();
		new File(base, "conf").mkdirs();
		String oldBase = System.setProperty("zenvizo.base", base.getPath());
		System.setProperty("zenvizo.server.started-external-systems", "ZenvizoMonitor");
		try {
			Thread t = new Thread(() -> {
				Recorder.startExecCpuCount("procT");
				burn(200);
				Recorder.endExecCpuCount("procT");
			}, "procT_worker");
			t.start();
			t.join();
			assertEquals(1, Recorder.getProcessCpu("procT").getExecutions());
			assertTrue(Recorder.getProcessCpu("procT").getExecCpu() > 0);

			Dump d = new Dump();
			d.start();
			d.triggerDump(0f);
			File log = new File(base, "logs/monitor-dump.log");
			// Waits up to 50 × 100 ms for the log file, then a further 200 ms so the dump has
			// finished writing before close.
			for (int i = 0; i < 50 && !log.exists(); i++)
				Thread.sleep(100);
			Thread.sleep(200);
			d.close();
			String s = Files.readString(log.toPath());
			assertTrue(s.startsWith("MONITOR DUMP"), s);
			// The decimal separator may be a dot or a comma depending on locale, and the last
			// column is the single recorded execution.
			assertTrue(s.matches("(?s).*\nprocT +\\d+ ms 100[.,]00 % +1\n.*"), s);
			assertTrue(s.contains("Thread count :"), s);
			// Reading the process figures for the dump starts a new period.
			assertEquals(0, Recorder.getProcessCpu("procT").getExecutions());
		} finally {
			System.clearProperty("zenvizo.server.started-external-systems");
			// Puts back the previous zenvizo.base, or removes it if there was none, so other tests
			// see their own base.
			if (oldBase == null) System.clearProperty("zenvizo.base"); else System.setProperty("zenvizo.base", oldBase);
		}
	}
}
