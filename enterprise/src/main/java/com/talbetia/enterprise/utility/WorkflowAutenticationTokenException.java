package com.talbetia.enterprise.utility;

/**
 * Thrown whenever a Workflow Credentials Authentication token is not valid anymore
 *
 */
public class WorkflowAutenticationTokenException extends Exception {

    /**
     * Keep this value fixed so previously serialized instances of this exception still
     * deserialize.
     */
    private static final long serialVersionUID = -720425995743140362L;

    /**
     * Creates a new Exception by invoking the same method of
     * {@link java.lang.Exception}.
     *
     * @param message the reason of this exception
     * @param e the underlying parent exception
     */
    public WorkflowAutenticationTokenException(final String message, final Exception e) {
        super(message, e);
    }

}
