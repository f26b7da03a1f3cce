/*
 * Runs a Jeebox client as an SshServer bound to the loopback address, and decides at startup
 * whether the process should instead become a hub or an asynchronous client. main copies the
 * arguments and parses them through getOpt. It then hands control to JeeboxHub when a hub is
 * requested and its properties file exists, loads an AsyncJeeboxClient by reflection, handles a
 * stop request, or calls run. run first purges the files named in a cleanup list, then publishes
 * connection, keystore, proxy and key settings as system properties before delegating to
 * SshServer.run. The static arguments array and async flag carry state from main and getOpt to the
 * later switch to the asynchronous client.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

import zenvizo.hub.JeeboxHub;
import zenvizo.util.BeanProperties;
import zenvizo.util.ClassVersion;
import zenvizo.util.DynamicConfigProperties;
import zenvizo.util.FileUtility;
import zenvizo.util.ZenvizoVersion;
import zenvizo.util.StringUtility;

@ClassVersion(date={"19/09/2014","05/02/2021","24/09/2021",
  "17/11/2021","20/04/2022","19/10/2022","30/01/2023"},
reason={"new","process files to be deleted",
  "jeeboxKeystore system properties","jeebox-client to jeebox-hub migration",
  "suppress mss package reference","displayLibrariesVersion",
  "use of msspro package if available"})
public class JeeboxClient extends SshServer
{
  // Comma-separated list of thread configuration files read by startExternals; an entry may be
  // absolute or relative to ${zenvizo.base}/conf.
  String externals;
  // Set by getOpt when -async is present and never reset; it is static so main can read it after
  // parsing runs on the instance.
  private static boolean async=false;
  // Copy of the command-line arguments taken in main, reused by switchToAsyncJeeboxClient so the
  // asynchronous client starts with the same options.
  private static String[] arguments;
  // Published by run as jeebox.keystore.file, but only when the keystore password is also
  // non-empty.
  String jeeboxKeystoreFile;
  String jeeboxKeystorePass;
  // Published by run as jeebox.keystore.mapping whenever it is non-empty, independently of the
  // keystore file and password.
  String jeeboxKeystoreMappingFile;
  // When true, main first tries to launch a hub from conf/jeebox-hub.properties before falling
  // back to the other start modes.
  boolean jeeboxHub;
  // Path given after -prop; switchToJeeboxHub rewrites this file so that its jeeboxHub entry reads
  // true.
  String configFile;

  // Replaces SshServer defaults with port 0, loopback-only binding, password and public-key
  // authentication, forwarding, admin commands and reconnect on error.
  public JeeboxClient()
  {
    super();

    // override members of SshServer
    port=0;
    bindAddress="127.0.0.1";
    defaultHomeDirectory="${zenvizo.home}";
    enablePasswordAuth=true;
    enablePublicKeyAuth=true;
    forwardingEnabled=true;
    zenvizoAdminEnabled=true;
    jeeboxClient=true;
    jeeboxReconnectOnError=true;
  }


  // Returns true only if the class can be loaded and instantiated through its no-argument
  // constructor; any Throwable, including a missing class or a linkage error, yields false.
  public static boolean isMssproPkgAvailable()
  {
    boolean available=false;
    try
    {
      Class clazz=Class.forName("msspro.tools.SmtpServer");
      Object o=clazz.newInstance();
      available=true;
    }
    catch(Throwable t)
    {
      available=false;
    }
    return available;
  }

  // The order of steps matters: getOpt sets async, stop and the hub flag, and every branch below
  // reads them.
  public static void main(String[] args) throws Exception
  {
    JeeboxClient server=new JeeboxClient();
    // recopie du tableau d'arguments pour passage en contexte zenvizo asynchrone si besoin
    arguments=new String[args.length];
    System.arraycopy(args, 0, arguments, 0, args.length);

    try
    {
      // création du répertoire temporaire s'il n'existe pas
      File tmp=new File(System.getProperty("java.io.tmpdir"));
      // Creating java.io.tmpdir up front lets run call File.createTempFile later; a failure here
      // is deliberately ignored.
      if (!tmp.exists()) tmp.mkdirs();
    }
    catch(Exception e)
    {
      // volontairement vide
    }
    // A false result from getOpt ends main without starting anything.
    if(!server.getOpt(args))
    {
      return;
    }
    // permet de ne pas lancer ce serveur si on lance un Jeebox Hub
    if(server.isJeeboxHub())
    {
      try
      {
        File file=new File(StringUtility.parseSystemProperty(
          "${zenvizo.base}${/}conf${/}jeebox-hub.properties"));
        // If the hub properties file is missing, or the hub throws, execution falls through to the
        // async or normal start below.
        if(file.exists())
        {
          JeeboxHub jeeboxHub=new JeeboxHub();
          jeeboxHub.setPropertyFile(file.getAbsolutePath());
          jeeboxHub.run();
          return;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // The async client is loaded by name, so neither package is needed at compile time. The msspro
    // implementation is tried first and the zenvizo one second. If both fail the process exits.
    if(async)
    {
      try
      {
        Class clazz=Class.forName("msspro.mssante.AsyncJeeboxClient");
        Method m=clazz.getDeclaredMethod("main",new Class[] {String[].class});
        // The static main is invoked with a null target and receives args itself rather than the
        // arguments copy.
        m.invoke(null,new Object[] {args});
      }
      catch(Throwable t)
      {
        if("true".equals(DynamicConfigProperties.
            getProperty("mssante.msspro.traces")))
        {
          new Exception("PFI.MSSANTE NOT FOUND").printStackTrace();
        }
        try
        {
          Class clazz=Class.forName("zenvizo.mssante.AsyncJeeboxClient");
          Method m=clazz.getDeclaredMethod("main",new Class[] {String[].class});
          m.invoke(null,new Object[] {args});
        }
        catch(Throwable e)
        {
          t.printStackTrace();
          // The process exits with status 0 when neither class can be invoked.
          System.exit(0);
        }
      }
    }
    else if(server.stop && server.external)
    {
      // A stop request for an external server only exits this process; a stop request otherwise
      // calls stopServer(true) on this instance.
      System.exit(0);
    }
    else if(server.stop && !server.external)
    {
      server.stopServer(true);
    }
    else
    {
      server.run();
    }
  }

  /**
   * @see zenvizo.tools.SshServer#run()
   */
  @Override
  @SuppressWarnings("resource")
  public void run()
  {
    // Each non-empty line of conf/files_to_delete.txt that does not start with # names a file to
    // delete. Comment lines and paths that no longer exist are dropped, and paths whose deletion
    // fails are written to a temp file that then replaces the list, so they are retried on the
    // next start. Example: a list of three paths where one is deleted, one fails and one is
    // missing becomes a one-line file, and the report shows 1 processed / 1 failed.
    try
    {
      File file=new File(StringUtility
        .parseSystemProperty("${zenvizo.base}${/}conf${/}files_to_delete.txt"));
      if(file.exists())
      {
        BufferedReader br=new BufferedReader(new FileReader(file));
        File tmp=File.createTempFile("todelete_",".txt");
        PrintWriter out=new PrintWriter(tmp);
        int processed=0;
        int failure=0;
        for(String l=br.readLine();l!=null;l=br.readLine())
        {
          if(!l.startsWith("#") && l.length()!=0)
          {
            File f=new File(l);
            if(f.exists())
            {
              boolean b=f.delete();
              if(!b)
              {
                failure++;
                out.println(f.getAbsolutePath());
              }
              else
              {
                processed++;
              }
            }
          }
        }
        br.close();
        out.flush();
        out.close();
        // A null result from CopyFile is reported as FAILED in the summary line.
        File res=FileUtility.CopyFile(tmp,file);
        System.err
          .println("CLEANUP FILES TO DELETE : "+processed+" processed / "
            +failure+" failed / update processed-file "
            +((res==null)?"FAILED":"OK"));
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    // Each setting below becomes a system property only when it has a value, so an empty option
    // leaves any existing property of that name untouched.
    if(!StringUtility.isEmpty(getJeeboxHost()))
    {
      // on rajoute les informations de connexion Zenvizo si besoin
      System.setProperty("zenvizo.server.host", getJeeboxHost());
      System.setProperty("zenvizo.server.port", ""+getJeeboxPort());
    }
    // The keystore file and password are published together or not at all; the private key and
    // passphrase below follow the same pairing.
    if(!StringUtility.isEmpty(getJeeboxKeystoreFile())&&
        !StringUtility.isEmpty(getJeeboxKeystorePass()))
    {
      System.setProperty("jeebox.keystore.file", getJeeboxKeystoreFile());
      System.setProperty("jeebox.keystore.pass", getJeeboxKeystorePass());
    }
    if(!StringUtility.isEmpty(getJeeboxKeystoreMappingFile()))
    {
      System.setProperty("jeebox.keystore.mapping",
        getJeeboxKeystoreMappingFile());
    }
    if(!StringUtility.isEmpty(getJeeboxProxyHost()))
    {
      System.setProperty("jeebox.proxy.host", getJeeboxProxyHost());
    }
    // The port is published only when it is positive, so 0 or a negative value leaves
    // jeebox.proxy.port unset.
    if(getJeeboxProxyPort()>0)
    {
      System.setProperty("jeebox.proxy.port", ""+getJeeboxProxyPort());
    }
    if(!StringUtility.isEmpty(getJeeboxProxyType()))
    {
      System.setProperty("jeebox.proxy.type", getJeeboxProxyType());
    }
    if(!StringUtility.isEmpty(getJeeboxProxyUser()))
    {
      System.setProperty("jeebox.proxy.user", getJeeboxProxyUser());
    }
    if(!StringUtility.isEmpty(getJeeboxProxyPassword()))
    {
      System.setProperty("jeebox.proxy.pass", getJeeboxProxyPassword());
    }
    if(!StringUtility.isEmpty(getJeeboxPrivateKey()) &&
        !StringUtility.isEmpty(getJeeboxPassphrase()))
    {
      System.setProperty("jeebox.private.key", getJeeboxPrivateKey());
      System.setProperty("jeebox.pass.phrase", getJeeboxPassphrase());
    }
    // Server startup happens only after every property above is set, so startup code that reads
    // them sees these values.
    super.run();
  }

  /**
   * @see zenvizo.tools.SshServer#switchToAsyncJeeboxClient()
   */
  @Override
  protected void switchToAsyncJeeboxClient()
  {
    // Stops this server first, then starts AsyncJeeboxClient with the arguments saved by main,
    // trying the same two class names in the same order as main. Unlike main, failure of both only
    // prints a stack trace and does not exit the process.
    stopServer();
    try
    {
      Class clazz=Class.forName("msspro.mssante.AsyncJeeboxClient");
      Method m=clazz.getDeclaredMethod("main",new Class[] {String[].class});
      m.invoke(null,new Object[] {arguments});
    }
    catch(Throwable t)
    {
      if("true".equals(DynamicConfigProperties.
          getProperty("mssante.msspro.traces")))
      {
        new Exception("MSSPRO.MSSANTE NOT FOUND").printStackTrace();
      }
      try
      {
        Class clazz=Class.forName("zenvizo.mssante.AsyncJeeboxClient");
        Method m=clazz.getDeclaredMethod("main",new Class[] {String[].class});
        m.invoke(null,new Object[] {arguments});
      }
      catch(Throwable e)
      {
        t.printStackTrace();
      }
    }
  }

  /**
   * @see zenvizo.tools.SshServer#switchToJeeboxHub(java.lang.String)
   */
  @Override
  public boolean switchToJeeboxHub(String username)
  {
    // Records the hub user, then rewrites configFile so that its jeeboxHub entry reads true,
    // writing a temp file and moving it over the config file in one step. The result is false on
    // every path, including after a successful rewrite, and errors are only printed.
    System.err.println("JEEBOX: switchToJeeboxHub '"+username+"'");
    setJeeboxHubUser(username);
    try
    {
      System.err.println("configFile="+configFile);
      File file=new File(configFile);
      if(file.exists())
      {
        BufferedReader br=new BufferedReader(new FileReader(file));
        // Creating the temp file beside the config file keeps the later move on the same file
        // system.
        File tmp=File.createTempFile("jbxcli_",".properties",file.getAbsoluteFile().getParentFile());
        PrintWriter out=new PrintWriter(tmp);
        boolean wrote=false;
        for(String l=br.readLine(); l!=null; l=br.readLine())
        {
          // An existing jeeboxHub= line is set to true. The line is appended only when no such
          // line exists.
          if(l.startsWith("jeeboxHub="))
          {
            wrote=true;
            l="jeeboxHub=true";
          }
          out.println(l);
        }
        // Example: a file with no jeeboxHub= line gains a blank line, jeeboxHub=true and another
        // blank line at its end.
        if(!wrote)
        {
          out.println();
          out.println("jeeboxHub=true");
          out.println();
        }
        br.close();
        out.flush();
        out.close();
        Files.move(tmp.toPath(),file.toPath(),StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * @see zenvizo.tools.SshServer#getOpt(java.lang.String[])
   */
  @Override
  protected boolean getOpt(String[] args)
  {
    for(int i=0;i<args.length;i++)
    {
      if("-async".equals(args[i]))
      {
        async=true;
      }
      else if("-prop".equals(args[i]) && i<args.length-1)
      {
        configFile = args[++i];
      }
    }
    return super.getOpt(args);
  }

  /**
   * @see zenvizo.tools.SshServer#startExternals()
   */
  @Override
  protected void startExternals()
  {
    // Starts one thread per configuration file listed in externals. Each file is loaded as
    // properties and its aliases are processed. The class named by the class property is then
    // instantiated through its no-argument constructor, given the remaining properties as bean
    // properties, and started. A failure on one entry is logged and the loop moves on to the next.
    System.err.println("startExternals="+externals);
    if(!StringUtility.isEmpty(externals))
    {
      String[] ext=StringUtility.toArray(externals,",",true);
      for(int i=0;i<ext.length;i++)
      {
        try
        {
          File f=new File(ext[i]);
          // A relative path that does not exist is retried under ${zenvizo.base}/conf. An absolute
          // path that does not exist is skipped.
          if(!f.exists() && !f.isAbsolute())
          {
            f=new File(System.getProperty("zenvizo.base")+File.separator+"conf",
              ext[i]);
          }
          if(f.exists())
          {
            Properties props=new Properties();
            props.load(new FileInputStream(f));
            new SshAdminCommand().processAliases(props);
            // need to remove threadName property before
            String threadName=null;
            try
            {
              // threadName and class are removed before setProperties so they are not applied as
              // bean properties of the thread.
              threadName=(String)props.remove("threadName");
            }
            catch(Exception e)
            {
              // NOP
            }
            // The named class must extend Thread, or the cast fails; that failure, like a missing
            // class property, ends in the error log for this entry.
            Thread thread=(Thread)Class.forName((String)props.remove("class"))
                .getDeclaredConstructor().newInstance();
            if(!StringUtility.isEmpty(threadName))
            {
              thread.setName(threadName);
            }
            // Properties are applied before start so the thread already holds its configuration
            // when it begins running.
            BeanProperties.setProperties(props,thread,false);
            thread.start();
            log4j.info("thread "+thread.getClass().getName()+" launched");
          }
          else
          {
            log4j.warn("thread config file "+ext[i]+" not found - skipped");
          }
        }
        catch(Exception e)
        {
          log4j.error("can't launch thread "+ext[i],e);
        }
      }
    }
  }

  public String getExternals()
  {
    return externals;
  }

  public void setExternals(String externals)
  {
    this.externals=externals;
  }
  
  public String getJeeboxKeystoreFile()
  {
    return jeeboxKeystoreFile;
  }

  public void setJeeboxKeystoreFile(String jeeboxKeystoreFile)
  {
    this.jeeboxKeystoreFile=jeeboxKeystoreFile;
  }

  public String getJeeboxKeystorePass()
  {
    return jeeboxKeystorePass;
  }

  public void setJeeboxKeystorePass(String jeeboxKeystorePass)
  {
    this.jeeboxKeystorePass=jeeboxKeystorePass;
  }

  public String getJeeboxKeystoreMappingFile()
  {
    return jeeboxKeystoreMappingFile;
  }

  public void setJeeboxKeystoreMappingFile(String jeeboxKeystoreMappingFile)
  {
    this.jeeboxKeystoreMappingFile=jeeboxKeystoreMappingFile;
  }

  public boolean isJeeboxHub()
  {
    return jeeboxHub;
  }

  public void setJeeboxHub(boolean jeeboxHub)
  {
    this.jeeboxHub=jeeboxHub;
  }

  // Prints the banner, then asks a public service for this host's public IP with a timeout of
  // 10000, routing through the configured proxy when a proxy host is set, and finally lists
  // library versions. Any error in the IP lookup is printed and does not stop the version listing.
  @Override
  public void displayStartMessage()
  {
    System.err.println("     _           _                         _ _            _   ");
    System.err.println("    | | ___  ___| |__   _____  __      ___| (_) ___ _ __ | |_ ");
    System.err.println(" _  | |/ _ \\/ _ \\ '_ \\ / _ \\ \\/ /____ / __| | |/ _ \\ '_ \\| __|");
    System.err.println("| |_| |  __/  __/ |_) | (_) >  <_____| (__| | |  __/ | | | |_ ");
    System.err.println(" \\___/ \\___|\\___|_.__/ \\___/_/\\_\\     \\___|_|_|\\___|_| |_|\\__|");
    System.err.println("                                                              ");

    // réseau
    try
    {
      Http http=new Http()
      {
        // printDebug is overridden to do nothing, so the lookup adds no debug output to the
        // console.
        @Override
        protected void printDebug(String msg,Throwable t)
        {
          // NOP
        }
      };
      http.setUrl("https://ipcheck.example/myip.php");
      http.setQuiet(true);
      http.setIgnoreBadCertificate(false);
      http.setTimeout(10000);
      http.setOutputFile("+");
      if(!StringUtility.isEmpty(getJeeboxProxyHost()))
      {
        http.setProxyType(getJeeboxProxyType());
        http.setProxyHost(getJeeboxProxyHost());
        http.setProxyUser(getJeeboxProxyUser());
        http.setProxyPassword(getJeeboxProxyPassword());
      }
      http.get();
      if(http.getResponse()!=null)
      {
        String publicIp=http.getResponse().trim();
        if(!StringUtility.isEmpty(publicIp))
        {
          System.err.println("Public IP address: "+publicIp);
        }
      }
      else
      {
        System.err.println(
          "Error checking public IP address on ipcheck.example : no response");
      }
    }
    catch(Exception e)
    {
      System.err.println(
        "Error checking public IP address on ipcheck.example : "+e.toString());
    }
    displayLibrariesVersion();
  }

  /**
   * Affiche les versions des librairies Jeebox
   */
  private void displayLibrariesVersion()
  {
    // Prints three aligned sections to stderr: product details read from boot.jar; each matching
    // jar in ${zenvizo.home}/lib with its modification time and size; and the recorded versions of
    // four classes. Each section pads names to its longest key; for example, Product-Name,
    // Product-Version, Build-Date and Build give a width of 15. Any Throwable, such as a missing
    // lib directory that leaves list null, silently ends the output.
    try
    {
      String[] list;
      int max=0;
      File dir=new File(StringUtility.parseSystemProperty("${zenvizo.home}${/}lib"));
      
      // récupération des informations sur les jar du produit
      list=dir.list(new FilenameFilter() {
        
        @Override
        public boolean accept(File dir, String name)
        {
          File f=new File(dir, name);
          return f.isFile() && name.endsWith(".jar")
            && (name.contains("zenvizo") || name.equals("boot.jar") || name.contains("msspro") );
        }
      });
      
      // récupération des informations sur la version du produit dans le jar
      // boot.jar
      Properties bootProps=ZenvizoVersion.GetJarVersion("boot.jar");
      LinkedHashMap<String, String> vprod=new LinkedHashMap<String, String>();
      vprod.put("Product-Name", "Jeebox-Client");
      vprod.put("Product-Version", bootProps.getProperty("Product-Version"));
      vprod.put("Build-Date", bootProps.getProperty("Build-Date"));
      vprod.put("Build", bootProps.getProperty("Build"));
      
      // recherche du nombre de caractère le plus grand
      Iterator<String> it=vprod.keySet().iterator();
      while(it.hasNext())
      {
        String name=it.next();
        if(name.length()>max)
          max=name.length();
      }
      System.err.println("Version du produit :");
      Iterator<String> prodNames=vprod.keySet().iterator();
      while(prodNames.hasNext())
      {
        String name=prodNames.next();
        String version=vprod.get(name);
        System.err.println("  "+Formatter.printf(name,"%-"+max+"s")
          +" : "+version);
      }
      System.err.println();
      
      // affichage des librairies avec leur date et leur taille
      SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy HH:mm");
      System.err.println("Librairies Jeebox :");
      
      // recherche du nombre de caractère le plus grand
      max=0;
      for(int i=0;i<list.length;i++)
      {
        if(list[i].length()>max)
          max=list[i].length();
      }
      
      // affichage de la version de chaque jar
      for(int i=0;i<list.length;i++)
      {
        File f=new File(dir,list[i]);
        System.err.println("  "+Formatter.printf(f.getName(),"%-"+max+"s")
          +" : "+sdf.format(new Date(f.lastModified()))+" - "+f.length()
          +" bytes");
      }
      System.err.println();
      
      // affichage des versions des classes du produit
      System.err.println("Versions des classes :");
      LinkedHashMap<String, String> vmod=new LinkedHashMap<String, String>();
      vmod.put("JeeboxClient",ZenvizoVersion
        .GetClassVersion("zenvizo.tools.JeeboxClient"));
      vmod.put("SmtpServer",ZenvizoVersion
        .GetClassVersion("zenvizo.tools.SmtpServer"));
      vmod.put("SmtpConnection",ZenvizoVersion
        .GetClassVersion("zenvizo.tools.SmtpConnection"));
      vmod.put("SmtpClient",ZenvizoVersion
        .GetClassVersion("zenvizo.tools.SmtpClient"));
      
      // recherche du nombre de caractère le plus grand
      max=0;
      Iterator<String> modNames=vmod.keySet().iterator();
      while(modNames.hasNext())
      {
        String name=modNames.next();
        if(name.length()>max)
          max=name.length();
      }
      Iterator<String> modNamesPrint=vmod.keySet().iterator();
      while(modNamesPrint.hasNext())
      {
        String name=modNamesPrint.next();
        String version=vmod.get(name);
        System.err.println("  "+Formatter.printf(name,"%-"+max+"s")
          +" : "+version);
      }
      System.err.println();
    }
    catch(Throwable t)
    {
      // NOP
    }
  }
}
