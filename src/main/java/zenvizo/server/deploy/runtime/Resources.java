/*
 * Holds the server's JDBC resources, links each source back to its resource and finds a source by
 * name or jndi name across all of them.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * The resources of the server (conf/resources.xml): its JDBC resources.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Resources implements Serializable {
	JdbcResource[] jdbcResource;

	public JdbcResource[] getJdbcResource() {
		return jdbcResource;
	}

	public void setJdbcResource(JdbcResource[] jdbcResource) {
		this.jdbcResource = jdbcResource;
	}

	/**
	 * Links each JDBC source to the resource holding it.
	 */
	public void crossReference() {
		// Must run after loading and before any JdbcSource.getResource call, since nothing else
		// sets the link. A source object listed under two resources ends up linked to the last
		// one.
		if (jdbcResource != null)
			for (JdbcResource r : jdbcResource)
				if (r.getJdbcSource() != null)
					for (JdbcSource s : r.getJdbcSource())
						s.resource = r;
	}

	/**
	 * The JDBC source whose name or jndi-name is name; null if there is none.
	 */
	public JdbcSource getAnyJdbcSource(String name) {
		// Searches resources, then sources, in array order. For the JdbcResource example, "work"
		// and "jdbc/work" both find the same source, and the first match wins.
		if (jdbcResource != null)
			for (JdbcResource r : jdbcResource)
				if (r.getJdbcSource() != null)
					for (JdbcSource s : r.getJdbcSource())
						if (name.equals(s.getName()) || name.equals(s.getJndiName()))
							return s;
		return null;
	}
}
