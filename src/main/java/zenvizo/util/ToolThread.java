package zenvizo.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Ex&#233;cute le main de l'outil dans le class-loader donn&#233;.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ToolThread extends Thread {
	private final String mainClass;
	private final String[] args;
	private volatile boolean started;

	public ToolThread(ClassLoader loader, String mainClass, String[] args) {
		super("tool-" + mainClass);
		this.mainClass = mainClass;
		this.args = args;
		setContextClassLoader(loader);
		setDaemon(true);
	}

	/** True once the tool's main has returned (or failed): the launcher waits for it. */
	public boolean isStarted() {
		return started;
	}

	public void run() {
		try {
			Method main = Class.forName(mainClass, true, getContextClassLoader()).getMethod("main", String[].class);
			main.invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			started = true;
		}
	}
}
