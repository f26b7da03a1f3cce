package zenvizo.record;

import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;

import zenvizo.server.Container;
import zenvizo.transform.Transformer;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
  * Holds a cache of Transformer objects, keyed by process key and transformer name,
  * prefixed by the domain of the current thread when one is set.
  * To enable the cache simply set the configuration property
  * <code>repository.transformer.cache</code> to <code>true</code>; while it is disabled
  * any cached entry is cleared.
  */

@ClassVersion(
  date={"14/02/2022", "11/05/2022"},
reason={"First release", "If cache is disabled and it contains some entries, it is cleared"}
)

public class TransformerCache
  {
  // This property is read on every call, so enabling or disabling takes effect at runtime. It is
  // also used as the logger name.
  final static String cachepn = "repository.transformer.cache";
  final static String logpn = "repository.transformer.cache.log";
  // The cache is shared by all threads and domains. ConcurrentHashMap rejects null keys and
  // values, so a transformer being added must not be null.
  static ConcurrentHashMap<String,Transformer> cache = new ConcurrentHashMap<>();

  /**
    * Returns the Transformer for the given process and name, holded into this cache,
    * if the configuration property <code>repository.transformer.cache</code> is set to
    * <code>true</code>, otherwise returns always null.
    *
    * @param key the key of the process whose transformer must be searched.
    * @param name the name of the transformer to search.
    * @return the Transformer object with the given key{@code /}name.
    */
  public static Transformer getTransformer(String key, String name)
    {
    if(!useCache())
      return null;
    //try with a domain-level key first
    String domKey = getDomainKey(key, name);
    Transformer trans = null;
    if(domKey != null)
      {
      trans = cache.get(domKey);
      debug("getTransformer for "+domKey+" got "+trans);
      }
    if(trans == null)
      {
      StringBuilder sb = new StringBuilder(key);
      sb.append('/').append(name);
      trans = cache.get(sb.toString());
      debug("getTransformer for "+sb.toString()+" got "+trans);
      }
    return trans;
    }
  
  /**
    * Adds the given Transformer with the given key{@code /}name to the transformer cache,
    * if the configuration property <code>repository.transformer.cache</code> is set to
    * <code>true</code>, otherwise simply return.
    *
    * @param key the key of the process which holds the transformer.
    * @param name the name of the transformer to store in this cache.
    * @param transfo the Transformer to store in this cache.
    */
  public static void addTransformer(String key, String name, Transformer transfo)
    {
    if(!useCache())
      return;
    //use a domain-level key if there is a domain
    String domKey = getDomainKey(key, name);
    // With a domain set, the entry goes only under the domain key. A domain thread never writes
    // the plain key/name entry.
    if(domKey != null)
      {
      cache.put(domKey, transfo);
      debug("addTransformer for "+domKey);
      }
    else
      {
      StringBuilder sb = new StringBuilder(key);
      sb.append('/').append(name);
      cache.put(sb.toString(), transfo);
      debug("addTransformer for "+sb.toString());
      }
    }

  /**
    * Removes the transtormer with the given key{@code /}name from the cache,
    * if the configuration property <code>repository.transformer.cache</code> is set to
    * <code>true</code>, otherwise simply return.
    *
    * @param key the key of the process which holds the process.
    * @param name the name of the transformer to remove from this cache.
    * @return the transformer removed from this cache.
    */
  public static Transformer removeTransformer(String key, String name)
    {
    if(!useCache())
      return null;
    //use a domain-level key if there is a domain
    String domKey = getDomainKey(key, name);
    // With a domain set, only the domain entry is removed; a plain entry with the same key/name
    // stays.
    if(domKey != null)
      {
      debug("removeTransformer for "+domKey);
      return cache.remove(domKey);
      }
    else
      {
      StringBuilder sb = new StringBuilder(key);
      sb.append('/').append(name);
      debug("removeTransformer for "+sb.toString());
      return cache.remove(sb.toString());
      }
    }
  
  /**
    * Returns true if the configuration property <code>repository.transformer.cache</code>
    * is set to <i>true</i>, otherwise clears the cache and returns false.
    */
  private static boolean useCache()
    {
    // Only the exact string "true" enables the cache. Null or any other value disables it and
    // empties it.
    boolean doit = "true".equals(DynamicConfigProperties.getProperty(cachepn));
    if(!doit && cache.size()>0)
      cache.clear();
    return doit;
    }

  private static void debug(String msg)
    {
    // Logging needs both its own property set to "true" and the logger enabled at DEBUG.
    boolean doit = "true".equals(DynamicConfigProperties.getProperty(logpn));
    if(!doit)
      return;
    Logger logger = Logger.getLogger(cachepn);
    if(logger.isEnabledFor(Level.DEBUG))
      {
      StringBuilder sb = new StringBuilder("tid=");
      try
        {
        // The application name is added only when the JNDI lookup succeeds; otherwise it is
        // silently left out.
        InitialContext ctx = new InitialContext();
        String proc = (String)ctx.lookup("java:comp/env/zenvizo/application");
        sb.append("process=").append(proc).append(" ");
        }
      catch(Exception e)
        {}
      sb.append("TransformerCache.");
      sb.append(msg);
      logger.debug(sb.toString());
      }
    }

  private static String getDomainKey(String key, String name)
    {
    String domKey = null;
    String domain = Container.getThreadDomain();
    if(domain != null && domain.length() >0)
      {
      StringBuilder sb = new StringBuilder(domain);
      sb.append('@');
      // A key already prefixed with the domain is not prefixed again: domain "d1" with key "d1@p"
      // gives "d1@p/t", not "d1@d1@p/t".
      if(!key.startsWith(sb.toString()))
        sb.append(key);
      else
        sb = new StringBuilder(key);//key already holds the domain
      sb.append('/').append(name);
      domKey = sb.toString();
      }
    // Null when the thread has no domain or an empty one.
    return domKey;
    }
  
  }
