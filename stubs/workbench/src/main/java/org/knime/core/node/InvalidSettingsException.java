// Stand-in for the host workbench; not the host's code.
package org.knime.core.node;

/**
 * Thrown when settings or a value are not valid.
 */
public class InvalidSettingsException extends Exception {

    private static final long serialVersionUID = 1L;

    /** @param msg the message */
    public InvalidSettingsException(final String msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause
     */
    public InvalidSettingsException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
