package com.talbetia.enterprise.client.rest;

import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * A {@link RestAuthenticator} that signs requests with a bearer token.
 */
public interface RestTokenAuthenticator extends RestAuthenticator {

    /**
     * @return the value of the authorization header, "Bearer " and the current token
     * @throws CouldNotAuthorizeException if no user is signed in or the token cannot be renewed
     */
    String getAuthorization() throws CouldNotAuthorizeException;
}
