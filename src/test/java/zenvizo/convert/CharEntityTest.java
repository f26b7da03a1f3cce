package zenvizo.convert;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CharEntityTest {
	@Test
	void markupAndControlCharacters() {
		CharEntity ce = new CharEntity();
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&#9;&#233;", ce.convert("<a href=\"x\">&\té", null));
		assertTrue(ce.getNeedsCdata());
		assertEquals("é&amp;", new CharEntity("UTF-8").convert("é&", null));
		assertEquals(7, new CharEntity().convert(7, null));
	}

	@Test
	void javaLangValues() throws Exception {
		assertEquals(42, JavaLang.javaLangVal("42", "java.lang.Integer"));
		assertEquals(String.class, JavaLang.javaLangVal("class java.lang.String", "java.lang.Class"));
		assertNull(JavaLang.javaLangVal("x", "java.lang.Long"));
		assertEquals(3, JavaLang.javaLangVal("3", Integer.class.getMethod("compareTo", Integer.class)));
	}

	@Test
	void characterOutsideBmpIsOneEntity() {
		assertEquals("a&#128512;b", new CharEntity().convert("a\uD83D\uDE00b", null));
	}
}
