package com.talbetia.enterprise.server.rest.api;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.knime.core.util.KNIMEServerHostnameVerifier;

/**
 * Helpers for the REST clients.
 */
public final class Util {

    private Util() {
    }

    /**
     * Sets up TLS on the client's conduit like the EJB connection does: the host name verifier that copes with
     * certificates issued for another name of the same server; certificates are checked against the JVM's trust
     * store.
     *
     * @param client the client, before its first request
     */
    public static void configureSSLOnClient(final WebClient client) {
        final HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
        // TLS settings already on the conduit are kept; only the host name verifier is replaced.
        TLSClientParameters params = conduit.getTlsClientParameters();
        if (params == null) {
            params = new TLSClientParameters();
        }
        params.setHostnameVerifier(KNIMEServerHostnameVerifier.getInstance());
        // Set back because a new parameter object may have been created above.
        conduit.setTlsClientParameters(params);
    }
}
