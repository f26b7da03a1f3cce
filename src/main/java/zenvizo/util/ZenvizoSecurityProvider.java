/*
 * Supplies a java.security.Provider, preferring a class named by a system property or a default
 * class name, then falling back to the providers registered with java.security.Security.
 */
package zenvizo.util;

import java.security.Provider;
import java.security.Security;

@ClassVersion(date="17/12/2012",reason="new")
public class ZenvizoSecurityProvider {

    public ZenvizoSecurityProvider() {

    }

    /**
     * Uses the ZENVIZO_SECURITY_PROVIDER system property if set, else the com.sun.net.ssl provider
     * class. Returns null only when no provider is registered or an error gets past the inner
     * catch.
     */
    public Provider getSecurityProvider() {
        try {
            Class clazz=null;
            try {
                // The named class must be a Provider with a public no-argument constructor, or the
                // cast or construction fails into the fallback below.
                if (System.getProperty("ZENVIZO_SECURITY_PROVIDER")!=null)
                    clazz=Class.forName(System.getProperty("ZENVIZO_SECURITY_PROVIDER"));
                else
                    clazz=Class.forName("com.sun.net.ssl.internal.ssl.Provider");
                return (Provider)clazz.getDeclaredConstructor().newInstance();
            } catch(Exception e) {
                // The fallback looks for a registered provider of the default class and otherwise
                // returns the first one in preference order.
                Provider[] providers = Security.getProviders();
                if (providers!=null && providers.length>0) {
                    for (int i=0;i<providers.length;i++) {
                        String cname=providers[i].getClass().getName();
                        if (cname.equals("com.sun.net.ssl.internal.ssl.Provider"))
                            return providers[i];
                    }
                    return providers[0];
                }
                else
                    return null;
            }
        } catch(Throwable t) {
            System.err.println("Error while searching a security provider :");
            t.printStackTrace();
            return null;
        }
    }
}
