package zenvizo.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Properties;

import javax.resource.cci.IndexedRecord;

import org.junit.jupiter.api.Test;

import zenvizo.connector.DelegateCon;
import zenvizo.connector.MessageIndexedRecord;

class MessageExtractFormatTest {

	/** A separated message definition, as XLS2MQ writes one. */
	static MessageIndexedRecord separated(String name, String sep, String... fields) {
		MessageIndexedRecord r = DelegateCon.createMessageIndexedRecord();
		r.setRecordName(name);
		r.getMetaData().setType(2);
		r.getMetaData().setExtractor("zenvizo.convert.SeparatorExtractor");
		r.getMetaData().setFormatter("zenvizo.convert.SeparatorFormatter");
		r.getMetaData().setSeparator(sep);
		for (String f : fields) {
			r.getMetaData().addField().setName(f);
			r.add(null);
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	@Test
	void separatedMessageWithNestedRecordsAndRepetitionsRoundTrips() throws Exception {
		MessageIndexedRecord msg = separated("MSG", ";", "id", "name", "tags", "addr");
		msg.getMetaData().setSeparator(new String[] { ";", "," });
		msg.getMetaData().setRepetitor("~");
		msg.getMetaData().setQuote("'");
		msg.getMetaData().addField();
		((zenvizo.connector.cci.MsgField) msg.getMetaData().get(0)).setJavaType("Integer");
		msg.set(1, separated("NAME", ",", "first", "last"));
		msg.set(3, separated("ADDR", ",", "town", "zip"));
		String data = "42;Jean,Dupont;'a;1'~'b';Paris,75001~Lyon,69001";
		assertTrue(new SeparatorExtractor().extract(data, msg, null));
		assertEquals(42, msg.get(0));
		assertEquals("Dupont", ((IndexedRecord) msg.get(1)).get(1));
		assertArrayEquals(new String[] { "a;1", "b" }, (String[]) msg.get(2));
		Object[] addr = (Object[]) msg.get(3);
		assertEquals("Lyon", ((IndexedRecord) addr[1]).get(0));
		assertEquals(data, new SeparatorFormatter().format(msg, null, null));
	}

	@Test
	void fixedLengthBlankNumberAndTruncation() throws Exception {
		MessageIndexedRecord r = DelegateCon.createMessageIndexedRecord();
		r.getMetaData().setType(1);
		String[][] f = { { "id", "Integer", "4" }, { "name", "String", "6" } };
		for (int i = 0; i < f.length; i++) {
			zenvizo.connector.cci.MsgField fld = r.getMetaData().addField();
			fld.setName(f[i][0]);
			fld.setJavaType(f[i][1]);
			fld.setLength(Integer.parseInt(f[i][2]));
			fld.setJustify(i == 0 ? 1 : 0);
			fld.setPadding(i == 0 ? '0' : ' ');
			r.add(null);
		}
		new FixedLengthExtractor().extract("    Bob   ", r, null);
		assertEquals(Integer.MIN_VALUE, r.get(0));
		r.set(0, 7);
		assertEquals("0007Bob   ", new FixedLengthFormatter().format(r, null, null));

		assertThrows(ParseException.class, () -> new FixedLengthExtractor().extract("0001Al", r, null));
		Properties p = new Properties();
		p.setProperty("allows-truncate", "true");
		new FixedLengthExtractor().extract("0001Al", r, p);
		assertEquals("Al", r.get(1));
	}

	public static class Refuse implements Validator {
		@Override
		public boolean validate(IndexedRecord record, Properties prop) {
			return !"bad".equals(record.get(0));
		}
	}

	@Test
	void validationRejectsExtraFieldsAndWhatTheValidatorRefuses() throws Exception {
		MessageIndexedRecord r = separated("R", ";", "a");
		assertThrows(ParseException.class, () -> new SeparatorExtractor().extract("x;y", r, null));
		Properties p = new Properties();
		p.setProperty("validator", "allows-supplementary-fields");
		assertTrue(new SeparatorExtractor().extract("x;y", r, p));

		assertTrue(new SeparatorExtractor().extract("y".getBytes(), r, null));
		assertEquals("y", r.get(0));
		r.getMetaData().setValidator(Refuse.class.getName());
		assertTrue(new SeparatorExtractor().extract("ok", r, null));
		assertThrows(ParseException.class, () -> new SeparatorExtractor().extract("bad", r, null));
		p.setProperty("validator", "null");
		assertTrue(new SeparatorExtractor().extract("bad;more", r, p));
	}

	@Test
	void hprimSegmentsLongerThan255AreContinued() {
		MessageIndexedRecord msg = separated("HPRIM", "${nl}", "H", "P");
		msg.getMetaData().setSeparator(new String[] { "${nl}", "|" });
		MessageIndexedRecord h = separated("H", "|", "t", "v");
		h.set(0, "H");
		h.set(1, "x".repeat(300));
		msg.set(0, h);
		MessageIndexedRecord pat = separated("P", "|", "t", "n");
		pat.set(0, "P");
		pat.set(1, "DUPONT");
		msg.set(1, pat);
		String nl = System.getProperty("line.separator");
		String out = (String) new HprimFormatter().format(msg, null, null);
		assertEquals(("H|" + "x".repeat(253)) + nl + "A|" + "x".repeat(47) + nl + "P|DUPONT", out);
	}

	@Test
	void hprimEmptyRepetitionIsWrittenAsEmptySegment() {
		MessageIndexedRecord msg = separated("HPRIM", "${nl}", "H", "R", "P");
		msg.getMetaData().setSeparator(new String[] { "${nl}", "|" });
		msg.set(0, "H");
		msg.set(1, new Object[0]);
		msg.set(2, "P");
		String nl = System.getProperty("line.separator");
		assertEquals("H" + nl + nl + "P", new HprimFormatter().format(msg, null, null));
	}
}
