/*
 * Exercises the record parsers against records built from an XML skeleton plus metadata
 * properties: record() parses the skeleton with XmlParser and then attaches metadata, so every
 * parser starts from a record whose child elements already exist. SimpleTupleParser and
 * TupleParser fill fields from key/value lines. GroupDelimiterParser splits its input into lines
 * and hands each line to a sub-record that has its own parser. NeedsName plugs in as a validator
 * class, named either in metadata or in the parse properties.
 */
package zenvizo.record;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import zenvizo.record.cci.DataEngine;
import zenvizo.record.cci.DomData;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.RecordValidator;

class RecordParsersTest {

	/**
	 * The XML gives the record its named, empty children in document order, and the index-based
	 * assertions count from that order.
	 */
	static DomIndexedRecordImpl record(String xml, String... meta) throws Exception {
		DomIndexedRecordImpl r = new DomIndexedRecordImpl();
		new XmlParser().parse(xml, r, null);
		r.setMetaData(meta(meta));
		return r;
	}

	/**
	 * kv is read as alternating key, value pairs; an odd count would throw
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static DomMetaDataImpl meta(String... kv) {
		DomMetaDataImpl md = new DomMetaDataImpl();
		for (int i = 0; i < kv.length; i += 2)
			md.putProperty(kv[i], kv[i + 1]);
		return md;
	}

	/**
	 * Assumes the child at index i is a DomData leaf; a sub-record at that index would fail the
	 * cast.
	 */
	static Object value(DomIndexedRecord r, int i) {
		return ((DomData) r.get(i)).getValue();
	}

	/**
	 * Public and static with a loadable class name, because the tests refer to it only through
	 * NeedsName.class.getName() in a "validator" setting.
	 */
	public static class NeedsName implements RecordValidator {
		@Override
		public void validate(DomIndexedRecord record, Properties prop) throws ParseException {
			if (value(record, 0) == null)
				throw new ParseException("NAME missing", 0);
		}
	}

	@Test
	void simpleTupleParserFillsTagsAddsUnknownOnesAndValidates() throws Exception {
		DomIndexedRecordImpl r = record("<rec><NAME/><AGE/></rec>", "separator", "=", "lineSeparator", "\n",
				"validator", NeedsName.class.getName());
		// CITY and FLAG are not in the skeleton, so they are expected to be appended after NAME
		// and AGE at indexes 2 and 3; FLAG has no separator and is kept as a field named FLAG.
		assertTrue(new SimpleTupleParser().parse("NAME=Bob\nAGE=42\nCITY=Paris\nFLAG".getBytes(), r, null));
		assertEquals("Bob", value(r, 0));
		assertEquals("Paris", value(r, 2));
		assertEquals("FLAG", ((DomData) r.get(3)).getName());

		// With "validate" set, a parse without NAME is expected to fail through NeedsName, and a
		// line with an unknown key such as X is expected to fail too, while "NAME=a" alone passes.
		Properties validate = new Properties();
		validate.setProperty("validate", "true");
		assertThrows(ParseException.class, () -> new SimpleTupleParser().parse("AGE=1", r, validate));
		assertThrows(ParseException.class, () -> new SimpleTupleParser().parse("NAME=a\nX=1", r, validate));
		assertTrue(new SimpleTupleParser().parse("NAME=a", r, validate));
		// A comma list runs several validators: "default" still rejects the unknown key W,
		// although NeedsName is satisfied, while "null" turns validation off so AGE=1 passes
		// despite the missing NAME.
		validate.setProperty("validator", "default," + NeedsName.class.getName());
		assertThrows(ParseException.class, () -> new SimpleTupleParser().parse("NAME=a\nW=1", r, validate));
		assertTrue(new SimpleTupleParser().parse("NAME=a", r, validate));
		validate.setProperty("validator", "null");
		assertTrue(new SimpleTupleParser().parse("AGE=1", r, validate));
	}

	@Test
	void tupleParserKeepsHeaderRepeatsAndStopsAtAnUnknownKey() throws Exception {
		// An empty "header" setting makes the first line a header; the delimiter is stored in
		// metadata as a String[], not as a property string.
		DomIndexedRecordImpl r = record("<rec><A/><B/></rec>", "header", "");
		r.getMetaData().put("delimiter", new String[] { ":" });
		// Expected trace: HEAD becomes record-header, "A: 1" yields "1" with the space after the
		// colon dropped, the second B is appended as a fourth child, and Z stops parsing. The
		// "length" of 18 counts the characters consumed (5 + 5 + 4 + 4 for the lines before Z), so
		// "rest" is never read.
		assertTrue(new TupleParser().parse("HEAD\nA: 1\nB:2\nB:3\nZ:9\nrest", r, null));
		assertEquals("record-header", ((DomData) r.get(0)).getName());
		assertEquals("1", value(r, 1));
		assertEquals("3", value(r, 3));
		assertEquals(4, r.size());
		assertEquals("18", r.getAttribute("length"));
		assertTrue(r.isTouched());
	}

	/**
	 * Each call builds a fresh two-level message: msg splits its input on the "${nl}" delimiter,
	 * and its sub-records a and b are each parsed by TupleParser on "=" with record key K.
	 */
	static DomIndexedRecordImpl group() throws Exception {
		DomIndexedRecordImpl msg = record("<msg><a><x/></a><b><y/></b></msg>", "parser", GroupDelimiterParser.class.getName());
		msg.getMetaData().put("delimiter", new String[] { "${nl}" });
		for (int i = 0; i < 2; i++) {
			DomIndexedRecordImpl sub = (DomIndexedRecordImpl) msg.get(i);
			sub.setMetaData(meta("parser", TupleParser.class.getName(), "recordKey", "K"));
			sub.getMetaData().put("delimiter", new String[] { "=" });
		}
		return msg;
	}

	@Test
	void groupDelimiterParserFillsSubRecordsInOrderOrAsTheEngineSays() throws Exception {
		DomIndexedRecordImpl msg = group();
		// The line breaks here are \r\n, so "${nl}" is expected to match them; the length of 10 is
		// the whole input, two lines of 3 characters plus 2 each.
		assertTrue(new GroupDelimiterParser().parse("x=1\r\ny=2\r\n", msg, null));
		assertEquals("1", value((DomIndexedRecord) msg.get(0), 0));
		assertEquals("2", value((DomIndexedRecord) msg.get(1), 0));
		assertEquals("10", msg.getAttribute("length"));

		msg = group();
		// With recognizeFields set, a DataEngine from the "data-engine" property decides which
		// sub-record a line belongs to. It answers "K/a" for lines starting with x, so both lines
		// go to a.
		msg.getMetaData().putProperty("recognizeFields", "true");
		Properties p = new Properties();
		p.put("data-engine", new DataEngine() {
			@Override
			public String identify(Object data, String[] candidates) {
				return ((String) data).startsWith("x") ? "K/a" : "K/b";
			}

			@Override
			public String identify(Object data, String key) {
				return null;
			}
		});
		p.put("trim", "true");
		// msg is reassigned above, so the lambda needs this effectively final copy; with null
		// properties there is no engine, and an IllegalArgumentException is expected.
		DomIndexedRecordImpl noEngine = msg;
		assertThrows(IllegalArgumentException.class, () -> new GroupDelimiterParser().parse("x=1", noEngine, null));
		// Both lines map to a, so msg is expected to keep two children, with the child at index 1
		// being a record named a that holds 3.
		assertTrue(new GroupDelimiterParser().parse("x=1\nx=3\n", msg, p));
		assertEquals(2, msg.size());
		assertEquals("a", ((DomIndexedRecord) msg.get(1)).getRecordName());
		assertEquals("3", value((DomIndexedRecord) msg.get(1), 0));
	}

	@Test
	void tupleParserFindsTheLastElementAfterTheHeader() throws Exception {
		// xmd-position and xmd-length cut the value out of the line: in "CDuvw", 3 characters from
		// position 2 give "uvw". The value lands at index 2 because index 0 holds the header.
		DomIndexedRecordImpl r = record(
				"<rec><AB xmd-position=\"2\" xmd-length=\"3\"/><CD xmd-position=\"2\" xmd-length=\"3\"/></rec>", "header", "");
		assertTrue(new TupleParser().parse("HEAD\nABxyz\nCDuvw", r, null));
		assertEquals("uvw", value(r, 2));
	}
}
