package com.talbetia.enterprise.utility;

import java.io.Serializable;

/**
 * This class provides an error message for described exceptions. The {@link ExecutorException} includes an
 * {@link ExecutorExceptionBean} so that the client can get the error message from it.
 */
public class ExecutorExceptionBean implements Serializable {
    /**
     * Null until setMessage is called. The class is Serializable so that an ExecutorException
     * carrying it can itself be serialized.
     */
    private String m_message;

    /**
     * @return the error message
     */
    public String getMessage() {
        return m_message;
    }

    /**
     * @param message the error message
     */
    public void setMessage(final String message) {
        // Any value, including null, is accepted as is.
        m_message = message;
    }
}
