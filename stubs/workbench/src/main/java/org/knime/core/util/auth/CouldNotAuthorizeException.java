// Stand-in for the host workbench; not the host's code.
package org.knime.core.util.auth;

/**
 * Thrown when a request cannot be authorized (no sign-in, expired or refused token).
 */
public class CouldNotAuthorizeException extends Exception {

    private static final long serialVersionUID = 1L;

    /** @param msg the message */
    public CouldNotAuthorizeException(final String msg) {
        super(msg);
    }
}
