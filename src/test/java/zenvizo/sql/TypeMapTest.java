/*
 * Checks TypeMap's mapping of SQL column descriptions to Java class names, and of Java class names
 * back to java.sql.Types codes.
 */
package zenvizo.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;

import org.junit.jupiter.api.Test;

class TypeMapTest {
	@Test
	void sqlToJavaFoldsNumbersAndDates() {
		// Decimals are folded by precision and scale: precision 4 with scale 0 gives Short,
		// precision 0 with scale -127 gives Long, and precision 12 with scale 2 gives Double.
		assertEquals("java.lang.Short", TypeMap.getJavaClassName("java.math.BigDecimal", 4, 0));
		assertEquals("java.lang.Long", TypeMap.getJavaClassName("java.math.BigDecimal", 0, -127));
		assertEquals("java.lang.Double", TypeMap.getJavaClassName("java.math.BigDecimal", 12, 2));
		assertEquals("java.util.Date", TypeMap.getJavaType("H2", Types.TIMESTAMP, "timestamp", 0, 0));
		// For this database name, the type name "time" is expected to win over the VARCHAR code;
		// an unknown code with an unknown name gives null.
		assertEquals("java.sql.Time", TypeMap.getJavaType("Microsoft SQL Server", Types.VARCHAR, "time", 0, 0));
		assertNull(TypeMap.getJavaType("H2", 123456, "nothing", 0, 0));
	}

	@Test
	void javaToSql() {
		// An unknown class name and a null class name both fall back to Types.OTHER.
		assertEquals(Types.OTHER, TypeMap.getSqlType("no.such.Class"));
		assertEquals(Types.OTHER, TypeMap.getSqlType(null));
		assertNotEquals(Types.OTHER, TypeMap.getSqlType("java.lang.String"));
	}
}
