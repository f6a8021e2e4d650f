/*
 * Holds an access and refresh token pair that Jackson reads from a token endpoint response. The
 * lifetimes, given in seconds, are turned into absolute local expiry times at the moment the
 * object is built, and the getters return the tokens and those computed times.
 */
package com.talbetia.enterprise.utility.auth.tokenset;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

/**
 * This class holds all necessary information about the tokenset and its expiration. Unknown properties are ignored
 * because the response contains more properties which are not needed.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenSet {
    private final String m_accessToken;

    private LocalDateTime m_accessTokenExpiration;

    private final long m_expiresIn;

    private final String m_refreshToken;

    private final long m_refreshExpiresIn;

    private LocalDateTime m_refreshTokenExpiration;

    /**
     * Example: expires_in 300 and refresh_expires_in 1800 read at 10:00:00 give an access expiry
     * of 10:05:00 and a refresh expiry of 10:30:00. Times are counted from when the response is
     * read, not from when the server issued the tokens.
     */
    @JsonCreator
    TokenSet(@JsonProperty("access_token") final String accessToken,
            @JsonProperty("expires_in") final long accessTokenExpiresIn,
            @JsonProperty("refresh_token") final String refreshToken,
            @JsonProperty("refresh_expires_in") final long refreshTokenExpiresIn) {
        m_accessToken = accessToken;
        m_expiresIn = accessTokenExpiresIn;
        m_refreshToken = refreshToken;
        m_refreshExpiresIn = refreshTokenExpiresIn;
        m_accessTokenExpiration = LocalDateTime.now().plusSeconds(accessTokenExpiresIn);
        m_refreshTokenExpiration = LocalDateTime.now().plusSeconds(refreshTokenExpiresIn);
    }

    /**
     * Copies the computed expiry times as they are instead of working them out again from the
     * lifetimes, so the copy expires at the same moments as its source.
     */
    TokenSet(final TokenSet tokenset) {
        this.m_accessToken = tokenset.m_accessToken;
        this.m_accessTokenExpiration = tokenset.m_accessTokenExpiration;
        this.m_expiresIn = tokenset.m_expiresIn;
        this.m_refreshToken = tokenset.m_refreshToken;
        this.m_refreshExpiresIn = tokenset.m_refreshExpiresIn;
        this.m_refreshTokenExpiration = tokenset.m_refreshTokenExpiration;
    }

    public String getAccessToken() {
        return m_accessToken;
    }

    public String getRefreshToken() {
        return m_refreshToken;
    }

    public LocalDateTime getAccessTokenExpiration() {
        return m_accessTokenExpiration;
    }
    
    public LocalDateTime getRefreshTokenExpiration() {
        return m_refreshTokenExpiration;
    }
}
