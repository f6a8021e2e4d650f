// Stand-in for the host workbench; not the host's code.
package org.knime.core.ui.node.workflow;

import java.net.URI;

import org.knime.core.util.Version;
import org.knime.core.util.auth.Authenticator;

/**
 * Context of a workflow that lives on a server: where it is and how to reach it.
 */
public class RemoteWorkflowContext {

    private final URI m_restAddress;

    private final String m_workflowPath;

    private final Authenticator m_authenticator;

    private final String m_mountId;

    private final URI m_uri;

    private final Version m_clientVersion;

    private final Version m_serverVersion;

    /**
     * @param restAddress the server's REST address
     * @param workflowPath the workflow's path on the server
     * @param authenticator authenticates the requests
     * @param mountId the mount ID
     * @param uri the workflow's URI
     * @param clientVersion the client's version
     * @param serverVersion the server's version
     */
    public RemoteWorkflowContext(final URI restAddress, final String workflowPath, final Authenticator authenticator,
        final String mountId, final URI uri, final Version clientVersion, final Version serverVersion) {
        m_restAddress = restAddress;
        m_workflowPath = workflowPath;
        m_authenticator = authenticator;
        m_mountId = mountId;
        m_uri = uri;
        m_clientVersion = clientVersion;
        m_serverVersion = serverVersion;
    }

    /** @return the server's REST address */
    public URI getRestAddress() {
        return m_restAddress;
    }

    /** @return authenticates the requests */
    public Authenticator getAuthenticator() {
        return m_authenticator;
    }

    /** @return the server's version */
    public Version getServerVersion() {
        return m_serverVersion;
    }

    @Override
    public String toString() {
        return m_mountId + ": " + m_workflowPath + " at " + m_restAddress + " (" + m_uri + ", client " + m_clientVersion
            + ", server " + m_serverVersion + ", " + (m_authenticator == null ? "no authenticator" : "authenticated")
            + ")";
    }
}
