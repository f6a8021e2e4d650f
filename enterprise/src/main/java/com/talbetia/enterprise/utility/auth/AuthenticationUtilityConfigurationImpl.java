/*
 * Reads each setting once, when an instance is built: an environment variable is tried first, then
 * a system property, then a built-in default. The getters only return the stored values, so an
 * instance does not see later changes to the environment or the properties.
 */
package com.talbetia.enterprise.utility.auth;

/**
 * Simple implementation for an authentication util configuration
 * 
 */
public class AuthenticationUtilityConfigurationImpl implements AuthenticationUtilityConfiguration {

    private final String m_tokenEndpoint =
            checkConfiguration("KNIME_KEYCLOAK_TOKEN_ENDPOINT", "knime.keycloak.token-endpoint",
                    "http://localhost:9090/auth/realms/KNIME/protocol/openid-connect/token");

    private final String m_impersonationClientId =
            checkConfiguration("KNIME_KEYCLOAK_IMPERSONATION_CLIENT_ID", "knime.keycloak.impersonation.client-id",
                    "knime-impersonation");

    /**
     * The default is null, so when neither source is set the getter returns null.
     */
    private final String m_impersonationClientSecret =
            checkConfiguration("KNIME_KEYCLOAK_IMPERSONATION_CLIENT_SECRET", "knime.keycloak.impersonation.client-secret",
                    null);

    /**
     * Long.parseLong throws NumberFormatException for text that is not a whole number, and
     * construction then fails. The default gives 2, which callers read as minutes.
     */
    private final long m_tokenExpirationBuffer =
            Long.parseLong(checkConfiguration("KNIME_KEYCLOAK_TOKEN_EXPIRATION_BUFFER", "knime.keycloak.token-buffer-expiration", "2"));

    /**
     * Example: if both sources are set, the environment value is used. The default applies only
     * when neither source is present, or when the property exists but getProperty returns null.
     */
    private static String checkConfiguration(final String envName, final String propertyName, final String defaultValue) {
        String value = null;
        if (System.getenv().containsKey(envName)) {
            value = System.getenv().get(envName);
        } else if (System.getProperties().containsKey(propertyName)) {
            value = System.getProperties().getProperty(propertyName);
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    @Override
    public String getTokenEndpoint() {
        return m_tokenEndpoint;
    }

    @Override
    public String getImpersonationClientId() {
        return m_impersonationClientId;
    }

    @Override
    public String getImpersonationClientSecret() {
        return m_impersonationClientSecret;
    }

    @Override
    public long getTokenExpirationBuffer() {
        return m_tokenExpirationBuffer;
    }
}
