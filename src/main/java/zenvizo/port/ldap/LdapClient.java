/*
 * Opens and closes a JNDI directory context for an LDAP URL. The setters load the URL, bind DN and
 * password; connect() builds the JNDI environment from them and binds; disconnect() closes the
 * context and forgets it. Setters must run before connect(), since connect only reads the fields.
 */
package zenvizo.port.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import zenvizo.util.ClassVersion;

/**
 * Connexion JNDI &#224; un annuaire LDAP : url ldap[s]://host:port[/base], user (DN de liaison), password ;
 * sans user la liaison est anonyme.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class LdapClient {
	private String url;
	private String user;
	private String password;
	private boolean debug;
	private boolean inProcess = true;
	private DirContext ctx;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * false quand le client sert hors d'un processus du serveur (test de port).
	 */
	public void setInProcess(boolean inProcess) {
		this.inProcess = inProcess;
	}

	/**
	 * Se lie &#224; l'annuaire ; NamingException si le serveur ou la liaison &#233;choue.
	 */
	public void connect() throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		// Connect timeout in milliseconds (10000 = 10 s), so an unreachable host makes connect()
		// fail instead of waiting indefinitely.
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		if (user != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, user);
			// Hashtable rejects null values, so a null password is stored as an empty credential
			// rather than left out.
			env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
		}
		if (debug)
			System.err.println("LdapClient: binding to " + url + (user != null ? " as " + user : ""));
		// The context constructor performs the connection and the bind, so failures surface here
		// as NamingException, and ctx then keeps its previous value.
		ctx = new InitialDirContext(env);
	}

	public void disconnect() {
		// Close errors are swallowed and ctx is cleared in every case, so disconnect can run twice
		// or before any connect.
		try {
			if (ctx != null)
				ctx.close();
		} catch (NamingException ignore) {
		}
		ctx = null;
	}
}
