/*
 * Per-thread caller context: constructing a TxContext makes it current through an
 * InheritableThreadLocal, so threads started later from this thread also see it. A new instance
 * replaces the previous one and nothing here clears it. Readers call the static getUser; password
 * and address are read from the instance.
 */
package zenvizo.transaction;

import zenvizo.util.ClassVersion;

/**
 * Contexte de l'appelant (utilisateur, mot de passe, adresse) pour le fil courant, lu par les transports.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class TxContext {
	String password;
	String ipAddress;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	static final InheritableThreadLocal<TxContext> current = new InheritableThreadLocal<TxContext>();

	String user;

	/**
	 * Cr&#233;e le contexte et le rend courant pour le fil.
	 */
	public TxContext() {
		current.set(this);
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Utilisateur du contexte courant, ou null.
	 */
	public static String getUser() {
		TxContext ctx = current.get();
		return ctx == null ? null : ctx.user;
	}
}
