// Stand-in for the host workbench; not the host's code.
package org.knime.workbench.core.imports;

/**
 * Thrown when the user may not import an entity.
 */
public class ImportForbiddenException extends Exception {

    private static final long serialVersionUID = 1L;

    /** @param msg the message */
    public ImportForbiddenException(final String msg) {
        super(msg);
    }

    /**
     * @param msg the message
     * @param cause the cause
     */
    public ImportForbiddenException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
