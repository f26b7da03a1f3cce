package zenvizo.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.data.NDList;
import zenvizo.record.DomMappedRecordImpl;
import zenvizo.util.JavaElementTypeMeta;

class XMLJavaTest {
	public static class Bean {
		String firstName;
		int age;
		double[] scores;
		String[] tags;
		List<String> notes = new ArrayList<String>();
		Set<String> names = new TreeSet<String>();
		Bean friend;
		byte[] data;
		Date born;
		List<Object> items = new ArrayList<Object>();
		DomMappedRecordImpl rec;

		public String getFirstName() { return firstName; }
		public void setFirstName(String s) { firstName = s; }
		public int getAge() { return age; }
		public void setAge(int a) { age = a; }
		public double[] getScores() { return scores; }
		public void setScores(double[] s) { scores = s; }
		public String[] getTags() { return tags; }
		public void setTags(String[] s) { tags = s; }
		public List<String> getNotes() { return notes; }
		public void setNotes(List<String> s) { notes = s; }
		public Set<String> getNames() { return names; }
		public void setNames(Set<String> s) { names = s; }
		public Bean getFriend() { return friend; }
		public void setFriend(Bean b) { friend = b; }
		public byte[] getData() { return data; }
		public void setData(byte[] d) { data = d; }
		public Date getBorn() { return born; }
		public void setBorn(Date d) { born = d; }
		public List<Object> getItems() { return items; }
		@JavaElementTypeMeta("zenvizo.convert.XMLJavaTest$Bean")
		public void setItems(List<Object> l) { items = l; }
		public DomMappedRecordImpl getRec() { return rec; }
		public void setRec(DomMappedRecordImpl r) { rec = r; }
	}

	static Bean sample() {
		Bean b = new Bean();
		b.firstName = "Zoé & <Co>";
		b.age = 42;
		b.scores = new double[] {1.5, 2};
		b.tags = new String[] {"a", "b"};
		b.notes.add("line1\nline2");
		b.names.add("y");
		b.names.add("x");
		b.friend = new Bean();
		b.friend.firstName = "Bob";
		b.data = "bytes".getBytes();
		b.born = new Date(1234567890123L);
		return b;
	}

	@Test
	void beanToXmlAndBack() {
		String xml = (String) new JavaXML().convert(sample());
		assertTrue(xml.contains("<first-name>Zoé &amp; &lt;Co&gt;</first-name>"), xml);
		Bean b = (Bean) new XMLJava().convert(xml, new Bean());
		assertEquals("Zoé & <Co>", b.firstName);
		assertEquals(42, b.age);
		assertArrayEquals(new double[] {1.5, 2}, b.scores);
		assertArrayEquals(new String[] {"a", "b"}, b.tags);
		assertEquals(List.of("line1\nline2"), b.notes);
		assertEquals(Set.of("x", "y"), b.names);
		assertEquals("Bob", b.friend.firstName);
		assertEquals("bytes", new String(b.data));
		assertEquals(1234567890123L, b.born.getTime());
	}

	@Test
	void classFromCommentAndRecordProperty() throws Exception {
		Bean in = sample();
		in.rec = new DomMappedRecordImpl();
		in.rec.parse("<doc><a>1</a></doc>");
		XMLJava conv = new XMLJava();
		conv.setFormat("ignore-comments=false");
		Bean b = (Bean) conv.convert(new JavaXML().convert(in), null);
		assertEquals("Bob", b.friend.firstName);
		assertEquals("1", b.rec.getFirstValue("a"));
	}

	@Test
	void elementTypeAnnotationUnlessIgnored() {
		Bean in = new Bean();
		Bean item = new Bean();
		item.firstName = "in list";
		in.items.add(item);
		JavaXML j2x = new JavaXML();
		j2x.setFormat("class-comments=false");
		String xml = (String) j2x.convert(in);
		assertEquals("in list", ((Bean) ((Bean) new XMLJava().convert(xml, new Bean())).items.get(0)).firstName);
		XMLJava conv = new XMLJava();
		conv.setFormat("ignore-annotations=true");
		assertTrue(((Bean) conv.convert(xml, new Bean())).items.get(0) instanceof NDList);
	}

	@Test
	void singleObjectIntoArraySetter() {
		Bean b = new Bean();
		XMLJava conv = new XMLJava();
		conv.setObject(b, "tags", setter("setTags"), "alone", null);
		assertArrayEquals(new String[] {"alone"}, b.tags);
	}

	static java.lang.reflect.Method setter(String name) {
		for (java.lang.reflect.Method m : Bean.class.getMethods())
			if (m.getName().equals(name))
				return m;
		return null;
	}

	@Test
	void unknownRootGivesNDListAndMainPrintsItBack(@TempDir Path dir) throws Exception {
		NDList l = (NDList) new XMLJava().convert("<thing a=\"1\"><x>2</x></thing>", null);
		assertEquals("thing", l.getName());
		assertEquals("1", l.getProperties().getProperty("a"));
		assertEquals("2", l.getEntries().get(0).getValue());

		Path f = dir.resolve("b.xml");
		Files.writeString(f, (String) new JavaXML().convert(sample()));
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			XMLJava.main(new String[] {f.toString(), Bean.class.getName()});
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString("UTF-8").contains("<first-name>Bob</first-name>"));
	}
}
