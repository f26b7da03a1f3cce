/*
 * Checks Formatter.printf for C-style width, zero padding, left alignment with -, hexadecimal
 * output with %x, and string padding.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FormatterTest {
	@Test
	void numbersPadAlignAndRadix() {
		assertEquals("00042", Formatter.printf(42L, "%05d"));
		assertEquals("42   ", Formatter.printf(42L, "%-5d"));
		assertEquals("ff", Formatter.printf(255L, "%x"));
	}

	@Test
	void stringsPad() {
		assertEquals("  ab", Formatter.printf("ab", "%4s"));
		assertEquals("ab  ", Formatter.printf("ab", "%-4s"));
	}

	@Test
	void negativeNumberKeepsItsSignBeforeTheZeros() {
		// With %05d, the minus sign counts toward the width of 5 and comes before the zeros,
		// giving -0042 rather than 000-42.
		assertEquals("-0042", Formatter.printf(-42L, "%05d"));
	}
}
