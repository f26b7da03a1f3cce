package zenvizo.mssante;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Stand-in for the asynchronous MSSante client (a program this project lacks) that JeeboxClient
 * hands over to with its own arguments (-async, or the admin command switch-to-async). It reads the
 * -prop file, says which link to the central server it takes over, and keeps the process up until it
 * is stopped; it opens no link itself.
 */
@ClassVersion(date="15/12/2026", reason="stand-in")
public class AsyncJeeboxClient {
	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < args.length - 1; i++) {
			if ("-prop".equals(args[i])) {
				try (InputStream in = new FileInputStream(StringUtility.parseSystemProperty(args[i + 1]))) {
					p.load(in);
				}
			}
		}
		System.out.println("AsyncJeeboxClient: takes over the link to " + p.getProperty("jeeboxHost") + ":"
				+ p.getProperty("jeeboxPort") + " as " + p.getProperty("jeeboxUser"));
		Thread keeper = new Thread(() -> {
			try {
				Thread.sleep(Long.MAX_VALUE);
			}
			catch (InterruptedException e) {
			}
		}, "AsyncJeeboxClient");
		keeper.setDaemon(false);
		keeper.start();
		keeper.join();
	}
}
