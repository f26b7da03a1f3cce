/*
 * Builds a TLS socket factory from key and trust material set in a per-class properties file, then
 * hands every socket and cipher-suite call to the JSSE factory it made. The constructor runs init,
 * which copies the properties onto this object's fields, opens the keystore and truststore, and
 * initializes an SSLContext. Failures are stored in error rather than thrown. While no factory
 * exists, each later call runs init again, and the createSocket methods then throw an IOException
 * carrying the stored error, so a bad configuration shows up at first use rather than at
 * construction.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import zenvizo.tools.LazyTrustManager;

public class BaseSSLSocketFactory extends SSLSocketFactory {
    /**
     * Stays null until an init run completes; the delegating methods test it to decide whether to
     * run init again.
     */
    private SSLSocketFactory factory;
    /**
     * Last exception caught by init, placed in the message and cause of the IOException thrown by
     * createSocket.
     */
    private Exception error;

	public BaseSSLSocketFactory() {
        init();
    }
	
	public String getKeystore() {
		return keystore;
	}
	
	/**
	 * Setters change only the fields; they reach the SSLContext only if init runs again, which
	 * happens only while factory is still null.
	 */
	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}
	
	public String getKeypass() {
		return keypass;
	}
	
	public void setKeypass(String keypass) {
		this.keypass = keypass;
	}
	
	public String getKeystoreType() {
		return keystoreType;
	}
	
	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}
	
	public String getKeystoreProvider() {
		return keystoreProvider;
	}
	
	public void setKeystoreProvider(String keystoreProvider) {
		this.keystoreProvider = keystoreProvider;
	}
	
	public boolean isAllowAllCert() {
		return allowAllCert;
	}
	
	public void setAllowAllCert(boolean allowAllCert) {
		this.allowAllCert = allowAllCert;
	}
	
	public String getTruststore() {
		return truststore;
	}
	
	public void setTruststore(String truststore) {
		this.truststore = truststore;
	}
	
	public String getTruststorePassword() {
		return truststorePassword;
	}
	
	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}
	
	public String getTruststoreType() {
		return truststoreType;
	}
	
	public void setTruststoreType(String truststoreType) {
		this.truststoreType = truststoreType;
	}
	
	public String getTruststoreProvider() {
		return truststoreProvider;
	}
	
	public void setTruststoreProvider(String truststoreProvider) {
		this.truststoreProvider = truststoreProvider;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	/**
	 * These package-private fields are filled by BeanProperties in init. Their initializers run
	 * before the constructor body, so values from the properties file override these defaults.
	 */
	String keystore;
	String keypass = "secret";
	String keystoreType = "PKCS12";
	String keystoreProvider;
	boolean allowAllCert = false;
	String truststore;
	String truststorePassword;
	String truststoreType = "PKCS12";
	String truststoreProvider;
	boolean debug;
	
    private void init() {
        try {
			// the properties file is named after the simple class name, cut at the first '_'
			String name = getClass().getName();
			int sep = name.lastIndexOf('.');
			// For example, zenvizo.util.BaseSSLSocketFactory becomes BaseSSLSocketFactory.
			if(sep>0) name=name.substring(sep+1);
			sep = name.indexOf('_');
			// A subclass named Foo_Test would read Foo.properties; a leading underscore is not cut
			// because sep must be above zero.
			if(sep>0) name=name.substring(0,sep);
			File propertiesFile = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}conf${/}"+name+".properties"));
			if(propertiesFile.exists()) BeanProperties.setProperties(propertiesFile,this,false);
            SSLContext sslcontext = SSLContext.getInstance("TLS");
			KeyManager[] keyManager = null;
			TrustManager[] trustManager = null;
			// Key managers are built only when both keystore and keypass are non-empty; otherwise
			// null goes to sslcontext.init.
			if(!StringUtility.isEmpty(keystore) && !StringUtility.isEmpty(keypass)){
				File f = new File(StringUtility.parseSystemProperty(keystore));
				// A relative name that does not exist as given, such as client.p12, is looked for
				// again under the certificates directory of the base path; an absolute path gets
				// no second lookup.
				if(!f.exists() && !f.isAbsolute()) f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates${/}"+keystore));
				if(!f.exists()) throw new RuntimeException("keystore "+f.getAbsolutePath()+" not found");
				// A provider name of BC, in any case, registers BouncyCastle by reflection before
				// getInstance asks for it by name.
				if("BC".equalsIgnoreCase(keystoreProvider)) Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance());
				KeyStore ks = (StringUtility.isEmpty(keystoreProvider)?KeyStore.getInstance(keystoreType):KeyStore.getInstance(keystoreType,keystoreProvider));
				String pass = keypass;
				try{
					// If the stored password decrypts to text starting with WL, the rest of that
					// text is used. A failed decrypt is ignored and the value is used as written.
					String decrypted = Cipher.decrypt("WL",pass);
					if(decrypted.startsWith("WL")) pass = decrypted.substring(2);
				}catch(Exception e){}
				ks.load(new FileInputStream(f),pass.toCharArray());
				KeyManagerFactory kmf= KeyManagerFactory.getInstance("SunX509");
				// The password that opened the store is also used to recover the private keys, so
				// both must match.
				kmf.init(ks,pass.toCharArray());
				keyManager = kmf.getKeyManagers();
				// The password is logged only through hidePassword, and only when debug is on.
				if(debug) System.err.println(getClass().getName()+": keyManager initialized with keystore "+f.getAbsolutePath()+" and keypass "+StringUtility.hidePassword(keypass));
			}
			// allowAllCert takes precedence, and the truststore settings are ignored when it is
			// set.
			if(allowAllCert){
				//accepting all certificates
				trustManager = new TrustManager[] {new LazyTrustManager(debug)};
			}else if(!StringUtility.isEmpty(truststore)){
				File f = new File(StringUtility.parseSystemProperty(truststore));
				if(!f.exists() && !f.isAbsolute()) f = new File(StringUtility.parseSystemProperty("${zenvizo.base}${/}certificates${/}"+truststore));
				if(!f.exists()) throw new RuntimeException("truststore "+f.getAbsolutePath()+" not found");
				if("BC".equalsIgnoreCase(truststoreProvider)) Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance());
				KeyStore ts = (StringUtility.isEmpty(truststoreProvider)?KeyStore.getInstance(truststoreType):KeyStore.getInstance(truststoreType,truststoreProvider));
				String pass = truststorePassword;
				try{
					String decrypted = Cipher.decrypt("WL",pass);
					if(decrypted.startsWith("WL")) pass = decrypted.substring(2);
				}catch(Exception e){}
				// A null password still loads the truststore, but KeyStore skips its integrity
				// check.
				ts.load(new FileInputStream(f),pass==null?null:pass.toCharArray());
				TrustManagerFactory tmf= TrustManagerFactory.getInstance("SunX509");
				tmf.init(ts);
				trustManager = tmf.getTrustManagers();
			}
			// Any null array here makes the SSLContext fall back to the platform's default key or
			// trust managers.
			sslcontext.init(keyManager,trustManager,new SecureRandom());
            factory = sslcontext.getSocketFactory();
        } catch (Exception e) {
            // Errors are kept and printed rather than rethrown, so the constructor never fails.
            error = e;
            e.printStackTrace();
        }
    }

    @Override
    public Socket createSocket() throws IOException {
		// Retrying init picks up a keystore or properties file that was missing or wrong on the
		// earlier run.
		if (factory==null) init();
		if (factory==null) throw new IOException("SSL socket factory not initialized: "+error, error);
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket,String host,int port,boolean autoClose) throws IOException {
		if (factory==null) init();
		if (factory==null) throw new IOException("SSL socket factory not initialized: "+error, error);
        return factory.createSocket(socket,host,port,autoClose);
    }

    @Override
    public Socket createSocket(InetAddress address,int port,InetAddress localAddress,int localPort) throws IOException {
		if (factory==null) init();
		if (factory==null) throw new IOException("SSL socket factory not initialized: "+error, error);
        return factory.createSocket(address,port,localAddress,localPort);
    }

    @Override
    public Socket createSocket(InetAddress address,int port) throws IOException {
		if (factory==null) init();
		if (factory==null) throw new IOException("SSL socket factory not initialized: "+error, error);
        return factory.createSocket(address,port);
    }

    @Override
    public Socket createSocket(String host,int port,InetAddress localAddress,int localPort) throws IOException {
		if (factory==null) init();
		if (factory==null) throw new IOException("SSL socket factory not initialized: "+error, error);
        return factory.createSocket(host,port,localAddress,localPort);
    }

    @Override
    public Socket createSocket(String host,int port) throws IOException {
		if (factory==null) init();
		if (factory==null) throw new IOException("SSL socket factory not initialized: "+error, error);
        return factory.createSocket(host,port);
    }

    @Override
    public String[] getDefaultCipherSuites() {
		// Runs init again while no factory exists, as the socket methods do.
		if (factory==null) init();
        return factory.getSupportedCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
		if (factory==null) init();
        return factory.getSupportedCipherSuites();
    }
}
