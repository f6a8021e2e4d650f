// Stand-in for the host workbench; not the host's code.
package org.knime.core.util.auth;

import java.net.URLConnection;

/**
 * Authorizes with a fixed bearer token.
 */
public class SimpleTokenAuthenticator implements Authenticator {

    private final String m_token;

    /** @param token the token (a JWT) */
    public SimpleTokenAuthenticator(final String token) {
        m_token = token;
    }

    @Override
    public void authorizeClient(final URLConnection conn) throws CouldNotAuthorizeException {
        if (m_token == null) {
            throw new CouldNotAuthorizeException("No token available.");
        }
        conn.setRequestProperty("Authorization", "Bearer " + m_token);
    }
}
