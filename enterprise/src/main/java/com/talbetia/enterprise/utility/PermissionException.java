package com.talbetia.enterprise.utility;

/**
 * This exception is thrown if the user tries something they are not allowed to.
 */
public class PermissionException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = -720425995743140362L;

    /**
     * Create a new {@link PermissionException}.
     * @param message the reason why the {@link PermissionException} was thrown
     */
    public PermissionException(final String message) {
        // The message is the only state this exception carries.
        super(message);
    }
}
