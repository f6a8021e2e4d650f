/*
 * Checks certificate chains against the JVM's default trust store and, only when that check
 * throws, against a bundled key store, so a chain passes if either one accepts it. Both X.509
 * managers are picked once, at construction, from factories that must already be initialised.
 */
package com.talbetia.enterprise.client.openejb;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Trusts what the public trust manager trusts and, in addition, what the local (bundled) one trusts. */
final class DelegatingX509TrustManager implements X509TrustManager {

    private final X509TrustManager m_public;

    private final X509TrustManager m_local;

    /**
     * @param publicTmf factory of the JVM's default trust manager, initialised
     * @param localTmf factory of the trust manager of the bundled key store, initialised
     */
    DelegatingX509TrustManager(final TrustManagerFactory publicTmf, final TrustManagerFactory localTmf) {
        m_public = x509(publicTmf);
        m_local = x509(localTmf);
    }

    /**
     * Takes the first X509TrustManager the factory returns; a factory with none makes the
     * constructor throw IllegalArgumentException.
     */
    private static X509TrustManager x509(final TrustManagerFactory tmf) {
        return Arrays.stream(tmf.getTrustManagers()).filter(X509TrustManager.class::isInstance)
            .map(X509TrustManager.class::cast).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No X.509 trust manager in " + tmf.getAlgorithm()));
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
        throws CertificateException {
        try {
            m_public.checkClientTrusted(chain, authType);
        } catch (CertificateException ex) {
            // The public manager's exception is dropped, so if the local manager also rejects the
            // chain, only the local exception reaches the caller.
            m_local.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
        throws CertificateException {
        try {
            m_public.checkServerTrusted(chain, authType);
        } catch (CertificateException ex) {
            // The same fallback applies to server chains.
            m_local.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Public issuers come first, then local ones; duplicates are kept.
        return Stream.concat(Arrays.stream(m_public.getAcceptedIssuers()), Arrays.stream(m_local.getAcceptedIssuers()))
            .toArray(X509Certificate[]::new);
    }
}
