// Stand-in for the host workbench; not the host's code.
package org.knime.core.util.auth;

import java.net.URLConnection;

/**
 * Authorizes requests to a server.
 */
public interface Authenticator {

    /**
     * Adds the authorization to a connection before it is opened.
     *
     * @param conn the connection
     * @throws CouldNotAuthorizeException if no authorization can be given
     */
    void authorizeClient(URLConnection conn) throws CouldNotAuthorizeException;
}
