// Stand-in for the host workbench; not the host's code.
package org.knime.core.util;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Host name verifier for server connections: it leaves the decision to the JVM's default verifier as it was before
 * this one was installed, so nothing is accepted that the JVM would refuse.
 */
public final class KNIMEServerHostnameVerifier implements HostnameVerifier {

    private static final KNIMEServerHostnameVerifier INSTANCE =
        new KNIMEServerHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

    private final HostnameVerifier m_delegate;

    private KNIMEServerHostnameVerifier(final HostnameVerifier delegate) {
        m_delegate = delegate;
    }

    /** @return the single instance */
    public static KNIMEServerHostnameVerifier getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean verify(final String hostname, final SSLSession session) {
        return m_delegate.verify(hostname, session);
    }
}
