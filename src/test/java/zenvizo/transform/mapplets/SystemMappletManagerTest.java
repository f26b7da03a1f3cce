/*
 * Exercises SystemMappletManager as a command-line tool, as an API, and through a few static
 * mapplet helpers. The manager maps a key such as Math, Unit, Logical or SharedTwice to its
 * mapplets. It maps a mapplet name to a MappletDefinition with a description, a Java signature and
 * an iterative flag. An unknown key or name raises ResourceException.
 */
package zenvizo.transform.mapplets;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.resource.ResourceException;

import org.junit.jupiter.api.Test;

import zenvizo.transform.MappletDefinition;

class SystemMappletManagerTest {
	/**
	 * Swaps System.out for a buffer while main runs and restores it in finally, even if main
	 * throws. Carriage returns are dropped so the expected text matches on every platform.
	 */
	static String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			SystemMappletManager.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString().trim().replace("\r", "");
	}

	@Test
	void callsAMappletFromTheCommandLine() throws Exception {
		// The printed result goes one tab deeper per level: key, then mapplet name, then the
		// result. Here 1 + 2 prints as the Double 3.0.
		assertEquals("KEY=Math\n\tNAME=add\n\t\tRES=3.0", run("-key", "Math", "-name", "add", "-d1", "1", "-d2", "2"));
	}

	@Test
	void describesAndListsTheMappletsOfEachKey() throws Exception {
		SystemMappletManager smm = new SystemMappletManager();
		MappletDefinition md = smm.getMapplet("Unit", "tempF2C");
		assertEquals("Fahrenheit to Celsius", md.getDescription());
		assertEquals("public static Double tempF2C(Double p1)", md.getSignature());
		assertTrue(smm.listMapplets("Logical").containsKey("gate2"));
		assertTrue(smm.listMappletKeys().containsKey("Math"));
		assertTrue(smm.getMapplet("Math", "inc").isIterative());
		assertTrue(smm.listMappletKeys().containsKey("SharedTwice"));
		assertEquals("public static Double twice(Double value)", smm.getMapplet("SharedTwice", "twice").getSignature());
		assertThrows(ResourceException.class, () -> smm.getMapplet("Nope", "add"));
		assertThrows(ResourceException.class, () -> smm.getMapplet("Math", "nope"));
	}

	@Test
	void mappletsConvertBeforeComparingAndFormatSizes() {
		assertTrue(LogicalMapplet.equalValue("1", 1));
		// equalValue converts "1" to a number before comparing, so it matches 1. equal compares
		// the objects as given, so a String and an Integer differ.
		assertFalse(LogicalMapplet.equal("1", 1));
		assertTrue(LogicalMapplet.differentValue("2", 1));
		assertEquals("1.5 kB", UnitMapplet.humanReadableByteCount(1500).replace(',', '.'));
		assertEquals(100.0, UnitMapplet.tempF2C(212.0), 1e-9);
	}

	@Test
	void maxAndMinStartFromTheFirstValue() {
		// MathMapplet keeps running state across calls, and the first max or min seeds it. So
		// max(-5) then max(-2) gives -2, not a comparison against 0, and min(3) then min(7) keeps
		// 3.
		MathMapplet m = new MathMapplet();
		m.max(-5.0);
		assertEquals(-2.0, m.max(-2.0));
		m.min(3.0);
		assertEquals(3.0, m.min(7.0));
	}
}
