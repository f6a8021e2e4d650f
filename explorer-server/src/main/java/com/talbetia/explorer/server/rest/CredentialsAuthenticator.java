package com.talbetia.explorer.server.rest;

import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.explorer.server.ExplorerServerContentProvider;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.Client;
import org.apache.cxf.jaxrs.client.WebClient;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * Signs the requests to a server's REST interface with user name and password (HTTP basic authentication), for
 * mounts that use REST with credentials instead of a sign-in in the browser.
 */
public class CredentialsAuthenticator extends OAuthAuthenticator {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(CredentialsAuthenticator.class);

    private static final String PLUGIN_ID = "com.talbetia.explorer.server";

    private String m_user;

    private String m_authorization;

    /**
     * @param serverAddress the base address of the server
     * @param restPath the path to the REST resources
     * @param contentProvider the server content provider
     * @param user the user
     */
    public CredentialsAuthenticator(final String serverAddress, final String restPath,
        final ExplorerServerContentProvider contentProvider, final String user) {
        super(serverAddress, restPath, contentProvider);
        // A null user is stored as the empty string. The credential is then built as ":password",
        // and getUser never returns null.
        m_user = user == null ? "" : user;
    }

    /**
     * Signs in: the server must accept user and password on its REST interface.
     *
     * @param password the password
     * @return OK, or ERROR with the reason
     */
    public synchronized IStatus login(final String password) {
        // The header is "Basic " plus the base64 of "user:password" in UTF-8. For example, user
        // "a" with password "b" gives "Basic YTpi". A null password is sent as empty.
        final String authorization = "Basic " + Base64.getEncoder()
            .encodeToString((m_user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
        // The credentials are checked with a GET on the "/v4/" resource below the REST address.
        final WebClient client = WebClient.create(getRestAddress() + "/v4/");
        try {
            Util.configureSSLOnClient(client);
            client.header("Authorization", authorization);
            try (Response response = client.get()) {
                // Any status outside 2xx fails the login and leaves the stored authorization
                // unchanged.
                if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                    return new Status(IStatus.ERROR, PLUGIN_ID, "Could not login on server " + getServerAddress()
                        + ": " + response.getStatus() + " " + response.getStatusInfo().getReasonPhrase());
                }
            }
            // The header is stored only after the server accepted it, so isAuthenticated turns
            // true only after a successful check.
            m_authorization = authorization;
            LOGGER.debug("Logged in to '" + getServerAddress() + "' as " + m_user + ".");
            return Status.OK_STATUS;
        } catch (final Exception e) {
            // Failures in the SSL setup or in the request end in an ERROR status instead of an
            // exception. The client is still closed in finally.
            return new Status(IStatus.ERROR, PLUGIN_ID, "Could not login on server " + getServerAddress(), e);
        } finally {
            client.close();
        }
    }

    @Override
    public boolean isAuthenticated() {
        return m_authorization != null;
    }

    @Override
    public void authorizeClient(final Client client) throws CouldNotAuthorizeException {
        client.header("Authorization", getAuthorization());
    }

    @Override
    public void authorizeClient(final URLConnection client) throws CouldNotAuthorizeException {
        client.addRequestProperty("Authorization", getAuthorization());
    }

    @Override
    public String getAuthorization() throws CouldNotAuthorizeException {
        // The field is read once, so the null check and the returned value come from the same
        // read.
        final String authorization = m_authorization;
        if (authorization == null) {
            throw new CouldNotAuthorizeException(
                "Not connected to '" + getServerAddress() + "', please login and try again.");
        }
        return authorization;
    }

    @Override
    public void logout() {
        // Clearing the stored header ends authentication here. The parent logout then resets its
        // own state and may call the provider's logout endpoint.
        m_authorization = null;
        super.logout();
    }

    @Override
    public String getUser() {
        return m_user;
    }

    @Override
    public void setUser(final String user) {
        m_user = user == null ? "" : user;
    }
}
