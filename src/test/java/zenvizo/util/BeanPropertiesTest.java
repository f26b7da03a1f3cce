package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class BeanPropertiesTest {
	public static class Target {
		int port;
		String host;
		boolean debug;

		public void setPort(int p) { port = p; }
		public void setHost(String h) { host = h; }
		public void setDebug(boolean d) { debug = d; }
	}

	@Test
	void propertiesAndSpec() {
		Properties p = new Properties();
		p.setProperty("port", "25");
		p.setProperty("unknown", "x");
		Target t = new Target();
		BeanProperties.setProperties(p, t, false);
		assertEquals(25, t.port);
		t = (Target) BeanProperties.GetInitializedObject(Target.class.getName() + ",host=\"a,b\",debug=true");
		assertEquals("a,b", t.host);
		assertTrue(t.debug);
	}
}
