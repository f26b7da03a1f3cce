/*
 * JNDI object factory that Tomcat calls to build resources declared with a resource reference. It
 * accepts only objects whose class is org.apache.naming.ResourceRef or a subclass, and reads the
 * connector-location, jndi-name and provider URL addresses from the reference. It then chooses by
 * the referenced class name: a CCI connection factory built from a resource adapter's deployment
 * descriptors, a JMS topic connection factory looked up over RMI, or a JMS topic created through a
 * remote broker admin. Other class names yield null. view is a separate helper that prints a
 * naming tree.
 */
package zenvizo.util;

import java.io.File;
import java.lang.reflect.Method;
import java.rmi.Naming;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.directory.DirContext;
import javax.naming.spi.ObjectFactory;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ManagedConnectionFactory;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.ConnectionDefinition;
import zenvizo.server.deploy.Connector;
import zenvizo.server.deploy.OutboundResourceadapter;
import zenvizo.server.deploy.Resourceadapter;
import zenvizo.server.deploy.runtime.ZenvizoRa;
import zenvizo.server.deploy.runtime.RtConnector;

public class TomcatConnectionFactory implements ObjectFactory {

  @Override
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env) throws Exception {

    // ResourceRef is loaded through obj's own class loader, so the check matches the naming
    // classes that created the reference.
    Class resourceRefClass = obj.getClass().getClassLoader().loadClass("org.apache.naming.ResourceRef");
    if (resourceRefClass.isAssignableFrom(obj.getClass())) {
      Reference reference = (Reference) obj;
      String factClass = reference.getClassName();
      
      // default values
      String mcfClass = null;
      String location = null;
      String jndiName = null;
      String provider = null;
      // get the values given in the resource declaration
      Enumeration addresses = ((Reference) obj).getAll();
      // Addresses of other types are ignored, and when a type repeats the last value wins; any of
      // the three may stay null.
      while (addresses.hasMoreElements()) {
        RefAddr refAddr = (RefAddr) addresses.nextElement();
        if ("connector-location".equals(refAddr.getType())) {
          location = refAddr.getContent().toString();
        } else if ("jndi-name".equals(refAddr.getType())) {
          jndiName = refAddr.getContent().toString();
        } else if ("zenvizo.naming.provider.url".equals(refAddr.getType())) {
          provider = refAddr.getContent().toString();
        }
      }

      try {
        if ("javax.resource.cci.ConnectionFactory".equals(factClass)) {
          ConnectionFactory connectionFactory = null;
          // build the path for resource adaptor
          String zenvizoBase = System.getProperty ( "zenvizo.base");
          // If zenvizo.base is unset, this constructor throws on the null string, and the
          // exception is printed and rethrown below.
          StringBuffer sb=new StringBuffer(zenvizoBase);
          sb.append('/').append(location);
          // The connector directory is zenvizo.base + "/" + connector-location, with slashes turned
          // into the platform separator.
          File dir=new File(sb.toString().replace('/',File.separatorChar));

          File metainf= new File(dir,"META-INF");
          String xml= new String( FileContent.getContent( new File(metainf,"ra.xml")));
          XMLJava x2j=new XMLJava();
          Connector conn = (Connector)x2j.convert(xml,new Connector());

          Resourceadapter ra= conn.getResourceadapter();
          OutboundResourceadapter ora= ra.getOutboundResourceadapter();
          // Only the first connection definition in ra.xml is used.
          ConnectionDefinition cd= ora.getConnectionDefinition()[0];
          mcfClass = cd.getManagedconnectionfactoryClass();
          ManagedConnectionFactory mcf = (ManagedConnectionFactory) Class.forName(mcfClass).getDeclaredConstructor().newInstance();
          // Properties are applied in this order: adapter-level when present, then
          // definition-level, then the runtime ones below.
          if ( ra.getConfigProperty() != null) {
            ConfigProperty.configure( mcf, ra.getConfigProperty(), false);
          }
          ConfigProperty.configure( mcf, cd.getConfigProperty(), false);

          // runtime properties of the named connector override the deployment ones
          File jraf = new File( metainf, "zenvizo-ra.xml");
          // Runtime overrides apply only when zenvizo-ra.xml exists and a jndi-name was given. A
          // failure here is printed and the factory is still built from the deployment values.
          if (jraf.exists() && jndiName != null) {
            try {
              xml= new String( FileContent.getContent( jraf));
              // The current system properties are cloned so they can be put back right after the
              // conversion.
              Properties old = (Properties) System.getProperties().clone();
              Properties p=System.getProperties();
              // The standalone flag is set in the system properties while zenvizo-ra.xml is
              // converted.
              p.put("zenvizo.connector.standalone","true");
              System.setProperties(p);
              ZenvizoRa jra = (ZenvizoRa) x2j.convert( xml, new ZenvizoRa());
              System.setProperties(old);
              // The runtime entry is selected by the jndi-name taken from the reference.
              RtConnector rtc = jra.getRtConnector( jndiName);
              ConfigProperty.configure( mcf, rtc.getConfigProperty(), false);
            } catch (Exception e1) {
              e1.printStackTrace();
            }
          }
    
          connectionFactory = (ConnectionFactory) mcf.createConnectionFactory();
          return connectionFactory;

        } else if ("javax.jms.TopicConnectionFactory".equals(factClass)) {
          // A jbrmi scheme is switched to rmi for java.rmi.Naming, and a slash is added only when
          // the URL lacks one, so the binding name never follows two slashes.
          URLParser providerUrl = new URLParser( provider);
          String proto = providerUrl.getProtocol();
          if ("jbrmi".equals( proto)) {
            providerUrl.setProtocol( "rmi");
          }

          // FSTopicConnectionFactory is the JMS binding name in JNDI-RMI
          StringBuilder sb = new StringBuilder(providerUrl.toString());
          if (!providerUrl.toString().endsWith("/")) {
            sb.append("/");
          }
          sb.append("FSTopicConnectionFactory");
          javax.jms.ConnectionFactory cf = (javax.jms.ConnectionFactory) Naming.lookup( sb.toString());
          return cf;

        } else if ("javax.jms.Topic".equals(factClass)) {
          URLParser providerUrl = new URLParser( provider);
          String proto = providerUrl.getProtocol();
          if ("jbrmi".equals( proto)) {
            providerUrl.setProtocol( "rmi");
          }

          // FSBrokerAdmin is the broker admin binding in JNDI-RMI, it creates the topic
          StringBuilder sb = new StringBuilder(providerUrl.toString());
          if (!providerUrl.toString().endsWith("/")) {
            sb.append("/");
          }
          sb.append("FSBrokerAdmin");
          Object admin = Naming.lookup( sb.toString());
          // createTopic is found by reflection on the remote object's class with one String
          // parameter and is called with the jndi-name as the topic name.
          Method mt = admin.getClass().getMethod( "createTopic", String.class);
          Object[] args = new Object[1];
          args[0] = jndiName;
          Topic top = (Topic) mt.invoke( admin, args);
          return top;

        }
      } catch (Exception e) {
        // Errors are printed here and still propagated to the naming lookup.
        e.printStackTrace();
        throw e;
      }
      // Reached when a ResourceRef names a class that none of the three branches handles.
      return(null);
    } else {
      return(null);
    }
  }

  /**
   * Recursively prints each binding of a directory context to standard error and descends into
   * each entry that is itself a DirContext; an error ends the listing at that level only, since
   * every call has its own catch.
   */
  void view( DirContext srcDir) {

    try {

      // Enumerate.
      NamingEnumeration enumeration = srcDir.list("");

      // List subcontexts.
      while( enumeration.hasMoreElements()) {
        NameClassPair ncPair = (NameClassPair) enumeration.nextElement();
        String name = ncPair.getName();
        Object object = srcDir.lookup(name);
        System.err.println("### Name=" + name + " object=" + object);
        if (object instanceof DirContext) {
          view((DirContext)object);
        }
      }

    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}
