/*
 * Checks both BinaryTrace dumps of "Bonjour". Hex mode shows each byte as two upper-case hex
 * digits set off by spaces, and text mode ends with the text itself.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BinaryTraceTest {
	@Test
	void hexAndTextDumps() {
		byte[] b = "Bonjour".getBytes();
		assertTrue(BinaryTrace.trace(b, 0, b.length, true).contains(" 42  6F  6E  6A  6F  75  72 "));
		assertTrue(BinaryTrace.trace(b, 0, b.length, false).endsWith("Bonjour"));
	}
}
