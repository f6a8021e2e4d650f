package com.talbetia.enterprise.server.rest.api.ent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * How a client signs in to the server with OAuth (authorization code flow): endpoints, client and token settings.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class OAuthAuthenticationInformation {

    @JsonProperty("authorizationEndpoint")
    private URL m_authorizationEndpoint;

    @JsonProperty("tokenEndpoint")
    private URL m_tokenEndpoint;

    @JsonProperty("clientId")
    private String m_clientId;

    @JsonProperty("clientSecret")
    private String m_clientSecret;

    /**
     * Stays -1 when the server leaves the field out, which means no timed refresh.
     */
    @JsonProperty("tokenRefreshRate")
    private long m_tokenRefreshRate = -1;

    @JsonProperty("publicClient")
    private boolean m_publicClient;

    @JsonProperty("compatibilityMode")
    private boolean m_compatibilityMode;

    @JsonProperty("allowedTokenClockSkew")
    private long m_allowedTokenClockSkew;

    @JsonProperty("authorizationScope")
    private String m_authorizationScope;

    @JsonProperty("authorizationAdditionalQueryParams")
    private String m_authorizationAdditionalQueryParams;

    /**
     * Empty when absent, which means any free port may be used.
     */
    @JsonProperty("redirectPorts")
    private List<Integer> m_redirectPorts = new ArrayList<>();

    /**
     * Instances come from the builder or from Jackson reading the JSON.
     */
    private OAuthAuthenticationInformation() {
    }

    /**
     * @param authorizationEndpoint where the user signs in
     * @param tokenEndpoint where codes and refresh tokens are exchanged for tokens
     * @return a builder for the server side
     */
    public static OAuthInformationBuilder builder(final URL authorizationEndpoint, final URL tokenEndpoint) {
        return new OAuthInformationBuilder(authorizationEndpoint, tokenEndpoint);
    }

    /** @return where the user signs in */
    public Optional<URL> getAuthorizationEndpoint() {
        // Empty when the JSON has no such endpoint.
        return Optional.ofNullable(m_authorizationEndpoint);
    }

    /** @return where codes and refresh tokens are exchanged for tokens */
    public Optional<URL> getTokenEndpoint() {
        return Optional.ofNullable(m_tokenEndpoint);
    }

    /** @return the client id, empty for the default */
    public Optional<String> getClientId() {
        return Optional.ofNullable(m_clientId);
    }

    /** @return the client secret, if any */
    public Optional<String> getClientSecret() {
        return Optional.ofNullable(m_clientSecret);
    }

    /** @return the token refresh rate in milliseconds; negative: none, 0: the token's expiry decides */
    public long getTokenRefreshRate() {
        // Milliseconds, e.g. 300000 refreshes every five minutes.
        return m_tokenRefreshRate;
    }

    /** @return whether the client is public (no client authentication) */
    public boolean isPublicClient() {
        return m_publicClient;
    }

    /** @return whether a public client still sends its secret */
    public boolean isCompatibilityMode() {
        return m_compatibilityMode;
    }

    /** @return the accepted clock skew of token times in milliseconds */
    public long getAllowedTokenClockSkew() {
        // Milliseconds, e.g. 30000 accepts token times up to 30 seconds off.
        return m_allowedTokenClockSkew;
    }

    /** @return the comma-separated scopes, if any */
    public Optional<String> getAuthorizationScope() {
        return Optional.ofNullable(m_authorizationScope);
    }

    /** @return extra query parameters (<code>a=b&amp;c=d</code>) for the authorization request, if any */
    public Optional<String> getAuthorizationAddiotionalQueryParams() {
        return Optional.ofNullable(m_authorizationAdditionalQueryParams);
    }

    /** @return the local ports the sign-in may redirect to; empty: any free port */
    public List<Integer> getRedirectPorts() {
        return m_redirectPorts;
    }

    /**
     * Builds the sign-in information on the server side.
     */
    public static final class OAuthInformationBuilder {

        /**
         * The builder fills this one instance in place, and build hands it out as is.
         */
        private final OAuthAuthenticationInformation m_info = new OAuthAuthenticationInformation();

        private OAuthInformationBuilder(final URL authorizationEndpoint, final URL tokenEndpoint) {
            // Only the endpoints are required. Every other field keeps its default unless a
            // builder method sets it, e.g. a refresh rate of -1.
            m_info.m_authorizationEndpoint = authorizationEndpoint;
            m_info.m_tokenEndpoint = tokenEndpoint;
        }

        /**
         * @param clientId the client id
         * @param secret the client secret, <code>null</code> for none
         * @param publicClient whether the client is public
         * @return this
         */
        public OAuthInformationBuilder client(final String clientId, final String secret,
            final boolean publicClient) {
            m_info.m_clientId = clientId;
            // A null secret reads back as an empty getClientSecret.
            m_info.m_clientSecret = secret;
            m_info.m_publicClient = publicClient;
            return this;
        }

        /**
         * @param scope the comma-separated scopes
         * @return this
         */
        public OAuthInformationBuilder scope(final String scope) {
            m_info.m_authorizationScope = scope;
            return this;
        }

        /**
         * @param ports the local ports the sign-in may redirect to
         * @return this
         */
        public OAuthInformationBuilder redirectPorts(final List<Integer> ports) {
            // Copied, so later changes to the caller's list do not reach this information. A null
            // list throws NullPointerException.
            m_info.m_redirectPorts = new ArrayList<>(ports);
            return this;
        }

        /**
         * @param refreshRate token refresh rate in milliseconds (negative: none, 0: expiry decides)
         * @param clockSkew accepted clock skew in milliseconds
         * @return this
         */
        public OAuthInformationBuilder tokenTimes(final long refreshRate, final long clockSkew) {
            // Both values are in milliseconds; tokenTimes(0, 30000) lets the token's expiry decide
            // and allows 30 seconds of skew.
            m_info.m_tokenRefreshRate = refreshRate;
            m_info.m_allowedTokenClockSkew = clockSkew;
            return this;
        }

        /**
         * @return the sign-in information; the builder must not be used afterwards
         */
        public OAuthAuthenticationInformation build() {
            // Not a copy: any builder call after this changes the returned object.
            return m_info;
        }
    }
}
