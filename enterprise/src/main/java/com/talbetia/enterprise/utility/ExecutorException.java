package com.talbetia.enterprise.utility;

import java.rmi.RemoteException;

/**
 * Exception class that extends {@link Exception} by a {@link ExecutorExceptionBean}.
 */
public class ExecutorException extends Exception {
    /**
     * Null whenever a constructor without a bean is used, so callers of getFaultInfo must handle
     * null.
     */
    private final ExecutorExceptionBean m_faultInfo;

    /**
     * @return the {@link ExecutorExceptionBean} of this exception, may be null
     */
    public ExecutorExceptionBean getFaultInfo() {
        return m_faultInfo;
    }

    /**
     * Creates a new exception without fault info.
     *
     * @param message the error message
     * @param cause the exception that is wrapped
     */
    public ExecutorException(final String message, final Throwable cause) {
        // The bean stays null, so clients get only the message and the cause.
        super(message, cause);
        m_faultInfo = null;
    }

    /**
     * Creates a new exception without fault info.
     *
     * @param message the error message
     */
    public ExecutorException(final String message) {
        super(message);
        m_faultInfo = null;
    }

    /**
     * Creates a new exception without fault info.
     *
     * @param cause the remote exception that is wrapped into a {@link ExecutorException}
     */
    public ExecutorException(final RemoteException cause) {
        // The cause must not be null because its message is read to build this message. Its
        // message is prefixed so RMI failures are recognisable.
        super("RMI communication error: " + cause.getMessage(), cause);
        m_faultInfo = null;
    }

    /**
     * Creates a new exception without fault info.
     *
     * @param remoteException the exception that is wrapped into a {@link ExecutorException}
     */
    public ExecutorException(final Throwable remoteException) {
        // The Throwable constructor takes the message from cause.toString(), so the cause's class
        // name appears in the message.
        super(remoteException);
        m_faultInfo = null;
    }

    /**
     * Constructor that creates a new <code>ExecutorException</code> with the bean <code>faultInfo</code>.
     *
     * @param message the error message
     * @param faultInfo a {@link ExecutorExceptionBean}
     * @param cause the exception that is wrapped
     */
    public ExecutorException(final String message, final ExecutorExceptionBean faultInfo, final Throwable cause) {
        super(message, cause);
        // The bean is stored as given and may be null. It travels with the exception when the
        // exception is serialized.
        m_faultInfo = faultInfo;
    }

    /**
     * Constructor that creates a new <code>ExecutorException</code> with the bean <code>faultInfo</code>.
     *
     * @param message the error message
     * @param faultInfo a {@link ExecutorExceptionBean}
     */
    public ExecutorException(final String message, final ExecutorExceptionBean faultInfo) {
        super(message);
        m_faultInfo = faultInfo;
    }

    /**
     * Constructor that creates a new <code>ExecutorException</code> with the bean <code>faultInfo</code>.
     *
     * @param remoteException an exception that is wrapped into an {@link ExecutorException}
     * @param faultInfo a {@link ExecutorExceptionBean}
     */
    public ExecutorException(final Throwable remoteException, final ExecutorExceptionBean faultInfo) {
        // Same message rule as the Throwable-only constructor, with the bean attached.
        super(remoteException);
        m_faultInfo = faultInfo;
    }
}
