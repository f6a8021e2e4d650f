package com.talbetia.enterprise.server.rest.client.auth;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;

/**
 * Opens a session on a server's REST interface: <code>GET {rest}/v4/auth/session</code> answers with the session
 * cookie.
 */
public final class SessionClient {

    private static final String SESSION_PATH = "/v4/auth/session";

    private final WebClient m_client;

    /**
     * @param restUri address of the server's REST interface
     * @param user the user name
     * @param password the password, <code>null</code> to send no credentials
     * @throws InstantiationException if the REST client cannot be created
     * @throws IllegalAccessException if the REST client cannot be created
     */
    public SessionClient(final URI restUri, final String user, final String password)
        throws InstantiationException, IllegalAccessException {
        m_client = JwtClient.createClient(restUri, SESSION_PATH, user, password);
    }

    /**
     * @return the cookie the server set, empty if it set none
     * @throws IOException if the server cannot be reached or refuses the credentials
     */
    public Optional<Cookie> getSessionCookie() throws IOException {
        // Any content type is accepted since only cookies are read. The response and then the
        // client are closed, so each instance serves one call.
        try (Response response = JwtClient.get(m_client, MediaType.WILDCARD_TYPE)) {
            // If several cookies are set only one is returned, chosen by the map's iteration
            // order.
            return response.getCookies().values().stream().findFirst().map(c -> c.toCookie());
        } finally {
            m_client.close();
        }
    }
}
