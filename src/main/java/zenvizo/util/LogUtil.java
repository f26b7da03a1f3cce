/*
 * Sends a message and/or throwable to the log4j logger named by the server.system.deploy.logger
 * setting. It writes to stderr instead when no logger name is found, when the standalone connector
 * property is "true", or when the lookup or logging throws.
 */
package zenvizo.util;

import org.apache.log4j.Logger;

@ClassVersion(date="16/02/2022",
              reason="new")
public class LogUtil {


    public static void logDebug(Object msg) {
        // A null object is dropped here instead of being passed on as a null message.
        if (msg!=null) logDebug(msg.toString(), null);
    }

    public static void logDebug(String msg) {
        logDebug(msg, null);
    }

    public static void logDebug(Throwable t) {
        logDebug(null, t);
    }

    public static void logDebug(String msg, Throwable t) {
        try {
            // The configured logger is not used when running as a standalone connector
            String loggerName = null;
            if (!"true".equals(System.getProperty("zenvizo.connector.standalone"))) {
                loggerName = DynamicConfigProperties.getProperty("server.system.deploy.logger");
            }
            if (!StringUtility.isEmpty(loggerName)) {
                // A message alone is logged at info and anything with a throwable at error; when
                // both are null nothing is logged.
                if ( msg!=null && t==null ) {
                    Logger.getLogger(loggerName).info(msg);
                } else if ( msg!=null && t!=null ) {
                    Logger.getLogger(loggerName).error(msg, t);
                } else if ( msg==null && t!=null ) {
                    Logger.getLogger(loggerName).error(t);
                }
            }
            else {
                // No logger configured => use stderr
                if (msg != null) {
                    System.err.println(msg);
                }
                if (t != null) {
                    t.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (msg != null) {
                System.err.println(msg);
            }
            if (t != null) {
                t.printStackTrace();
            }
        }
    }


}
