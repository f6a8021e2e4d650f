package com.talbetia.enterprise.client.filesystem;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A {@link CoreException} raised by the remote file system; its status is an error status with the message and the
 * cause.
 */
public class FileSystemCoreException extends CoreException {
    /**
     * Status serialization still depends on the Eclipse Status class.
     */
    private static final long serialVersionUID = 1L;

    /** The plug-in ID put into the status. */
    static final String PLUGIN_ID = "com.talbetia.enterprise";

    /**
     * @param message the error message
     */
    public FileSystemCoreException(final String message) {
        // A null cause gives a status without an exception.
        this(message, null);
    }

    /**
     * @param message the error message
     * @param cause the cause, may be <code>null</code>
     */
    public FileSystemCoreException(final String message, final Throwable cause) {
        // The severity is always ERROR, and getStatus().getException() returns the cause.
        super(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
    }
}
