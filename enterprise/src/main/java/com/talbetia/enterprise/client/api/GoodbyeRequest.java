package com.talbetia.enterprise.client.api;

import java.io.Serializable;

/** Sent to the server when a client logs out. */
public final class GoodbyeRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_localIPAddress;

    private final IServerContext.ClientType m_clientType;

    /** @param ctx the context that logs out */
    public GoodbyeRequest(final IServerContext ctx) {
        // Both values are read from the context once and stored, so the request serializes without
        // holding the context.
        m_localIPAddress = ctx.getLocalIPAddress();
        m_clientType = ctx.getClientType();
    }

    /** @return the client's local IP address, may be <code>null</code> */
    public String getLocalIPAddress() {
        return m_localIPAddress;
    }

    /** @return the kind of client */
    public IServerContext.ClientType getClientType() {
        return m_clientType;
    }
}
