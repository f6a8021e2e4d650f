// Stand-in for the host workbench; not the host's code.
package org.knime.core.node;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the workbench: writes through java.util.logging, whose console handler prints to stderr.
 */
public final class NodeLogger {

    private final Logger m_logger;

    private NodeLogger(final String name) {
        m_logger = Logger.getLogger(name);
    }

    /**
     * @param c the class that logs
     * @return a logger named after the class
     */
    public static NodeLogger getLogger(final Class<?> c) {
        return new NodeLogger(c.getName());
    }

    private void log(final Level level, final Object msg, final Throwable t) {
        // the logger name as source, so the output names the calling class rather than this one
        m_logger.logp(level, m_logger.getName(), null, String.valueOf(msg), t);
    }

    /** @param msg the message */
    public void debug(final Object msg) {
        log(Level.FINE, msg, null);
    }

    /**
     * @param msg the message
     * @param t the cause
     */
    public void debug(final Object msg, final Throwable t) {
        log(Level.FINE, msg, t);
    }

    /**
     * @param format a {@link String#format} pattern
     * @param args its arguments
     */
    public void debugWithFormat(final String format, final Object... args) {
        if (m_logger.isLoggable(Level.FINE)) {
            log(Level.FINE, String.format(format, args), null);
        }
    }

    /** @param msg the message */
    public void info(final Object msg) {
        log(Level.INFO, msg, null);
    }

    /**
     * @param msg the message
     * @param t the cause
     */
    public void info(final Object msg, final Throwable t) {
        log(Level.INFO, msg, t);
    }

    /** @param msg the message */
    public void warn(final Object msg) {
        log(Level.WARNING, msg, null);
    }

    /**
     * @param msg the message
     * @param t the cause
     */
    public void warn(final Object msg, final Throwable t) {
        log(Level.WARNING, msg, t);
    }

    /** @param msg the message */
    public void error(final Object msg) {
        log(Level.SEVERE, msg, null);
    }

    /**
     * @param msg the message
     * @param t the cause
     */
    public void error(final Object msg, final Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    /**
     * Logs a programming error.
     *
     * @param msg the message
     */
    public void coding(final Object msg) {
        log(Level.SEVERE, "CODING PROBLEM: " + msg, null);
    }
}
