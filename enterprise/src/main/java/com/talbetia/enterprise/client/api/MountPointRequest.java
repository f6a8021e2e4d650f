package com.talbetia.enterprise.client.api;

import java.io.Serializable;

/** Asks the server for the mount ID it suggests to the client. */
public final class MountPointRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IServerContext.ClientType m_clientType;

    /** @param ctx the asking context */
    public MountPointRequest(final IServerContext ctx) {
        // Only the client type is kept, not the context, so the request stays serializable.
        m_clientType = ctx.getClientType();
    }

    /** @return the kind of client */
    public IServerContext.ClientType getClientType() {
        return m_clientType;
    }
}
