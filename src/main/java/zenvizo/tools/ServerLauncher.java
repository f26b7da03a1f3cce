/*
 * Starts a set of server threads described by a properties file and, when a service port is
 * configured, runs a loopback admin socket that can shut the process down. run loads the file,
 * turns each dot-free entry into a Thread subclass built by reflection, groups each "name.param"
 * entry under its name, and applies those groups through BeanProperties. It then starts the
 * threads with an optional pause between them and parks the main thread. The admin socket asks for
 * a login and password, then accepts "quit" or "shutdown", and "shutdown" calls System.exit.
 * Started with -stop, main instead acts as a client of that socket and sends the shutdown
 * sequence.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import zenvizo.util.BeanProperties;
import zenvizo.util.StringUtility;

public class ServerLauncher {


    /**
     * Server threads keyed by their config name. A HashMap is used, so start order follows the
     * map's iteration order, not the order in the file.
     */
    HashMap<String, Thread> servers = new HashMap<String, Thread>();
    /**
     * Maps a server name to its parameters, taken from entries named "server.param", with the
     * prefix removed.
     */
    HashMap<String, Properties> properties = new HashMap<String, Properties>();

    String config;

    boolean debug;
    boolean verbose;
    /**
     * Number of seconds to sleep between two server starts; 0 or less means no pause.
     */
    int pause;
    /**
     * Keeps the final wait loop in run going while true.
     */
    boolean serve = true;

    int servicePort;
    String adminLogin;
    String adminPassword;



    public static void main(String[] args) throws Exception {


        // ------------------------------------
        // decodes arguments
        // ------------------------------------

        ServerLauncher launcher = new ServerLauncher();

        boolean stop = false;
        // "-f" and "-p" take the next argument and are ignored when they are last. "-v" also turns
        // on debug, and unknown arguments are skipped. A non-numeric "-p" value throws
        // NumberFormatException.
        for(int i = 0; i < args.length; i++) {
            if ("-f".equals(args[i]) && i < args.length-1) {
                launcher.setConfig(args[++i]);
            } else if ("-p".equals(args[i]) && i < args.length-1) {
                launcher.setPause(Integer.parseInt(args[++i]));
            } else if ("-d".equals(args[i])) {
                launcher.setDebug(true);
            } else if ("-v".equals(args[i])) {
                launcher.setVerbose(true);
                launcher.setDebug(true);
            } else if ("-stop".equals(args[i])) {
                stop = true;
            }
        }

        if (stop) {
            // Hands the -f config name to BeanProperties with the launcher as target, so that
            // servicePort and the admin fields tested next can come from that file.
            BeanProperties.setProperties(launcher.getConfig(), launcher, launcher.debug);

            if(launcher.servicePort > 0) {
                launcher.shutdownServer();
            } else {
                // Without a service port there is no socket to reach, so this only exits when the
                // standalone system property is "true".
                launcher.stopServers();
            }
        } else {
            launcher.run();
        }

    }

    public void shutdownServer() {
        if(servicePort == 0) {
            return;
        }
        try {
            // Client side of the admin protocol run by Manager. Each read picks up the server's
            // banner or prompt, and each line written answers one prompt.
            Socket socket = new Socket("127.0.0.1", servicePort);
            InputStream in = socket.getInputStream();
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            byte[] buff = new byte[1024];
            int ret;
            // Each read waits at most 500 ms. A timeout, like any other failure here, ends in the
            // catch and is printed only in debug mode.
            socket.setSoTimeout(500);
            ret = in.read(buff);
            if(ret > 0 && debug) {
                System.err.println("rcv: ["+new String(buff, 0, ret)+"]");
            }
            out.println(adminLogin);
            ret = in.read(buff);
            if(ret > 0 && debug) {
                System.err.println("rcv: ["+new String(buff, 0, ret)+"]");
            }
            out.println(adminPassword);
            ret = in.read(buff);
            if(ret > 0 && debug) {
                System.err.println("rcv: ["+new String(buff, 0, ret)+"]");
            }
            // Manager answers "shutdown" with System.exit, which ends the launcher process and
            // every server it started.
            out.println("shutdown");
            out.flush();
            socket.close();
        } catch (Exception e) {
            if(debug) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Exits the JVM when running as a standalone connector
     */
    private void stopServers() {
        // Compares against "true" exactly; any other value or an absent property leaves the JVM
        // running.
        if("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            System.err.println("Stopping ServerLauncher...");
            System.exit(0);
        }

    }

    
    /**
     * @return Returns the config.
     */
    public String getConfig() {
        return config;
    }
    /**
     * @param config The config to set.
     */
    public void setConfig(String config) {
        this.config = config;
    }
    /**
     * @return Returns the debug.
     */
    public boolean isDebug() {
        return debug;
    }
    /**
     * @param debug The debug to set.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    /**
     * @return Returns the verbose.
     */
    public boolean isVerbose() {
        return verbose;
    }
    /**
     * @param verbose The verbose to set.
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    /**
     * @return Returns the pause.
     */
    public int getPause() {
        return pause;
    }
    /**
     * @param pause The pause to set.
     */
    public void setPause(int pause) {
        this.pause = pause;
    }


    public int getServicePort() {
        return servicePort;
    }

    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public String getAdminLogin() {
        return adminLogin;
    }

    public void setAdminLogin(String adminLogin) {
        this.adminLogin = adminLogin;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }



    /**
     * Loads the config file, then instantiates, configures and starts the servers.
     */
    public void run() {

        String name;
        Properties par;

        try {

            // ------------------------------------
            // loads config properties
            // ------------------------------------

            Properties configProperties = new Properties();

            File file = new File(StringUtility.parseSystemProperty(config));

            // A load failure is only reported. run then continues with empty properties, so no
            // servers are created.
            try {
                configProperties.load(new FileInputStream(file));
            } catch (Exception e1) {
                System.err.println("error while loading config file "+file.getAbsolutePath());
                e1.printStackTrace();
            }

            // The service keys are removed before the two passes below because they contain no
            // dot. Left in, they would be taken as server entries and their values passed to
            // Class.forName. The admin listener starts before any server thread, and a bad port
            // number is only printed.
            if(configProperties.getProperty("servicePort") != null) {
                try {
                    servicePort = Integer.parseInt((String)configProperties.remove("servicePort"));
                    adminLogin = (String) configProperties.remove("adminLogin");
                    adminPassword = (String) configProperties.remove("adminPassword");
                    ServerManager sm = new ServerManager();
                    sm.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // ------------------------------------
            // groups servers properties
            // ------------------------------------

            String value;
            int sep, idx;
            String key, param;

            Enumeration en = configProperties.propertyNames();

            // First pass: only dotted names are grouped. For example, "web.port=8080" puts
            // "port"->"8080" into properties["web"]. Names without a dot, including "disable-"
            // flags, are skipped here.
            while(en.hasMoreElements()) {
                name = (String) en.nextElement();
                value = configProperties.getProperty(name);

                sep = name.indexOf('.');
                if(sep == -1) {
                    continue;
                }

                key = name.substring(0, sep);
                param = name.substring(sep+1);

                par = properties.get(key);
                if(par == null) {
                    par = new Properties();
                    properties.put(key, par);
                }

                par.put(param, value);
            }

            // ------------------------------------
            // instanciate servers
            // ------------------------------------

            Enumeration en1 = configProperties.propertyNames();

            while(en1.hasMoreElements()) {
                name = (String) en1.nextElement();
                value = configProperties.getProperty(name);

                // Second pass: each dot-free name that does not start with "disable-" is a server
                // whose value is a class name. For example, "web=com.x.Web" is skipped when
                // "disable-web=true" is also present.
                if(name.indexOf('.') != -1 || name.startsWith("disable-")) {
                    continue;
                }

                if("true".equals(configProperties.getProperty("disable-"+name))) {
                    if(debug) {
                        System.err.println("Server '"+name+"' disabled - skipped");
                    }
                    continue;
                }

                try {
                    Class cl = Class.forName(value);
                    // The class needs a no-argument constructor and must extend Thread. Otherwise
                    // the exception is reported and that server is left out of the map.
                    Thread thread = (Thread)cl.getDeclaredConstructor().newInstance();
                    thread.setName(name);
                    servers.put(name, thread);
                    if(debug) {
                        System.err.println("Server '"+name+"' ready to be configured");
                    }
                } catch (Exception e) {
                    System.err.println("can't instanciate server '"+name+"' using class '"+value+"' : "+e.toString());
                }
            }


            // ------------------------------------
            // wait, then configure and start
            // ------------------------------------

            Thread thread;
            Properties prop;

            Iterator<String> it = servers.keySet().iterator();

            idx = 0;

            while(it.hasNext()) {

                // The pause comes only between starts, never before the first one. For example,
                // with pause 2 and three servers, there are two waits of 2 seconds each.
                if (pause > 0 && idx > 0) {
                    if(debug) {
                        System.err.println("wait for "+pause+" seconds...");
                    }
                    try {
                        Thread.currentThread().sleep(pause*1000);
                    } catch (Exception e) {
                    }
                }
                key = it.next();
                thread = servers.get(key);
                prop = properties.get(key);
                // A server with no dotted entries is started unconfigured. A configuration error
                // is printed, but the thread is still started.
                if(prop != null) {
                    if(debug) {
                        System.err.println("Configuring server '"+key+"' ------------------------");
                    }
                    try {
                        BeanProperties.setProperties(prop, thread, verbose);
                        if(debug) {
                            System.err.println("Server '"+key+"' configured.");
                        }
                    } catch (Exception e) {
                        System.err.println("error while configuring server '"+key+"' : ");
                        e.printStackTrace();
                    }
                }
                // Each server thread is started exactly once, here, after its properties have been
                // applied.
                thread.start();
                if(debug) {
                    System.err.println("Server '"+key+"' launched");
                }
                idx++;

            }

            System.err.println("All servers started ;-)");

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Parks the main thread in 120000 ms waits for as long as serve stays true; interruptions
        // and other exceptions are ignored.
        while(serve) {
            synchronized (this) {
                try {
                    wait(120000);
                } catch (InterruptedException e) {
                } catch (Exception e) {
                }
            }
        }

    }

    private class ServerManager extends Thread {

        boolean running = true;
        ServerSocket serverSocket;

        ServerManager() {

        }

        public void run() {
            try {
                serverSocket = new ServerSocket();
                InetSocketAddress bind = new InetSocketAddress("127.0.0.1", servicePort);
                serverSocket.bind(bind);
                serverSocket.setSoTimeout(10000);

                Socket socket;
                Manager mm;

                while(running) {
                    try {
                        socket = serverSocket.accept();
                        System.err.println("MailManager server accepts new connection from "+socket.getInetAddress().getHostAddress());
                        // Sets a 2-second read timeout. A client that stays silent makes Manager's
                        // read throw SocketTimeoutException, and the connection is then closed.
                        socket.setSoTimeout(2000);
                        mm = new Manager(socket);
                        mm.start();
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (InterruptedIOException e) {
                        continue;
                    } catch (Exception e) {
                        if(running) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Clears running before closing the socket, so the exception that closing raises in accept
         * is not printed.
         */
        public void stopServer() {
            running = false;
            try {
                serverSocket.close();
            } catch (Exception e) {
            }
        }


    }

        /**
         * Handles one admin connection with a line-based exchange: a banner, up to three
         * login/password attempts, and then a command loop.
         */
        private class Manager extends Thread {

            Socket socket;
            BufferedReader in;
            OutputStream out;
            /**
             * Line terminator appended by write(msg) but not by write(msg, false), which is used
             * for prompts so that the answer follows on the same line.
             */
            byte[] nl = "\r\n".getBytes();

            Manager(Socket socket) {
                this.socket = socket;
            }

            public void run() {
                try {
                    in  = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    out = socket.getOutputStream();
                    write("220 JBSRV-AUTH");
                    boolean auth = false;

                    String cmd, username, password;

                    // Three attempts in all. A null read (end of stream) uses up an attempt, and
                    // an exception from the comparison counts as a failed login.
                    for(int i = 0; i < 3; i++) {
                        write("login: ", false);
                        username = in.readLine();
                        if(username == null) {
                            continue;
                        }
                        username = username.trim();
                        write("password: ", false);
                        password = in.readLine();
                        if(password == null) {
                            continue;
                        }
                        password = password.trim();
                        try {
                            if(StringUtility.equals(username, adminLogin) && StringUtility.equals(password, adminPassword)) {
                                auth = true;
                                break;
                            } else {
                                write("Login incorrect");
                            }
                        } catch (Exception e) {
                            write("Login incorrect");
                        }
                    }

                    // After three failures the client gets "Permission denied." and the finally
                    // block closes the socket.
                    if(!auth) {
                        write("Permission denied.");
                        return;
                    }

                    while(true) {
                        write("Command ? ", false);
                        cmd = in.readLine().trim();
                        if("quit".equals(cmd)) {
                            write("bye");
                            return;
                        } else if("shutdown".equals(cmd)) {
                            System.err.println("MailServer received 'shutdown' command - exiting.");
                            // Ends the whole JVM, which stops every server thread the launcher
                            // started.
                            System.exit(0);
                        } else {
                            write(cmd+": unknown command");
                        }
                    }

                } catch (SocketTimeoutException e) {
                    // A read timeout ends the session without a stack trace; the finally block
                    // still closes the socket.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }

            private void write(String msg) throws IOException {
                write(msg, true);
            }

            private void write(String msg, boolean newline) throws IOException {
                // Encodes with the platform default charset and flushes after each message, so
                // every prompt reaches the client at once.
                out.write(msg.getBytes());
                if(newline) {out.write(nl);}
                out.flush();
            }

        }

}
