package com.talbetia.enterprise.client.api;

/** The server's answer to a {@link WelcomeRequest}. */
public interface IWelcomeResponse {

    /** @return <code>true</code> if the client may work with the server */
    boolean success();

    /** @return the message for the user, the reason if the client is refused */
    ServerMessage getServerMessage();
}
