package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the platform's log: java.util.logging underneath. */
public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void error(Exception e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }

    public void error(String message, Exception e) {
        logger.log(Level.SEVERE, message, e);
    }

    /**
     * Writes at FINE, like debug, so default java.util.logging settings hide it.
     */
    public void info(String message) {
        logger.fine(message);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }
}
