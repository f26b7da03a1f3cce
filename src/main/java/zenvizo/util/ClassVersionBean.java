/*
 * Reads a class's @ClassVersion through createClassVersionBean and exposes its dates, with their
 * count as the version. The reasons are not kept.
 */
package zenvizo.util;

/**
 * Historique {@link ClassVersion} d'une classe : sa version est le nombre de dates de l'annotation.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ClassVersionBean {
	String[] date;

	/**
	 * Charge la classe (initialis&#233;e si initialize) par le class-loader du thread; une classe sans
	 * annotation l&#232;ve IllegalArgumentException.
	 */
	public static ClassVersionBean createClassVersionBean(String className, boolean initialize) throws ClassNotFoundException {
		// With initialize false the class is loaded without running its static initializers.
		Class<?> cl = Class.forName(className, initialize, Thread.currentThread().getContextClassLoader());
		ClassVersion cv = cl.getAnnotation(ClassVersion.class);
		if (cv == null)
			throw new IllegalArgumentException(className + " has no @ClassVersion");
		ClassVersionBean cvb = new ClassVersionBean();
		cvb.date = cv.date();
		return cvb;
	}

	public int getVersion() {
		// Example: date = {"a", "b", "c"} gives version 3.
		return date.length;
	}

	public String[] getDate() {
		return date;
	}
}
