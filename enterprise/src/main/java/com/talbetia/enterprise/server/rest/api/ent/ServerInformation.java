package com.talbetia.enterprise.server.rest.api.ent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.utility.KnimeServerConstants.AuthenticationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.knime.core.util.Version;

/**
 * What the server tells about itself at its REST root: version, suggested mount id, sign-in methods and the
 * execution defaults it enforces. Flags an older server does not send read as <code>false</code>.
 */
public final class ServerInformation extends MasonObject {

    /**
     * As for every MasonObject entity, only annotated fields are mapped; the getters below are not
     * serialized. The controls and error come from MasonObject.
     */
    @JsonProperty("version")
    private Version m_version;

    @JsonProperty("mountId")
    private String m_mountId;

    /**
     * Empty, not null, when the field is absent from the JSON.
     */
    @JsonProperty("allowedAuthTypes")
    private List<AuthenticationType> m_allowedAuthTypes = new ArrayList<>();

    @JsonProperty("preferredAuthType")
    private AuthenticationType m_preferredAuthType;

    @JsonProperty("oauthInformation")
    private OAuthAuthenticationInformation m_oauthInformation;

    /**
     * The flags come in pairs. "Enabled" says whether the user may choose, and "force" gives the
     * default. For example, discardAfterExec(true, false, true) lets the user choose and discards
     * failed jobs by default.
     */
    @JsonProperty("discardAfterExecEnabled")
    private boolean m_discardAfterExecEnabled;

    @JsonProperty("forceDiscardAfterSuccessfulExec")
    private boolean m_forceDiscardAfterSuccessfulExec;

    @JsonProperty("forceDiscardAfterFailedExec")
    private boolean m_forceDiscardAfterFailedExec;

    @JsonProperty("enableSkipExecution")
    private boolean m_enableSkipExecution;

    @JsonProperty("forceSkipExecution")
    private boolean m_forceSkipExecution;

    @JsonProperty("discardAfterCallWorkflowEnabled")
    private boolean m_discardAfterCallWorkflowEnabled;

    @JsonProperty("forceDiscardAfterSuccessfulCallWorkflow")
    private boolean m_forceDiscardAfterSuccessfulCallWorkflow;

    @JsonProperty("forceDiscardAfterFailedCallWorkflow")
    private boolean m_forceDiscardAfterFailedCallWorkflow;

    /**
     * Instances come from the builder or from Jackson reading the JSON.
     */
    private ServerInformation() {
    }

    /**
     * @param version the server version
     * @return a builder for the server side
     */
    public static ServerInformationBuilder builder(final Version version) {
        return new ServerInformationBuilder(version);
    }

    /** @return the server version */
    public Version getVersion() {
        return m_version;
    }

    /** @return the mount id the server suggests */
    public String getMountId() {
        return m_mountId;
    }

    /** @return the sign-in methods the server accepts */
    public List<AuthenticationType> getAllowedAuthTypes() {
        return m_allowedAuthTypes;
    }

    /** @return the sign-in method the server prefers */
    public AuthenticationType getPreferredAuthType() {
        return m_preferredAuthType;
    }

    /** @return how to sign in with OAuth, empty if the server does not offer it */
    public Optional<OAuthAuthenticationInformation> getOAuthInformation() {
        return Optional.ofNullable(m_oauthInformation);
    }

    /** @return whether discarding after success and after failure can be chosen separately */
    public boolean isDiscardAfterExecEnabled() {
        return m_discardAfterExecEnabled;
    }

    /** @return whether jobs are discarded after successful execution by default */
    public boolean isForceDiscardAfterSuccessfulExec() {
        return m_forceDiscardAfterSuccessfulExec;
    }

    /** @return whether jobs are discarded after failed execution by default */
    public boolean isForceDiscardAfterFailedExec() {
        return m_forceDiscardAfterFailedExec;
    }

    /** @return whether "skip if the previous job is still running" can be chosen */
    public boolean isEnableSkipExecution() {
        return m_enableSkipExecution;
    }

    /** @return whether "skip if the previous job is still running" is set by default */
    public boolean isForceSkipExecution() {
        return m_forceSkipExecution;
    }

    /** @return whether discarding called workflows can be chosen */
    public boolean isDiscardAfterCallWorkflowEnabled() {
        return m_discardAfterCallWorkflowEnabled;
    }

    /** @return whether called workflows are discarded after success by default */
    public boolean isForceDiscardAfterSuccessfulCallWorkflow() {
        return m_forceDiscardAfterSuccessfulCallWorkflow;
    }

    /** @return whether called workflows are discarded after failure by default */
    public boolean isForceDiscardAfterFailedCallWorkflow() {
        return m_forceDiscardAfterFailedCallWorkflow;
    }

    /**
     * Builds the server information on the server side.
     */
    public static final class ServerInformationBuilder {

        /**
         * Filled in place; build hands out copies of it.
         */
        private final ServerInformation m_info = new ServerInformation();

        private ServerInformationBuilder(final Version version) {
            // The version is the only required value; everything else keeps its default unless a
            // builder method sets it.
            m_info.m_version = version;
        }

        /**
         * @param mountId the suggested mount id
         * @return this
         */
        public ServerInformationBuilder mountId(final String mountId) {
            m_info.m_mountId = mountId;
            return this;
        }

        /**
         * @param preferred the preferred sign-in method
         * @param allowed all accepted sign-in methods
         * @return this
         */
        public ServerInformationBuilder authTypes(final AuthenticationType preferred,
            final List<AuthenticationType> allowed) {
            m_info.m_preferredAuthType = preferred;
            // Copied, so later changes to the caller's list do not reach the built information. A
            // null list throws NullPointerException.
            m_info.m_allowedAuthTypes = new ArrayList<>(allowed);
            return this;
        }

        /**
         * @param oauthInformation how to sign in with OAuth
         * @return this
         */
        public ServerInformationBuilder oauthInformation(final OAuthAuthenticationInformation oauthInformation) {
            // Null leaves OAuth out, so getOAuthInformation reads empty.
            m_info.m_oauthInformation = oauthInformation;
            return this;
        }

        /**
         * @param enabled whether discarding after success and failure can be chosen separately
         * @param forceAfterSuccess default for discarding after success
         * @param forceAfterFailure default for discarding after failure
         * @return this
         */
        public ServerInformationBuilder discardAfterExec(final boolean enabled, final boolean forceAfterSuccess,
            final boolean forceAfterFailure) {
            m_info.m_discardAfterExecEnabled = enabled;
            m_info.m_forceDiscardAfterSuccessfulExec = forceAfterSuccess;
            m_info.m_forceDiscardAfterFailedExec = forceAfterFailure;
            return this;
        }

        /**
         * @param enabled whether discarding called workflows can be chosen
         * @param forceAfterSuccess default for discarding after success
         * @param forceAfterFailure default for discarding after failure
         * @return this
         */
        public ServerInformationBuilder discardAfterCallWorkflow(final boolean enabled,
            final boolean forceAfterSuccess, final boolean forceAfterFailure) {
            m_info.m_discardAfterCallWorkflowEnabled = enabled;
            m_info.m_forceDiscardAfterSuccessfulCallWorkflow = forceAfterSuccess;
            m_info.m_forceDiscardAfterFailedCallWorkflow = forceAfterFailure;
            return this;
        }

        /**
         * @param enabled whether skipping can be chosen
         * @param force default for skipping
         * @return this
         */
        public ServerInformationBuilder skipExecution(final boolean enabled, final boolean force) {
            m_info.m_enableSkipExecution = enabled;
            // skipExecution(true, false) lets the user choose skipping without setting it by
            // default.
            m_info.m_forceSkipExecution = force;
            return this;
        }

        /**
         * @return the server information
         */
        public ServerInformation build() {
            // Hands out a shallow copy with its own controls map. Every builder method replaces
            // fields instead of changing them in place, so later builder calls do not change
            // objects already built. addControl on a built object does not reach the builder.
            return m_info.copy();
        }
    }
}
