/*
 * Checks Base64 encoding of a bytes message, a byte array and a String, and that assemble and a
 * null parse both return the last result.
 */
package zenvizo.record;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import zenvizo.jms.FSBytesMessage;

class Base64Test {
	@Test
	void encodesAMessageBodyBytesOrText() {
		Base64 b = new Base64();
		assertEquals("aGVsbG8=", b.parse(new FSBytesMessage("hello".getBytes())));
		assertEquals("aGVsbG8=", b.assemble());
		assertEquals("AAE=", b.parse(new byte[] { 0, 1 }));
		assertEquals("w6k=", b.parse("\u00e9"));
		assertEquals("w6k=", b.parse(null));
	}
}
