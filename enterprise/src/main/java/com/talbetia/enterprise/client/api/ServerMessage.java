package com.talbetia.enterprise.client.api;

import java.io.Serializable;

/** A message from the server to the user. */
public final class ServerMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_message;

    /** @param message the text */
    public ServerMessage(final String message) {
        m_message = message;
    }

    /** @return the text */
    public String getMessage() {
        return m_message;
    }

    @Override
    public String toString() {
        // Returns the bare text so the message can be shown directly.
        return m_message;
    }
}
