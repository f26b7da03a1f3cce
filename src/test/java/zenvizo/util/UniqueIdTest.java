/*
 * Tests UniqueId. main prints a hex id it is given, or a new one, with its time and counter, and
 * successive createId calls give counters that rise by one.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class UniqueIdTest {
	/**
	 * Captures System.out around main and restores it in finally. The output is trimmed of its
	 * line end.
	 */
	static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			UniqueId.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString().trim();
	}

	@Test
	void decodesAGivenHexIdAndMakesANewOne() {
		// The expected time and counter are what main reads from this fixed id.
		assertTrue(run("0500e8d6c3a1940100007f00010112345678").startsWith("uid = 0500e8d6c3a1940100007f00010112345678 - time = 1737880753896 ("));
		assertTrue(run("0500e8d6c3a1940100007f00010112345678").endsWith(") counter 5"));
		assertTrue(run().matches("uid = [0-9a-f]{36} - time = \\d+ \\(.*\\) counter \\d+"));
	}

	@Test
	void idsCarryTimeAndIncreasingCounter() {
		long before = System.currentTimeMillis();
		String a = UniqueId.toHexString(UniqueId.createId());
		String b = UniqueId.toHexString(UniqueId.createId());
		assertNotEquals(a, b);
		assertEquals(UniqueId.getIdCounter(a) + 1, UniqueId.getIdCounter(b));
		assertTrue(UniqueId.getIdTime(b) >= before && UniqueId.getIdTime(b) <= System.currentTimeMillis());
		// These two ids share all hex digits from position 20 on, the last 16 of 36.
		assertEquals(a.substring(20), b.substring(20));
		// A short id is 10 bytes, which is 20 hex digits.
		assertEquals(20, UniqueId.toHexString(UniqueId.createShortId()).length());
	}
}
