/*
 * Maps debug, warn and error to FINE, WARNING and SEVERE on a java.util.logging logger.
 */
package coldfusion.log;

import java.util.logging.Level;

/**
 * Stand-in for the host server's class of this name: the server's logs, written through
 * java.util.logging.
 */
public class CFLogs {

    public static final Logger WEBSERVICE_LOG = new Logger("coldfusion.webservice");

    public static class Logger {

        private final java.util.logging.Logger log;

        Logger(String name) {
            log = java.util.logging.Logger.getLogger(name);
        }

        public boolean isDebugEnabled() {
            return log.isLoggable(Level.FINE);
        }

        public void debug(String message) {
            log.fine(message);
        }

        public void debug(String message, Throwable t) {
            log.log(Level.FINE, message, t);
        }

        public void warn(String message) {
            log.warning(message);
        }

        public void warn(String message, Throwable t) {
            log.log(Level.WARNING, message, t);
        }

        public void error(String message) {
            log.severe(message);
        }

        public void error(String message, Throwable t) {
            log.log(Level.SEVERE, message, t);
        }
    }
}
