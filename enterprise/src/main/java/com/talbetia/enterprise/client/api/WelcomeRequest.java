package com.talbetia.enterprise.client.api;

import java.io.Serializable;

/** Sent to the server when a client logs in; carries what the client tells about itself. */
public final class WelcomeRequest implements IServerContext, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Because the request implements IServerContext, it can be passed wherever a client context is
     * expected.
     */
    private final String m_clientVersion;

    private final ServerFeatures m_serverFeatures;

    private final String m_localIPAddress;

    private final ClientType m_clientType;

    /**
     * Reads the features, address and client type from the context at once.
     *
     * @param clientVersion the client's version, e.g. "4.7.2"
     * @param ctx the client's context
     */
    public WelcomeRequest(final String clientVersion, final IServerContext ctx) {
        m_clientVersion = clientVersion;
        // The three values are read once, so later changes to the context do not show in the
        // request. The context itself is not kept, so it need not be serializable.
        m_serverFeatures = ctx.getServerFeatures();
        m_localIPAddress = ctx.getLocalIPAddress();
        m_clientType = ctx.getClientType();
    }

    /** @return the client's version */
    public String getClientVersion() {
        return m_clientVersion;
    }

    @Override
    public ServerFeatures getServerFeatures() {
        return m_serverFeatures;
    }

    @Override
    public String getLocalIPAddress() {
        return m_localIPAddress;
    }

    @Override
    public ClientType getClientType() {
        return m_clientType;
    }
}
