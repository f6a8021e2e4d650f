package com.talbetia.enterprise.client.api;

/** What a server learns about the client that talks to it. */
public interface IServerContext {

    /** The kinds of clients that connect to a server. */
    enum ClientType {
        /** The desktop workbench. */
        Desktop
    }

    /**
     * @return the features of the connected server
     */
    ServerFeatures getServerFeatures();

    /**
     * @return the client's local IP address, may be <code>null</code> if it cannot be determined
     */
    String getLocalIPAddress();

    /**
     * @return the kind of client
     */
    ClientType getClientType();
}
