package zenvizo.util;

/**
 * Version d'une classe lue dans son annotation ClassVersion : la version est le nombre de dates.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ClassVersionBean {
	private int version;
	private String[] date;

	/**
	 * L&#232;ve ClassNotFoundException pour une classe inconnue ; une classe sans annotation est en
	 * version 0, sans date.
	 */
	public static ClassVersionBean createClassVersionBean(String className, boolean init) throws ClassNotFoundException {
		Class<?> c = Class.forName(className, init, ClassVersionBean.class.getClassLoader());
		ClassVersionBean cvb = new ClassVersionBean();
		ClassVersion cv = c.getAnnotation(ClassVersion.class);
		if (cv != null) {
			cvb.date = cv.date();
			cvb.version = cv.date().length;
		}
		return cvb;
	}

	public int getVersion() {
		return version;
	}

	public String[] getDate() {
		return date;
	}
}
