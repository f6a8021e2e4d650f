// Stand-in for the host workbench; not the host's code.
package org.knime.core.node.workflow.contextv2;

import java.net.URI;

import org.knime.core.util.auth.Authenticator;

/**
 * Where a workflow lives in a hub space; made with {@link #builder()}.
 */
public final class HubSpaceLocationInfo {

    private final URI m_repositoryAddress;

    private final String m_workflowPath;

    private final Authenticator m_authenticator;

    private final String m_defaultMountId;

    private final String m_spacePath;

    private final String m_spaceItemId;

    private final String m_spaceVersion;

    private final String m_workflowItemId;

    private HubSpaceLocationInfo(final Builder b) {
        m_repositoryAddress = b.m_repositoryAddress;
        m_workflowPath = b.m_workflowPath;
        m_authenticator = b.m_authenticator;
        m_defaultMountId = b.m_defaultMountId;
        m_spacePath = b.m_spacePath;
        m_spaceItemId = b.m_spaceItemId;
        m_spaceVersion = b.m_spaceVersion;
        m_workflowItemId = b.m_workflowItemId;
    }

    /** @return a new builder */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return m_repositoryAddress + " " + m_workflowPath + " (mount " + m_defaultMountId + ", space " + m_spacePath
            + " " + m_spaceItemId + " version " + m_spaceVersion + ", item " + m_workflowItemId + ", "
            + (m_authenticator == null ? "no authenticator" : "authenticated") + ")";
    }

    /**
     * Builder of {@link HubSpaceLocationInfo}.
     */
    public static final class Builder {

        private URI m_repositoryAddress;

        private String m_workflowPath;

        private Authenticator m_authenticator;

        private String m_defaultMountId;

        private String m_spacePath;

        private String m_spaceItemId;

        private String m_spaceVersion;

        private String m_workflowItemId;

        private Builder() {
        }

        /**
         * @param address the repository address
         * @return this builder
         */
        public Builder withRepositoryAddress(final URI address) {
            m_repositoryAddress = address;
            return this;
        }

        /**
         * @param path the workflow path
         * @return this builder
         */
        public Builder withWorkflowPath(final String path) {
            m_workflowPath = path;
            return this;
        }

        /**
         * @param authenticator the authenticator for the hub
         * @return this builder
         */
        public Builder withAuthenticator(final Authenticator authenticator) {
            m_authenticator = authenticator;
            return this;
        }

        /**
         * @param mountId the hub's default mount ID
         * @return this builder
         */
        public Builder withDefaultMountId(final String mountId) {
            m_defaultMountId = mountId;
            return this;
        }

        /**
         * @param spacePath the space path
         * @param spaceItemId the space's item ID
         * @param spaceVersion the space version, may be null
         * @return this builder
         */
        public Builder withSpace(final String spacePath, final String spaceItemId, final String spaceVersion) {
            m_spacePath = spacePath;
            m_spaceItemId = spaceItemId;
            m_spaceVersion = spaceVersion;
            return this;
        }

        /**
         * @param itemId the workflow's item ID
         * @return this builder
         */
        public Builder withWorkflowItemId(final String itemId) {
            m_workflowItemId = itemId;
            return this;
        }

        /** @return the location info */
        public HubSpaceLocationInfo build() {
            return new HubSpaceLocationInfo(this);
        }
    }
}
