package com.talbetia.enterprise.client.api;

import java.io.Serializable;

/** The {@link IWelcomeResponse} a server sends back to the client. */
public final class WelcomeResponse implements IWelcomeResponse, Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean m_success;

    private final ServerMessage m_message;

    /**
     * @param success whether the client may work with the server
     * @param message the message for the user
     */
    public WelcomeResponse(final boolean success, final String message) {
        m_success = success;
        // The text is always wrapped, so getServerMessage never returns null, even when the text
        // is null.
        m_message = new ServerMessage(message);
    }

    @Override
    public boolean success() {
        return m_success;
    }

    @Override
    public ServerMessage getServerMessage() {
        return m_message;
    }
}
