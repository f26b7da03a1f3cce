/*
 * Picks the JNDI context to return from the environment. It returns a server context when the
 * factory is the server factory name, a ClientContext for jbrmi: or jblocal: provider URLs, and a
 * context from the named factory for other URLs with a scheme. Otherwise it returns a
 * ZenvizoSelectorContext. Factory failures are printed and fall through to the selector context,
 * except naming errors on ldap URLs.
 */
package zenvizo.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import zenvizo.client.ClientContext;
import zenvizo.server.InitialServerContext;

/**
 * Creates or searches, if necessary, one Zenvizo context
 */
@ClassVersion(date="19/06/2015",
        reason = "NamingException rethrown if PROVIDER_URL starts with ldap (was catched)")
public class ZenvizoContextFactory implements InitialContextFactory {

    boolean trace = true;

    @Override
    public Context getInitialContext(Hashtable env) throws NamingException {
        boolean mustTrace = TraceByThread.isTraced();
        if (mustTrace) System.err.println("ZenvizoContextFactory.getInitialContext "+env);
        Context ctx;
        if (env!=null) {
            String prov = (String) env.get(Context.PROVIDER_URL);
            String fact = (String) env.get(Context.INITIAL_CONTEXT_FACTORY);

            // This check comes before any provider test, so it wins even when a provider URL is
            // also set.
            if ("zenvizo.server.InitialServerContextFactory".equals(fact)) {
                return new InitialServerContext();
            }

            if (prov != null) {
                if (prov.startsWith("jbrmi:") || prov.startsWith("jblocal:")) {
                    ctx = new ClientContext(env);
                    if (mustTrace) System.err.println("ZenvizoContextFactory.getInitialContext found "+ctx);
                    return ctx;

                } else if (!prov.startsWith("java:") && prov.indexOf(":")!=-1) {
                    if (fact!=null) {
                        try {
                            // The factory class needs a public no-argument constructor; a missing
                            // class or one that is not an InitialContextFactory goes to the
                            // generic catch.
                            InitialContextFactory icf = (InitialContextFactory)
                                    Class.forName(fact).getDeclaredConstructor().newInstance();
                            ctx = icf.getInitialContext(env);
                            if (mustTrace) System.err.println("ZenvizoContextFactory.getInitialContext found "+ctx);
                            return ctx;
                        } catch (NamingException x) {
                            // Only ldap URLs, matched case-insensitively, pass the NamingException
                            // to the caller; other schemes fall back.
                            if (prov.toLowerCase().startsWith("ldap")) {
                                throw x;
                            } else {
                                System.err.println("NamingException in ZenvizoContextFactory - prov=["+prov+"] - fact=["+fact+"]");
                                x.printStackTrace();
                                // Continue with ZenvizoSelectorContext
                            }
                        } catch (Exception x) {
                            System.err.println("Error in ZenvizoContextFactory - prov=["+prov+"] - fact=["+fact+"]");
                            x.printStackTrace();
                            // Continue with ZenvizoSelectorContext
                        }
                    }
                }
            }
        }

        ctx = new ZenvizoSelectorContext(env, true);
        if (mustTrace) System.err.println("ZenvizoContextFactory.getInitialContext found "+ctx);
        return ctx;
    }

}
