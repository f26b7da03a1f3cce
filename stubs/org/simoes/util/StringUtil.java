/*
 * Stand-in for the lpdspooler library (org.simoes.lpd), which no registry serves: a small RFC 1179
 * implementation written from the calls of zenvizo.tools.LpdServer. Not the original library.
 */
package org.simoes.util;

import java.util.Vector;

public class StringUtil {

	/**
	 * Splits a command line: element 0 is the one-byte command code, the others are the operands
	 * separated by white space (the final LF is dropped).
	 */
	public static Vector parseCommand(byte[] command) {
		Vector<byte[]> result = new Vector<byte[]>();
		if (command == null || command.length == 0)
			return result;
		result.add(new byte[] { command[0] });
		for (String s : new String(command, 1, command.length - 1).trim().split("[ \\t\\n]+")) {
			if (s.length() > 0)
				result.add(s.getBytes());
		}
		return result;
	}

	/**
	 * Splits a control or data file name "cfA123host" / "dfA123host" into the kind ("c" or "d"),
	 * the three-digit job number and the host name; null when the name has another form.
	 */
	public static Vector parsePrintFileName(String name) {
		name = name == null ? "" : name.trim();
		if (name.length() < 7 || name.charAt(1) != 'f' || !name.substring(3, 6).matches("[0-9]{3}"))
			return null;
		Vector<String> result = new Vector<String>();
		result.add(name.substring(0, 1));
		result.add(name.substring(3, 6));
		result.add(name.substring(6));
		return result;
	}
}
