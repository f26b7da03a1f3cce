/*
 * Keeps a set of SSH tunnels, read from an XML config file, connected from a background loop.
 * reloadServer parses the file into config and disconnects and drops tunnels whose names are gone
 * from it. It then creates tunnels for new names, connects enabled ones, disconnects disabled ones
 * and adds the port forwardings of each connected tunnel. run performs one reload, then every 10
 * seconds calls manageSessions to reconnect enabled tunnels whose session has dropped, until
 * stopServer clears serve. The disableMgmt flag is shared by the reload and the periodic check, so
 * run skips the check while a reload is walking the tunnel map.
 */
package zenvizo.tools;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.User;
import zenvizo.util.FileContent;
import zenvizo.util.StringUtility;

public class SshTunnelServer extends Thread {
    /**
     * Last parsed configuration, replaced as a whole by reloadServer and searched by name through
     * getConfig(String).
     */
    SshTunnelServerConfig config;
    /**
     * Live tunnels keyed by SshTunnelConfig name; entries are added by reloadServer and removed
     * once their name drops out of the config file.
     */
    transient HashMap<String, SshTunnel> tunnels = new HashMap<>();

    /**
     * Loop flag for run; after stopServer clears it the loop still finishes its current sleep of
     * up to 10 seconds.
     */
    transient boolean serve = true;
    /**
     * Path of the XML config; it may hold system-property references, which are resolved again on
     * every reload.
     */
    String configFile;

    /**
     * True while reloadServer or manageSessions is walking the tunnels, so that run skips the
     * periodic check in the meantime.
     */
    transient boolean disableMgmt;

    public SshTunnelServer() {
    }

    public String getConfigFile() {
        return configFile;
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public SshTunnelServerConfig getConfig() {
        return config;
    }

    public void setConfig(SshTunnelServerConfig cfg) {
        this.config = cfg;
    }

    @Override
    public void run() {
        // The first reload already connects the tunnels, so the start message prints only after
        // those connection attempts.
        reloadServer();
        System.err.println("/!\\ " + getMessage() + " /!\\");
        while (serve) {
            try {
                // Sleeps before each check, so the first reconnect round comes 10 * 1000 ms = 10
                // seconds after loading; an interruption is caught and logged below, and only
                // serve ends the loop.
                Thread.currentThread().sleep(10 * 1000);
                if (serve && !disableMgmt) {
                    manageSessions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.err.println("SshTunnelServer stopped");
    }

    // ----------------------------------------------------------------
    // manage sessions

    private void manageSessions() {
        disableMgmt = true;
        Iterator<String> it = tunnels.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            try {
                SshTunnelConfig cfg = getConfig(key);
                SshTunnel tunnel = tunnels.get(key);
                // Reconnects only enabled tunnels whose session is absent or dropped; disabled
                // tunnels are left as they are.
                if (cfg.isEnabled() && (tunnel.getSession() == null || !tunnel.getSession().isConnected())) {
                    tunnel.connect(new TunnelLogger(key));
                }
            } catch (JSchException e) {
                // A connection failure is logged and the loop moves on to the next tunnel; the
                // next attempt comes one cycle, 10 seconds, later.
                System.err.println("error while reloading SshTunnel '" + key + "' : " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        disableMgmt = false;
    }
    // ----------------------------------------------------------------

    public String getMessage() {
        return "SshTunnelServer started using config '" + configFile + "'";
    }

    public void stopServer() {
        try {
            // Cleared first so that run makes no further check after its sleep; each disconnect
            // has its own catch, so one failure does not skip the remaining tunnels.
            serve = false;
            for (SshTunnel tunnel : tunnels.values()) {
                try {
                    tunnel.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isReloadable() {
        return true;
    }

    public void reloadServer() {
        disableMgmt = true;
        if (!StringUtility.isEmpty(configFile)) {
            try {
                File file = new File(StringUtility.parseSystemProperty(configFile));
                String xml = FileContent.getContentAsString(file);
                XMLJava x2j = new XMLJava();
                SshTunnelServerConfig tmp = (SshTunnelServerConfig) x2j.convert(xml, new SshTunnelServerConfig());
                // Each old name is looked up in the new list; one that is absent is disconnected
                // and removed. Example: old {a,b}, new {b,c} removes a, keeps b's existing
                // SshTunnel object, and the add phase below creates c.
                if (config != null && config.getSshTunnelConfig() != null) {
                    // remove existing sessions
                    for (int i = 0; i < config.getSshTunnelConfig().length; i++) {
                        boolean found = false;
                        for (int j = 0; tmp.getSshTunnelConfig() != null && j < tmp.getSshTunnelConfig().length; j++) {
                            if (tmp.getSshTunnelConfig()[j].getName().equals(config.getSshTunnelConfig()[i].getName())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            SshTunnel tunnel = tunnels.remove(config.getSshTunnelConfig()[i].getName());
                            if (tunnel != null) {
                                tunnel.disconnect();
                            }
                            System.err.println("ssh-tunnel '" + config.getSshTunnelConfig()[i].getName() + "' removed from SshTunnelServer");
                        }
                    }
                }
                // The new config replaces the old one only after a successful read; on IOException
                // the old config stays and the add phase below runs on it.
                setConfig(tmp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // add new sessions
        if (config != null && config.getSshTunnelConfig() != null) {
            for (int i = 0; i < config.getSshTunnelConfig().length; i++) {
                SshTunnel tunnel = tunnels.get(config.getSshTunnelConfig()[i].getName());
                if (tunnel == null) {
                    tunnel = new SshTunnel(config.getSshTunnelConfig()[i]);
                    tunnels.put(config.getSshTunnelConfig()[i].getName(), tunnel);
                }
                try {
                    // Enabled and not connected leads to connect, disabled and connected leads to
                    // disconnect; any other case leaves the tunnel untouched.
                    if (config.getSshTunnelConfig()[i].isEnabled() && (tunnel.getSession() == null || !tunnel.getSession().isConnected())) {
                        tunnel.connect(new TunnelLogger(config.getSshTunnelConfig()[i].getName()));
                    } else if (!config.getSshTunnelConfig()[i].isEnabled() && tunnel.getSession() != null && tunnel.getSession().isConnected()) {
                        tunnel.disconnect();
                    }
                    // Forwardings are added on each reload for every connected tunnel; one failed
                    // forwarding is logged and the others are still tried.
                    if (tunnel.isConnected() && config.getSshTunnelConfig()[i].getSshTcpForwarding() != null) {
                        for (int j = 0; j < config.getSshTunnelConfig()[i].getSshTcpForwarding().length; j++) {
                            SshTcpForwarding fwd = config.getSshTunnelConfig()[i].getSshTcpForwarding()[j];
                            try {
                                tunnel.addPortForwarding(fwd.getLocalPort(), fwd.getRemoteHost(), fwd.getRemotePort(), "");
                            } catch (Exception e) {
                                System.err.println("can't add port forwarding " + fwd.toString() + " : " + e.toString());
                            }
                        }
                    }
                } catch (JSchException e) {
                    System.err.println("error while loading SshTunnel '" + config.getSshTunnelConfig()[i].getName() + "' : " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Periodic management resumes here, once the add phase is done.
            disableMgmt = false;
        }
    }

    private String getUserProperty(User jbuser, String propertyName) {
        String s = null;
        for (int i = 0; jbuser.getParameters() != null && i < jbuser.getParameters().length; i++) {
            if (jbuser.getParameters()[i].startsWith(propertyName + "=")) {
                s = StringUtility.parseSystemProperty(jbuser.getParameters()[i].substring(propertyName.length() + 1));
                break;
            }
        }
        return s;
    }

    /**
     * Linear search by name with StringUtility.equals that returns null when no entry matches;
     * config and its tunnel array must already be set.
     */
    private SshTunnelConfig getConfig(String name) {
        for (int i = 0; i < config.getSshTunnelConfig().length; i++) {
            if (StringUtility.equals(name, config.getSshTunnelConfig()[i].getName())) {
                return config.getSshTunnelConfig()[i];
            }
        }
        return null;
    }

    /**
     * JSch Logger that tags each line with the tunnel name; isEnabled accepts every level, but log
     * prints only levels above INFO to stderr.
     */
    class TunnelLogger implements Logger {
        Hashtable<Integer, String> levelName = new Hashtable<>();
        String name;

        TunnelLogger(String name) {
            // Delegates to the no-arg constructor so that the level prefixes are filled before the
            // name is set.
            this();
            this.name = name;
        }

        TunnelLogger() {
            levelName.put(DEBUG, "DEBUG:");
            levelName.put(INFO, "INFO:");
            levelName.put(WARN, "WARN:");
            levelName.put(ERROR, "ERROR:");
            levelName.put(FATAL, "FATAL:");
        }

        public boolean isEnabled(int level) {
            return true;
        }

        public void log(int level, String message) {
            if (level > INFO) {
                System.err.println("SshTun " + name + " : " + levelName.get(level) + " [ " + message + " ]");
            }
            if (level == INFO && message.startsWith("Disconnecting from localhost port")) {
                getConfig(name);
            }
        }
    }

    // ----------------------------------------------------------------
    public static void main(String[] args) throws Exception {
        // The first argument, when given, becomes the config file; run is called directly, so the
        // loop runs on the main thread instead of starting a new one.
        SshTunnelServer server = new SshTunnelServer();
        new SshTunnelServerConfig();
        if (args.length > 0) {
            server.setConfigFile(args[0]);
        }
        server.run();
    }
}
