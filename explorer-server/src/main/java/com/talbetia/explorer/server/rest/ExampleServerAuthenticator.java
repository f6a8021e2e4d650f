package com.talbetia.explorer.server.rest;

import com.talbetia.enterprise.server.rest.api.ent.OAuthAuthenticationInformation;

import java.net.URLConnection;

import org.apache.cxf.jaxrs.client.Client;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.knime.core.node.NodeLogger;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * Authenticator implementation for a knime server.
 */
public class ExampleServerAuthenticator extends OAuthAuthenticator {

    /** The NodeLogger instance for the Class. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ExampleServerAuthenticator.class);
    private static final String PLUGIN_ID = "com.talbetia.explorer.server";
    private final String m_mountId;
    private boolean m_loggedIn;
    private final String m_userName;

    /**
     * Constructor.
     *
     * @param serverAddress Internet address of the server, "http://host"
     * @param restPath Path to the rest interface. Usually "/knime/rest"
     * @param mountId the mount id
     * @param userName the user name
     */
    public ExampleServerAuthenticator(final String serverAddress, final String restPath, final String mountId, final String userName) {
        // The third argument is passed as null; this class keeps its own login flag instead of
        // relying on the superclass.
        super(serverAddress, restPath, null);
        m_mountId = mountId;
        m_userName = userName;
    }

    /**
     * Ignores the authentication information and the Hub flag and always reports success, so a
     * caller never sees a failed login from this class.
     */
    @Override
    public synchronized IStatus login(final OAuthAuthenticationInformation authInfo, final boolean isWorkflowHub) {
        LOGGER.info("Login to " + m_mountId + ".");
        // no special login necessary, use default mechanism
        m_loggedIn = true;
        return new Status(Status.OK, PLUGIN_ID, "Login successfull");
    }

    /**
     * Always false, so callers never offer administrative actions for this server.
     */
    @Override
    public boolean isAdmin() {
        return false;
    }

    @Override
    public void logout() {
        LOGGER.info("Logout from " + m_mountId + ".");
        m_loggedIn = false;
    }

    /**
     * True only between a login and the next logout; starts out false.
     */
    @Override
    public boolean isAuthenticated() {
        return m_loggedIn;
    }

    /**
     * Leaves the client untouched, so requests go out without added credentials.
     */
    @Override
    public void authorizeClient(final Client client) throws RuntimeException {
        // no special authorization necessary, use default mechanism
    }

    @Override
    public void authorizeClient(final URLConnection client) throws RuntimeException {
        // no special authorization necessary, use default mechanism
    }

    /**
     * Returns an empty string, never null, and never throws despite the declared exception.
     */
    @Override
    public String getAuthorization() throws CouldNotAuthorizeException {
        return "";
    }

    @Override
    public String getUser() {
        return m_userName;
    }
}
