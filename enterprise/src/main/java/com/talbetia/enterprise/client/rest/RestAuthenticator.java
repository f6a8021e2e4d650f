package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;

import java.net.URLConnection;

import org.apache.cxf.jaxrs.client.Client;
import org.knime.core.util.auth.Authenticator;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * Signs the requests to a server's REST interface and knows who is signed in. The workflow context of a remote job
 * takes it as its authenticator.
 */
public interface RestAuthenticator extends Authenticator {

    /**
     * @return what the server tells about itself, read once from its REST root
     */
    ServerInformation getServerInformation();

    /**
     * @return whether a user is signed in
     */
    boolean isAuthenticated();

    /**
     * Adds the authorization header to a client.
     *
     * @param client the client
     * @throws CouldNotAuthorizeException if no user is signed in or the credentials cannot be renewed
     */
    void authorizeClient(Client client) throws CouldNotAuthorizeException;

    /**
     * Adds the authorization header to a connection.
     *
     * @param connection the connection, not yet connected
     * @throws CouldNotAuthorizeException if no user is signed in or the credentials cannot be renewed
     */
    @Override
    void authorizeClient(URLConnection connection) throws CouldNotAuthorizeException;

    /**
     * @return the server address without trailing slash followed by the REST path
     */
    String getRestAddress();

    /**
     * Signs the user out.
     */
    void logout();

    /**
     * @param user the user to sign in as, ignored where the server names the user
     */
    void setUser(String user);

    /**
     * @return the signed-in user, empty if unknown
     */
    String getUser();

    /**
     * @return whether the signed-in user is an administrator of the server
     */
    boolean isAdmin();

    /**
     * @param path the path of the request
     * @return the value of the client type header for a request to that path
     */
    String getClientTypeHeader(String path);
}
