package com.talbetia.enterprise.utility.auth;

import org.eclipse.jdt.annotation.Nullable;

/**
 * This is the configuration for the authentication util
 * 
 */
public interface AuthenticationUtilityConfiguration {

    /**
     * @return the token endpoint (like keycloak)
     */
    public String getTokenEndpoint();
    
    /**
     * @return the client id
     */
    public String getImpersonationClientId();
    
    /**
     * @return the client secret (can be null)
     */
    public @Nullable String getImpersonationClientSecret();
    
    /**
     * @return the buffer in minutes before the expiration at which tokens are renewed
     */
    public long getTokenExpirationBuffer();
}
