/*
 * Keeps a JVM-wide, in-memory naming context. Every instance reads and writes one static map keyed
 * by full name strings, so hierarchy exists only as "/" in the keys and subcontexts are refused.
 * The Name overloads convert to strings and delegate, and only the environment belongs to each
 * instance.
 */
package zenvizo.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import zenvizo.util.ClassVersion;

/**
 * Contexte de nommage du serveur, en m&#233;moire et partag&#233; par la JVM : les noms sont des
 * cha&#238;nes compl&#232;tes ("jdbc/work"), list("jdbc") donne les noms qui commencent par "jdbc/".
 */
@ClassVersion(date="15/12/2026", reason="new")
public class InitialServerContext implements Context {

	/**
	 * Static, so a name bound through one instance is visible through every other one.
	 * ConcurrentHashMap rejects null keys and values, so binding null throws NullPointerException.
	 */
	private static final Map<String, Object> bindings = new ConcurrentHashMap<>();
	protected Hashtable<Object, Object> env = new Hashtable<>();

	public InitialServerContext() {
	}

	public InitialServerContext(Hashtable<?, ?> env) {
		if (env != null) {
			this.env.putAll(env);
		}
	}

	public Object lookup(String name) throws NamingException {
		// An empty name resolves to the context itself, as JNDI requires.
		if (name.length() == 0) {
			return this;
		}
		Object o = bindings.get(name);
		// Values are never null in this map, so null from get always means unbound.
		if (o == null) {
			throw new NameNotFoundException(name);
		}
		return o;
	}

	public void bind(String name, Object obj) throws NamingException {
		// putIfAbsent is atomic: of two concurrent binds of one name, exactly one succeeds.
		if (bindings.putIfAbsent(name, obj) != null) {
			throw new NameAlreadyBoundException(name);
		}
	}

	public void rebind(String name, Object obj) throws NamingException {
		bindings.put(name, obj);
	}

	public void unbind(String name) throws NamingException {
		// Unbinding a name that is not bound does nothing and does not throw.
		bindings.remove(name);
	}

	public void rename(String oldName, String newName) throws NamingException {
		// Not atomic: a missing old name throws NameNotFoundException, a taken new name throws
		// NameAlreadyBoundException and leaves the old binding in place, and between the two steps
		// both names resolve.
		bind(newName, lookup(oldName));
		unbind(oldName);
	}

	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		// For "jdbc" with keys "jdbc/work", "jdbc/a/b" and "jms/q", the list holds "work" and
		// "a/b", so deeper names are included too; an empty name lists every key in full.
		String prefix = name.length() == 0 ? "" : name + "/";
		ArrayList<Binding> list = new ArrayList<>();
		for (Map.Entry<String, Object> e : bindings.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				list.add(new Binding(e.getKey().substring(prefix.length()), e.getValue()));
			}
		}
		Iterator<Binding> it = list.iterator();
		// Enumerates a snapshot taken at call time; later binds do not show up, and close has
		// nothing to release.
		return new NamingEnumeration<Binding>() {
			public boolean hasMore() { return it.hasNext(); }
			public Binding next() { return it.next(); }
			public boolean hasMoreElements() { return it.hasNext(); }
			public Binding nextElement() { return it.next(); }
			public void close() { }
		};
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		// Binding extends NameClassPair, so the bindings list is reused through a raw cast.
		return (NamingEnumeration) listBindings(name);
	}

	public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
	public void bind(Name name, Object obj) throws NamingException { bind(name.toString(), obj); }
	public void rebind(Name name, Object obj) throws NamingException { rebind(name.toString(), obj); }
	public void unbind(Name name) throws NamingException { unbind(name.toString()); }
	public void rename(Name oldName, Name newName) throws NamingException { rename(oldName.toString(), newName.toString()); }
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException { return list(name.toString()); }
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException { return listBindings(name.toString()); }
	public void destroySubcontext(Name name) throws NamingException { destroySubcontext(name.toString()); }
	public void destroySubcontext(String name) throws NamingException { throw new OperationNotSupportedException("no subcontext"); }
	public Context createSubcontext(Name name) throws NamingException { return createSubcontext(name.toString()); }
	public Context createSubcontext(String name) throws NamingException { throw new OperationNotSupportedException("no subcontext"); }
	public Object lookupLink(Name name) throws NamingException { return lookup(name); }
	public Object lookupLink(String name) throws NamingException { return lookup(name); }
	public NameParser getNameParser(Name name) throws NamingException { return getNameParser(name.toString()); }
	public NameParser getNameParser(String name) throws NamingException { return CompositeName::new; }
	/**
	 * Cloning keeps the caller's prefix unchanged when the name parts are appended.
	 */
	public Name composeName(Name name, Name prefix) throws NamingException { return ((Name) prefix.clone()).addAll(name); }
	/**
	 * For prefix "jdbc" and name "work" this gives "jdbc/work"; an empty prefix returns the name
	 * as is.
	 */
	public String composeName(String name, String prefix) throws NamingException { return prefix.length() == 0 ? name : prefix + "/" + name; }
	public Object addToEnvironment(String propName, Object propVal) throws NamingException { return env.put(propName, propVal); }
	public Object removeFromEnvironment(String propName) throws NamingException { return env.remove(propName); }
	/**
	 * Returns a shallow copy, so changes to it leave this context's environment untouched.
	 */
	public Hashtable<?, ?> getEnvironment() throws NamingException { return (Hashtable<?, ?>) env.clone(); }
	public void close() throws NamingException { }
	public String getNameInNamespace() throws NamingException { return ""; }
}
