package com.talbetia.enterprise.utility.auth;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbetia.enterprise.utility.auth.tokenset.TokenSet;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Util class which provides a Keycloak impersonation and token rotation.
 * 
 */
public final class AuthenticationUtility {

    /**
     * Keyed by subject and shared by all callers. A synchronized HashMap, so concurrent calls for
     * different subjects can use it safely. Entries are replaced, never removed.
     */
    private static final Map<String, TokenSet> TOKEN_CACHE = Collections.synchronizedMap(new HashMap<>());

    /**
     * The grant type used for a token exchange
     */
    public static final String EXCHANGE_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:token-exchange";

    /**
     * The default grant type to refresh a token
     */
    public static final String REFRESH_GRANT_TYPE = "refresh_token";

    /**
     * Token type used during a token exchange to determine which token type is requested
     */
    public static final String TOKEN_EXCHANGE_REQUESTED_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:refresh_token";

    /**
     * Token type used during a token exchange to determine which token type is provided
     */
    public static final String TOKEN_EXCHANGE_SUBJECT_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:access_token";

    /**
     * Separate from the server-wide mapper. Only the token response fields matter here, so extra
     * fields in the response must not fail parsing.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private AuthenticationUtility() {
    }

    /**
     * Returns a valid tokenset for the user. The cache is used to reduce calls which are necessary for the keycloak
     * impersonation.
     * 
     * @param subject the users subject
     * @param config the configuration of the token endpoint
     * @return the valid tokenSet for the user
     * @throws IOException if the token endpoint returns an invalid response
     */
    public static TokenSet getHubTokenSet(final String subject, final AuthenticationUtilityConfiguration config) throws IOException {
        // A cached set is never returned as is. It is rechecked against the expiration buffer
        // first, and the result is stored back even when it is unchanged.
        TokenSet tokenSet = TOKEN_CACHE.get(subject);
        if (tokenSet != null) {
            tokenSet = checkTokenSet(tokenSet, subject, config);
            TOKEN_CACHE.put(subject, tokenSet);
            return tokenSet;
        } else {
            // First request for this subject, or no cached entry. A fresh impersonation creates
            // the set.
            tokenSet = impersonateUser(subject, config);
            TOKEN_CACHE.put(subject, tokenSet);
            return tokenSet;
        }
    }

    private static TokenSet checkTokenSet(final TokenSet tokenSet, final String subject,
            final AuthenticationUtilityConfiguration config) throws IOException {
        // Refresh once the access token is inside the buffer window. An access token that is still
        // valid is returned unchanged.
        if (tokenNeedsRefresh(tokenSet.getAccessTokenExpiration(), config)) {
            // try to refresh the token
            return refreshTokenSet(tokenSet, subject, config);
        }
        return tokenSet;
    }

    private static TokenSet refreshTokenSet(final TokenSet tokenSet, final String subject,
            final AuthenticationUtilityConfiguration config) throws IOException {
        // If the refresh token is itself inside the buffer, a refresh would likely be rejected.
        // Impersonating again yields a whole new set instead.
        if (tokenNeedsRefresh(tokenSet.getRefreshTokenExpiration(), config)) {
            return impersonateUser(subject, config);
        }
        return tokenRefresh(tokenSet, config.getImpersonationClientId(), config.getImpersonationClientSecret(),
                config);
    }

    private static TokenSet impersonateUser(final String subject, final AuthenticationUtilityConfiguration config)
            throws IOException {
        final MultivaluedMap<String, String> form = new MultivaluedHashMap<>();
        form.add("grant_type", EXCHANGE_GRANT_TYPE);
        form.add("client_id", config.getImpersonationClientId());
        if (config.getImpersonationClientSecret() != null) {
            form.add("client_secret", config.getImpersonationClientSecret());
        }
        // Asks the endpoint for a token issued to another user. This only works if the
        // impersonation client is allowed to exchange tokens for that subject.
        form.add("requested_subject", subject);
        return performFormRequest(form, config);
    }

    private static TokenSet tokenRefresh(final TokenSet tokenSet, final String clientId, final String clientSecret,
            final AuthenticationUtilityConfiguration config) throws IOException {
        final MultivaluedMap<String, String> form = new MultivaluedHashMap<>();
        form.add("grant_type", REFRESH_GRANT_TYPE);
        form.add("client_id", clientId);
        if (clientSecret != null) {
            form.add("client_secret", clientSecret);
        }
        // This form has only the refresh token to prove identity, so it carries no subject.
        form.add("refresh_token", tokenSet.getRefreshToken());
        return performFormRequest(form, config);
    }

    private static TokenSet performFormRequest(final MultivaluedMap<String, String> form,
            final AuthenticationUtilityConfiguration config) throws IOException {
        // returns a new tokenSet for the user
        final WebTarget target = ClientBuilder.newClient().target(config.getTokenEndpoint());
        try (final Response response =
                target.request().post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))) {
            // Only 200 counts as success. The error body is read into the exception message so the
            // endpoint's reason is kept.
            if (response.getStatus() != 200) {
                throw new IOException("Keycloak returned invaldid response (Status: "
                        + response.getStatus() + "):" + response.readEntity(String.class));
            }
            if (!response.hasEntity()) {
                throw new IOException(
                        "Unexpected response from keycloak. Missing TokenSet. (Status: " + response.getStatus() + ")");
            }
            // The stream is closed here, and the response by the outer try. Both run even if
            // parsing throws.
            try (final InputStream stream = response.readEntity(InputStream.class)) {
                return MAPPER.readValue(stream, TokenSet.class);
            }
        }
    }

    private static boolean tokenNeedsRefresh(final LocalDateTime expiry, final AuthenticationUtilityConfiguration config) {
        // True when now + buffer is not before expiry. Example with a buffer of 2: expiry 10:05
        // checked at 10:03 gives 10:05, which is not before, so it refreshes. Checked at 10:02 it
        // gives 10:04, so the token is kept.
        return !LocalDateTime.now().plusMinutes(config.getTokenExpirationBuffer())
                .isBefore(expiry);
    }
}
