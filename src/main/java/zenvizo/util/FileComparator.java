/*
 * Orders file names found in dir, either by the names' own text or by the last-modified time of
 * dir/name. getType chooses the mode from an order text.
 */
package zenvizo.util;

import java.io.File;
import java.util.Comparator;

/**
 * Compare des noms de fichiers d'un r&#233;pertoire : par nom (0 ascendant, 1 descendant) ou par date de
 * modification (2 descendant, 3 ascendant).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class FileComparator implements Comparator<String> {
	private File dir;
	private int type;

	public FileComparator(File dir, int type) {
		this.dir = dir;
		this.type = type;
	}

	/**
	 * "name", "name asc", "name desc", "date", "date asc", "date desc" ; "date" seul vaut "date asc".
	 */
	public static int getType(String order) {
		String o = order.trim().toLowerCase();
		// Any text not starting with "date" sorts by name, and a trailing "desc" switches to 1 or
		// 2. Example: "Date Desc" is lowercased to "date desc", which gives 3 and then 2.
		int type = o.startsWith("date") ? 3 : 0;
		if (o.endsWith("desc")) type = (type == 3 ? 2 : 1);
		return type;
	}

	public int compare(String a, String b) {
		switch (type) {
		case 1:
			return b.compareTo(a);
		case 2:
			// File.lastModified returns 0 for a missing file, so missing names sort as the oldest.
			return Long.compare(new File(dir, b).lastModified(), new File(dir, a).lastModified());
		case 3:
			return Long.compare(new File(dir, a).lastModified(), new File(dir, b).lastModified());
		default:
			return a.compareTo(b);
		}
	}
}
