/*
 * Names one access to a JDBC resource by a short name and a jndi name, and keeps a back link to
 * the resource holding it.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;

import zenvizo.util.ClassVersion;

/**
 * A named access (name, jndi-name) to the JDBC resource that holds it.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class JdbcSource implements Serializable {
	String name;
	String jndiName;
	/**
	 * Transient, so it is null after deserialization. It has no setter; only Resources, in the
	 * same package, fills it in.
	 */
	transient JdbcResource resource;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	/**
	 * The resource holding this source, set by Resources.crossReference().
	 */
	public JdbcResource getResource() {
		return resource;
	}
}
