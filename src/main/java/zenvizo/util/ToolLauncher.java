/*
 * Launches a tool class outside the server in its own thread with a client class loader. The
 * constructor prepares the JVM with the crypto policy and extra system properties from the wrapper
 * configuration, and parses the command line into the static mainClass and toolArg. startup then
 * builds the class loader and runs an optional pre-start class when wrapper.version is set. It
 * then starts a ToolThread and waits until that thread reports it has started. main chains the
 * two, and startup relies on the fields the constructor filled.
 */
package zenvizo.util;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Security;
import java.util.Enumeration;
import java.util.Properties;

import zenvizo.server.ClassLoaderFactory;

/**
 * 
 * Cette classe est utilis&#233;e pour lancer des outils en dehors du Zenvizo Server.
 * Elle positionne les class-loader en fonction de la configuration et ex&#233;cute l'outil sp&#233;cifi&#233; en param&#232;tre
 *
 * @hibernate-ignore=true
 */
@ClassVersion(
	date="17/11/2021",
	reason="print java.version and java.vm.name on start"
)
public class ToolLauncher {
	/**
	 * Static state set by the constructor and startup and handed to the ToolThread.
	 */
	static ClassLoader classLoader;
	static String mainClass;
	static String[] toolArg;
	/**
	 * True when --nodemon appears among the arguments; only then is the tool thread made
	 * non-daemon.
	 */
	boolean noDaemon;

	ToolLauncher(String[] argv) {
		try {
  		// A failure to set the policy is printed and the launch continues.
  		try {
        //Permet l'utilisation de cl&#233; 256 bits
  			Security.setProperty("crypto.policy", "unlimited");
  		} catch (Throwable t) {
  			System.err.println("ERROR setting crypto.policy to unlimited : "+t.toString());
  		}

  		//We enable wrapper.conf additional env variables
  		try {
  		  // Runs only when zenvizo.base is set and USE_WRAPPER is "true". Each
  		  // wrapper.java.additional.* value of the form -Dkey=value becomes a system property,
  		  // e.g. "-Dfoo=bar" sets foo to bar. Other values and "-D=x" are ignored.
  		  if (System.getProperty("zenvizo.base") != null && "true".equals( System.getProperty("USE_WRAPPER"))) {
        File wrapper=new File(System.getProperty("zenvizo.base")+"/conf/wrapper.conf");
        if ( wrapper.exists() ) {
          Properties p=new Properties();
          p.load(new FileInputStream(wrapper));
          Enumeration en=p.propertyNames();
          while ( en.hasMoreElements() ) {
            String name=(String)en.nextElement();
            if ( !  name.startsWith("wrapper.java.additional.") ) {
              continue;
            }
            String value=p.getProperty(name);
            if ( value.startsWith("-D") ) {
            	value=value.substring(2);
            	int eq=value.indexOf('=');
            	if ( eq > 0 ) {
            		String key=value.substring(0,eq);
            		value=value.substring(eq+1);
            		System.setProperty(key,value);
            	}
            }
          }
        }
  		  }
      } catch(Throwable t) {
  			System.err.println("ERROR reading wrapper.conf : "+t.toString());
      }

  		// The first argument is the tool class with one leading dash removed, e.g. -a.b.Tool gives
  		// a.b.Tool.
  		mainClass=new String(argv[0]);
  	  if ( mainClass.startsWith("-")) {
  	    mainClass=mainClass.substring(1);
  	  }
  	  if (argv.length > 1 ) {
  	  	// idx is the tool argument count: all arguments after the first, less one if --nodemon is
  	  	// present, e.g. {-a.Tool, x, --nodemon, y} gives idx 2 and toolArg {x, y}.
  	  	int idx = argv.length - 1;

  		for (int i=1; i < argv.length; i++) {
  			if ("--nodemon".equals(argv[i])) {
  			  idx = idx - 1;
  			  noDaemon = true;
  			  break;
  			}
  		}

  		toolArg=new String[idx];
  		int j = 0;
  	    // The copy skips --nodemon and keeps the other arguments in order.
  	    for (int i=1; i < argv.length; i++) {
  	      if ("--nodemon".equals(argv[i]) == false) {
  	        toolArg[j++] = argv[i];
  	      }
  	    }
  	  } else {
  	    toolArg=new String[0];
  	  }
  	} catch (Exception ex) {
		// With an empty argv the read of argv[0] throws, the exception is printed here, and
		// mainClass is left unset for startup.
		ex.printStackTrace();
	}
  }

  void startup()
	throws Exception
  {
    classLoader=ClassLoaderFactory.createClientClassLoader();
    // Only when wrapper.version is set are the Java versions printed and the pre-start class run,
    // and this happens before the tool thread exists.
    if(System.getProperty("wrapper.version") != null){
       	System.err.println("Java version = " + System.getProperty("java.version"));
       	System.err.println("Java VM      = " + System.getProperty("java.vm.name"));
    	preStart(classLoader);
    }

    ToolThread tool=new ToolThread(classLoader,mainClass,toolArg);
    // setDaemon is called before start, as Thread requires.
    if (noDaemon)
    	tool.setDaemon(false);
    tool.start();
    // Polls every 300 ms until the tool thread reports it has started, so startup returns only
    // after that point; an interrupted sleep is printed and polling goes on.
    do {
    	try {
    		ToolThread.sleep(300);
    	} catch (Exception x) {
    		x.printStackTrace();
    	}
    } while (tool.isStarted() == false);
    
  }
  
	/**
	 * Runs an optional hook named in conf/tools-prestart.properties under zenvizo.base, where the
	 * class entry is required and the jar entry optional. The class is initialized and one
	 * instance is created through its no-argument constructor. Any failure, including a missing
	 * file or entry, is printed and the tool launch proceeds.
	 */
	private void preStart(ClassLoader cl) {
		System.err.println("ToolLauncher.preStart...");
		String preStartClass = null;
		String preStartJar = null;
		try {
			StringBuilder sb = new StringBuilder(System.getProperty("zenvizo.base"));
			sb.append(File.separatorChar).append("conf");
			sb.append(File.separatorChar).append("tools-prestart.properties");
			File file = new File(sb.toString());
			if (file.exists() == false) {
				System.err.println("ToolLauncher.preStart : file "+file+" not found - ignored");
				return;
			}
			Properties p=new Properties();
			p.load(new FileInputStream( file));
			preStartClass = p.getProperty( "class");
			if(preStartClass == null){
				System.err.println("ToolLauncher.preStart: no class entry defined in properties "+file.getAbsolutePath()+" - preStart ignored...");
				return;
			}
			preStartJar = p.getProperty( "jar");
			if (preStartJar != null) {

				file = new File( preStartJar);
				// A relative jar path is resolved under zenvizo.base/conf, e.g. jar=hooks/pre.jar
				// gives the base, then conf, then hooks/pre.jar.
				if ( !file.isAbsolute()) {
					sb = new StringBuilder( System.getProperty("zenvizo.base"));
					sb.append(File.separatorChar).append("conf");
					sb.append(File.separatorChar).append(preStartJar);
					file = new File(sb.toString());
				}
				if ( file.exists() == false) {
					System.err.println("ToolLauncher.preStart: jar file "+file+" not found - preStart ignored...");
					return;
				}
				URL [] url=new URL[1];
				url[0]=(file.toURI()).toURL();
				// The jar loader's parent is the client class loader, so the hook can also see the
				// classes that loader provides.
				URLClassLoader clLoader=new URLClassLoader(url,cl);
				System.err.println("ToolLauncher.preStart: launching "+preStartClass+" class in jar "+file.getAbsolutePath());
				Class.forName(preStartClass,true,clLoader).getDeclaredConstructor().newInstance();
			} else {
				System.err.println("ToolLauncher.preStart: launching "+preStartClass+" class");
			    Class.forName(preStartClass,true,cl).getDeclaredConstructor().newInstance();
			}
		} catch(Throwable t) {
			System.err.println("Error in ToolLauncher.preStart: class="+preStartClass
					+" jar="+preStartJar);
			t.printStackTrace();
			System.err.println("ToolLauncher.preStart: preStart ignored...");		
		}

	}

  public static void main(String[] argv)
	throws Exception
  {
    ToolLauncher launcher= new ToolLauncher( argv);

    launcher.startup();
  }
}
