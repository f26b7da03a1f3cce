/*
 * Resolves and binds names either in the same JVM's server context, inherited from
 * InitialServerContext, or in an RMI registry through java.rmi.Naming. The constructor chooses the
 * mode once by setting rmiUrl, which it does only for a jbrmi: provider URL, and lookup and rebind
 * branch on it. Registry errors are rethrown as NamingException with the original error as root
 * cause.
 */
package zenvizo.client;

import java.rmi.Naming;
import java.rmi.Remote;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import zenvizo.server.InitialServerContext;
import zenvizo.util.ClassVersion;

/**
 * Contexte de nommage d'un client : jblocal: est le contexte du serveur de la m&#234;me JVM,
 * jbrmi://host:port celui d'un serveur distant, par son registre RMI.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ClientContext extends InitialServerContext {

	private String rmiUrl;

	public ClientContext(Hashtable<?, ?> env) {
		super(env);
		String prov = (String) env.get(Context.PROVIDER_URL);
		if (prov.startsWith("jbrmi:")) {
			rmiUrl = "rmi:" + prov.substring(6) + (prov.endsWith("/") ? "" : "/");
		}
	}

	public Object lookup(String name) throws NamingException {
		// An empty name always goes to the inherited context, even in RMI mode.
		if (rmiUrl == null || name.length() == 0) {
			return super.lookup(name);
		}
		try {
			return Naming.lookup(rmiUrl + name);
		} catch (Exception e) {
			NamingException ne = new NameNotFoundException(rmiUrl + name);
			ne.setRootCause(e);
			throw ne;
		}
	}

	public void rebind(String name, Object obj) throws NamingException {
		if (rmiUrl == null) {
			super.rebind(name, obj);
			return;
		}
		try {
			Naming.rebind(rmiUrl + name, (Remote) obj);
		} catch (Exception e) {
			NamingException ne = new NamingException(rmiUrl + name);
			ne.setRootCause(e);
			throw ne;
		}
	}

	public String toString() {
		return "ClientContext " + (rmiUrl != null ? rmiUrl : "jblocal:");
	}
}
