/*
 * Parses one XML sample into mapped and indexed DOM records, edits them and checks the assembled
 * XML.
 */
package zenvizo.record;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

import zenvizo.record.cci.DomElement;
import zenvizo.record.cci.DomIndexedRecord;
import zenvizo.record.cci.DomMappedRecord;

class DomRecordTest {
	static final String XML = "<list><group><item><name>a</name></item><item><name>b</name></item></group><n>1</n></list>";

	@Test
	void mappedRecordByNameAndPath() throws Exception {
		DomMappedRecord rec = DelegateRec.createMappedRecord();
		new XmlParser().parse(XML, rec, null);
		DomElement[] items = (DomElement[]) rec.get("group/item");
		assertEquals(2, items.length);
		assertEquals("b", ((DomMappedRecord) items[1]).getFirstValue("name"));
		assertEquals("1", rec.getFirstValue("n"));
		// put replaces the first n value and add appends a new n after it. put on an unknown name
		// appends a new element at the end.
		rec.put("n", "2");
		rec.add("n", "3");
		rec.put("new", "4");
		assertEquals("<list><group><item><name>a</name></item><item><name>b</name></item></group><n>2</n><n>3</n>"
				+ "<new>4</new></list>", rec.assemble());
	}

	@Test
	void indexedRecordEditsTheDom() throws Exception {
		DomIndexedRecord rec = DelegateRec.createIndexedRecord();
		rec.parse(XML);
		assertTrue(rec.get(0) instanceof DomIndexedRecordImpl);
		assertEquals("1", ((DomDataImpl) rec.get(1)).getValue());
		// Inserting a clone of n at index 0 gives n, group, n, and addData appends e. The iterator
		// then removes its second element, group, leaving n, n, e, whose values clearValues
		// empties.
		rec.add(0, ((DomDataImpl) rec.get(1)).clone());
		rec.addData("e");
		Iterator<?> it = rec.iterator();
		it.next();
		it.next();
		it.remove();
		((DomRecordImpl) rec).clearValues();
		assertEquals("<list><n/><n/><e/></list>", rec.assemble());
		assertEquals(3, rec.size());
	}

	@Test
	void parseErrorIsAParseException() {
		// Mismatched tags surface as a ParseException.
		assertThrows(ParseException.class, () -> DelegateRec.createMappedRecord().parse("<a><b></a>"));
	}
}
