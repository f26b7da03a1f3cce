/*
 * Tests ObjectUtil's deep clone, string trimming and port description on a small bean. The
 * annotations drive the description. MethodParameterNames supplies parameter names, and ? keeps
 * the bare type. JavaElementTypeMeta replaces the shown return type, and MethodInvisible leaves a
 * method out.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectUtilTest {
	public static class Port {
		String name = " n ";
		List<String> list = new ArrayList<String>(List.of("a"));

		public String getName() { return name; }
		public void setName(String n) { name = n; }
		public List<String> getList() { return list; }
		public void setList(List<String> l) { list = l; }
		@MethodParameterNames("target, count")
		@JavaElementTypeMeta("Port")
		public String send(String to, int n) { return null; }
		@MethodParameterNames("?, count")
		public void skip(String s, int n) {}
		@MethodInvisible
		public void hidden() {}
	}

	@Test
	void deepCloneAndTrim() {
		Port p = new Port();
		Port c = (Port) ObjectUtil.clone(p);
		// The clone must hold a new list equal to the old one, so fields are copied deeply, not
		// shared.
		assertNotSame(p.list, c.list);
		assertEquals(p.list, c.list);
		// Trimming on the right turns " n " into " n". An unknown side such as middle is rejected
		// with IllegalArgumentException.
		ObjectUtil.TrimStrings(c, "right");
		assertEquals(" n", c.name);
		assertThrows(IllegalArgumentException.class, () -> ObjectUtil.TrimStrings(c, "middle"));
	}

	@Test
	void portDescription() {
		Map<?, ?> d = ObjectUtil.getPortDescription(Port.class);
		assertEquals("Port send(String target, int count)", d.get("send"));
		assertEquals("void skip(String, int count)", d.get("skip"));
		assertFalse(d.containsKey("hidden"));
	}
}
