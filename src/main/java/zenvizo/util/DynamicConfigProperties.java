/*
 * Keeps one process-wide set of properties read from conf/dynamic-config.properties under the
 * directory in the zenvizo.base system property, loaded lazily by the first lookup. Outside
 * standalone mode, a daemon instance of this class watches the conf directory and reloads the file
 * whenever it changes. Values are read through getProperty, split on semicolons by
 * getQualifiedProperty, and read as on/off switches by the condition methods, which gate println
 * and log4j output. The class monitor serializes setup and reloads, while the properties monitor
 * keeps readers from seeing a reload halfway through.
 */
package zenvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@ClassVersion(
        date={"16/10/2019", "08/01/2021", "15/01/2021", "14/04/2021", "14/05/2021", "27/05/2021", "12/08/2022", "28/09/2022", "29/09/2022"}, 
        reason={"First version", "println", "date stamp pour println", "log4j + condition", "disable watcher if zenvizo.connector.standalone is true", "bug fixed for tools (zenvizo.connector.standalone=true) in initialize", "condition(key, subkey)", "disable watcher if zenvizo.base is not defined (in order to avoid error 'java.io.IOException: User limit of inotify instances reached or too many open files' at compilation time)", "bug fixed : propertiesLoaded to avoid multiple loadProperties() in tools"}
)
public class DynamicConfigProperties extends Thread {

    public final static String propertiesFileName = "dynamic-config.properties";
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
    
    // Reloads clear and refill this object while holding its own monitor, so a reader sees either
    // the whole old content or the whole new content.
    static Properties properties = new Properties();
    static WatchService watcher;
    static WatchKey key;
    static String propertiesFile;
    static Thread thisThread;
    // Seconds each watcher poll waits, which bounds how long run takes to notice an interrupt.
    static long timeout = 5L;
    // Set after any load attempt, even a failed one; only standalone mode checks it, so that the
    // file is read just once.
    static boolean propertiesLoaded;

    // Runs on every lookup but returns at once after the watcher thread exists; if watcher setup
    // fails, thisThread stays null and the next lookup tries again.
    private static synchronized void initialize () {
        if (thisThread != null) return;
        // Without zenvizo.base nothing is loaded, so every lookup returns its default value. Setup
        // is retried on each call.
        if (System.getProperty("zenvizo.base") == null) return;
            
        String propertiesDir = System.getProperty("zenvizo.base") + File.separatorChar + "conf";
        propertiesFile = propertiesDir + File.separatorChar + propertiesFileName;
        // Standalone mode loads once and starts no watcher, so later edits to the file are not
        // picked up.
        if ("true".equals(System.getProperty("zenvizo.connector.standalone"))) {
            if (propertiesLoaded) return;
            loadProperties();
            return;
        }
        try {
            watcher = FileSystems.getDefault().newWatchService();
        }
        catch (Exception x) {
            x.printStackTrace();
            return;
        }
        // The directory is registered rather than the file, and events then carry names relative
        // to it, which run compares with propertiesFileName.
        Path pfp = Paths.get(propertiesDir);
        try {
            key = pfp.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        }
        catch (Exception x) {
            x.printStackTrace();
            // The watcher is closed before returning so that a failed attempt does not hold an
            // open watch service before the next retry.
            try { watcher.close(); }
            catch (Exception e) {}
            return;
        }
        loadProperties();
        DynamicConfigProperties dp = new DynamicConfigProperties();
        dp.setName("DynamicConfigProperties");
        // Daemon, so the watcher never keeps the JVM alive on its own.
        dp.setDaemon(true);
        // Assigned before start so that this thread marks setup as done for every later call to
        // initialize.
        thisThread = dp;
        thisThread.start();
    }

    // A missing or unopenable file empties the properties, so every lookup falls back to its
    // default.
    private static synchronized void loadProperties () {
        File fp = new File(propertiesFile);
        if (! fp.exists()) {
            synchronized(properties) { properties.clear(); }
            propertiesLoaded = true;
            return;
        }

        FileReader in = null;
        try {
            in = new FileReader(fp);
        }
        catch (Exception x) {
            System.err.println(x);
            synchronized(properties) { properties.clear(); }
            propertiesLoaded = true;
            return;
        }

        synchronized(properties) {
            try {
                properties.clear();
                // Any parse exception is swallowed, which keeps whatever entries were read before
                // the error.
                properties.load(in);
            }
            catch (Exception e) {}
            finally { propertiesLoaded = true; }
        }

        try {
            if (in != null) in.close(); 
        }
        catch (Exception e) {}
    }

    // Workaround to clobber the type checker
    private static <T> WatchEvent<T> cast(WatchEvent<?> event) {
        return (WatchEvent<T>)event;
    }

    // With thisThread cleared, the next lookup calls initialize again and builds a new watcher,
    // provided zenvizo.base is set and standalone mode is off.
    public static void close () {
        if (thisThread != null) {
            thisThread.interrupt();
            thisThread = null;
        }
    }

    public static String getProperty (String name) { return getProperty(name, null); }
    public static String getProperty (String name, String defaultValue) {
        initialize();
        String val = null;
        synchronized(properties) { val = properties.getProperty(name, defaultValue); }
        return val;
    }

    public static String[] getQualifiedProperty (String name) { return getQualifiedProperty(name, null); }
    public static String[] getQualifiedProperty (String name, String defaultValue) {
        String qp = getProperty(name, defaultValue);
        if (qp == null) return null;
        // For example, "on;debug;sql" gives {"on","debug","sql"}; split drops trailing empty
        // strings.
        return qp.split(";");
    }

    public static boolean propertyHasToken (String propName, String token) {
        String[] qp = getQualifiedProperty(propName);
        // The first segment counts as the main value, so only later segments are tokens: "x;trace"
        // with token "trace" gives true, and a value with one segment always gives false.
        if (qp == null || qp.length == 1) return false;
        for (int i = 1; i < qp.length; i++) {
            if (token.equals(qp[i])) return true;
        }
        return false;
    }

    /**
     * condition is
     * "name" : look if property "name" is set to "true" or "false" (defaultValue=false)
     * "name=value" : look if property "name" contains "value" or is equal to "all" (defaultValue=false)
     *
     * @return true if condition is verified
     **/
    public static boolean condition(String condition) {
        if (condition == null) return false;
        boolean display = false;

        int eq = condition.indexOf('=');
        // No '=' or a leading '=' treats the whole string as a property name that must equal
        // exactly "true".
        if (eq <= 0) display = "true".equals(getProperty(condition));
        else {
            String key = condition.substring(0, eq);
            String value = condition.substring(eq+1);
            String[] v = getQualifiedProperty(key);
            if (v != null) {
                // Lone "all" (in any case) matches every value; for "log=sql", a property
                // "http;SQL" matches by the case-insensitive loop, while "all;http" does not.
                if ((v.length == 1) && "all".equalsIgnoreCase(v[0])) display = true;
                else {
                    for (int i = 0; i < v.length; i++) {
                        if (v[i].equalsIgnoreCase(value)) {
                            display = true;
                            break;
                        }
                    }
                }
            }
        }
        return display;
    }

    /**
     * property "key" contains one or more values separated by semicolons (';'), each value is "all", "all=boolean", "^all", "value", "value=boolean" or "^value"
     *
     * @return the last statement on "subkey" if there is one, otherwise the last statement on "all" (false if none)
     **/
    public static boolean condition(String key, String subkey) {
        // Later entries override earlier ones. With "all;db=false", subkey "db" gives false and
        // "net" gives true; with "^all;net", "net" gives true and "db" gives false.
        boolean found = false, ok = false, all = false;
        String[] v = getQualifiedProperty(key);
        if (v == null) return false;
        for (String val : v) {
            boolean b;
            if (val.startsWith("^")) {
                b = false;
                val = val.substring(1);
            }
            else {
                int idx = val.indexOf("=");
                if (idx <= 0) b = true;
                else {
                    // Boolean.parseBoolean is true only for "true" in any case, so "db=yes" turns
                    // db off.
                    b = Boolean.parseBoolean(val.substring(idx+1));
                    val = val.substring(0, idx);
                }
            }
            if ("all".equalsIgnoreCase(val)) all = b;
            else if (val.equalsIgnoreCase(subkey)) {
                ok = b;
                found = true;
            }
        }
        if (found) return ok;
        return all;
    }

    public static void println (String condition, String message) { println(condition, message, null, false); }
    public static void println (String condition, String message, Throwable error) { println(condition, message, error, false); }
    public static void println (String condition, String message, Throwable error, boolean ts) {
        if (! condition(condition)) return;
        // With ts set, the message gets a "yyyy/MM/dd HH:mm:ss:SSS:" prefix; the condition is
        // appended in brackets so the switch that enabled the line can be seen.
        String date = "";
        if (ts) {
            try { date = dateFormat.format(new Date(System.currentTimeMillis())) + ":"; }
            catch (Exception e) {}
        }
        System.err.println(date + message + " [" + condition + "]");
        if (error != null) error.printStackTrace();
    }

    public static void log4j (String condition, String loggerName, String level, String message) { log4j(condition, loggerName, level, message, null); }
    public static void log4j (String condition, String loggerName, String level, String message, Throwable error) {
        if (! condition(condition)) return;
        Logger log4j = Logger.getLogger(loggerName);
        // Level names are compared without case; null or any other name logs at info.
        if ("debug".equalsIgnoreCase(level)) {
            if (error != null) log4j.debug(message, error);
            else log4j.debug(message);
        }
        else if ("error".equalsIgnoreCase(level)) {
            if (error != null) log4j.error(message, error);
            else log4j.error(message);
        }
        else if ("warn".equalsIgnoreCase(level)) {
            if (error != null) log4j.warn(message, error);
            else log4j.warn(message);
        }
        else {
            if (error != null) log4j.info(message, error);
            else log4j.info(message);
        }
    }

    @Override
    public void run () {
        // watcher is null when run is called on an instance that initialize did not start.
        if (watcher == null) return;
        for (;;) {
            if (isInterrupted()) break;

            try {
                // The poll result is ignored and events are read from the one registered key; the
                // timeout lets the loop check for an interrupt regularly.
                watcher.poll(timeout, TimeUnit.SECONDS);
            }
            catch (InterruptedException x) { break; }

            // Events for other files are skipped; the loop ends at the first OVERFLOW, which
            // triggers no reload, or at the first event for the properties file, since one reload
            // covers all pending changes.
            for (final WatchEvent<?> event: key.pollEvents()) {
                WatchEvent.Kind kind = event.kind();
                if (kind == StandardWatchEventKinds.OVERFLOW) System.err.println("OVERFLOW");
                else {
                    WatchEvent<Path> ev = cast(event);
                    Path filePath = ev.context();
                    String name = filePath.toString();
                    if (propertiesFileName.equals(name)) loadProperties();
                    else continue;
                }
                break; // No need to continue loop for "OVERFLOW" or propertiesFileName.equals(name)
            }
            // The reset is needed to get further events; the key becomes invalid when the
            // directory is no longer accessible or the watcher is closed, which ends the thread.
            key.reset();
            if (! key.isValid()) break;
        }

        if (watcher != null) {
            key.cancel();
            try { watcher.close(); }
            catch (Exception x) {}
        }
    }

    public static void main (String[] args) throws Exception {
        // The instance is never started; the first getProperty below performs setup through
        // initialize.
        new DynamicConfigProperties();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("exit> ");
        System.out.flush();
        String line = null;
        // Each input line is taken as a property name; its raw value and its semicolon parts are
        // printed to stderr until end of input, then the watcher is stopped.
        while((line = stdin.readLine()) != null) {
            System.err.println(line+"="+ getProperty(line));
            String[] qp = getQualifiedProperty(line);
            if (qp != null) {
                for (String p : qp) System.err.println("\t"+p);
            }
            System.out.print("exit> ");
            System.out.flush();
        }
        close();
    }
}
