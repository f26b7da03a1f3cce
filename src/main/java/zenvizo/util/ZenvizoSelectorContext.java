package zenvizo.util;

import java.util.Hashtable;

import zenvizo.server.InitialServerContext;

/**
 * Contexte de nommage par d&#233;faut (sans URL de fournisseur) : celui du serveur de la JVM.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class ZenvizoSelectorContext extends InitialServerContext {

	public ZenvizoSelectorContext(Hashtable<?, ?> env, boolean initial) {
		super(env);
	}
}
