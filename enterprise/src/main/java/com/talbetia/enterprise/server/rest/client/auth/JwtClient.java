package com.talbetia.enterprise.server.rest.client.auth;

import com.talbetia.enterprise.server.rest.api.Util;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.WebClient;

/** Asks a server's REST interface for a JSON web token: <code>GET {rest}/v4/auth/jwt</code> answers it as text. */
public final class JwtClient {

    private static final String JWT_PATH = "/v4/auth/jwt";

    private final WebClient m_client;

    /**
     * @param restUri address of the server's REST interface
     * @param user the user name
     * @param password the password, <code>null</code> to send no credentials
     * @throws InstantiationException if the REST client cannot be created
     * @throws IllegalAccessException if the REST client cannot be created
     */
    public JwtClient(final URI restUri, final String user, final String password)
        throws InstantiationException, IllegalAccessException {
        m_client = createClient(restUri, JWT_PATH, user, password);
    }

    /**
     * Creates a client for a path below the REST address, with basic authentication if a password is given.
     *
     * @throws InstantiationException if the client cannot be created
     */
    static WebClient createClient(final URI restUri, final String path, final String user, final String password)
        throws InstantiationException {
        try {
            final WebClient client = WebClient.create(restUri.toString().replaceAll("/+$", "") + path);
            Util.configureSSLOnClient(client);
            // With a null password no Authorization header is sent, whatever the user.
            if (password != null) {
                final String credentials = user + ":" + password;
                // Basic scheme: "user:password" as UTF-8, then Base64, so user "a" and password
                // "b" send "Basic YTpi".
                client.header(HttpHeaders.AUTHORIZATION,
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            return client;
        } catch (RuntimeException ex) {
            // InstantiationException has no constructor taking a cause, so the cause is attached
            // afterwards with initCause.
            final InstantiationException ie =
                new InstantiationException("Cannot create REST client for " + restUri + ": " + ex.getMessage());
            ie.initCause(ex);
            throw ie;
        }
    }

    /**
     * Sends the request and checks that the server answers with success.
     *
     * @throws IOException if the request fails or the server answers with an error
     */
    static Response get(final WebClient client, final MediaType accept) throws IOException {
        final Response response;
        try {
            response = client.accept(accept).get();
        } catch (ProcessingException ex) {
            throw new IOException("Request to " + client.getCurrentURI() + " failed: " + ex.getMessage(), ex);
        }
        // Anything outside 2xx counts as failure. The response is closed here because the caller
        // never gets it.
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            response.close();
            throw new IOException("Request to " + client.getCurrentURI() + " failed: " + response.getStatus() + " "
                + response.getStatusInfo().getReasonPhrase());
        }
        return response;
    }

    /**
     * @return the token, not <code>null</code>
     * @throws IOException if the server cannot be reached, refuses the credentials or sends no token
     */
    public String createJWT() throws IOException {
        // The client is closed in finally, so each instance fetches one token; create a new
        // instance for the next one.
        try {
            final String token = get(m_client, MediaType.TEXT_PLAIN_TYPE).readEntity(String.class);
            if (token == null || token.isBlank()) {
                throw new IOException("The server at " + m_client.getCurrentURI() + " sent no token");
            }
            // Surrounding whitespace, such as a trailing newline, is not part of the token.
            return token.trim();
        } catch (ProcessingException ex) {
            throw new IOException("Cannot read the token: " + ex.getMessage(), ex);
        } finally {
            m_client.close();
        }
    }
}
