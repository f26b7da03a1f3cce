/*
 * Checks that ToolLauncher runs a named tool with the arguments that follow, capturing what it
 * prints.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ToolLauncherTest {
	@Test
	void runsTheNamedToolWithItsArgumentsLessNodemon() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// The leading dash marks the tool class and --nodemon is dropped, so the tool gets 42
			// and %05d and prints <00042>.
			ToolLauncher.main(new String[] { "-zenvizo.tools.Formatter", "42", "--nodemon", "%05d" });
		} finally {
			System.setOut(old);
		}
		assertEquals("<00042>", out.toString().trim());
	}
}
