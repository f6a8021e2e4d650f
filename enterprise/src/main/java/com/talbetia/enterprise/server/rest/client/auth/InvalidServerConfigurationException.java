package com.talbetia.enterprise.server.rest.client.auth;

/** Thrown when a server answers but its configuration is not valid for the client. */
public class InvalidServerConfigurationException extends Exception {

    /**
     * Kept fixed so serialized instances stay readable; change it only with an incompatible change
     * to the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /** @param message what is wrong, shown to the user */
    public InvalidServerConfigurationException(final String message) {
        super(message);
    }

    /**
     * @param message what is wrong, shown to the user
     * @param cause the cause
     */
    public InvalidServerConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
