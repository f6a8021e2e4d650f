package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.Serializable;

import org.knime.core.util.Version;

/** The features a server offers, mostly derived from its version. */
public final class ServerFeatures implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Kept as text, it is parsed again on request. */
    private final String m_serverVersion;

    private final boolean m_supportsExecution;

    private final String[] m_reportFormats;

    /**
     * @param serverVersion the server's version
     * @param supportsExecution whether the server can execute workflows
     * @param reportFormats names of the report formats the server can produce, may be <code>null</code>
     */
    public ServerFeatures(final Version serverVersion, final boolean supportsExecution,
        final String[] reportFormats) {
        // A null version throws NullPointerException here. Because only the text is stored, the
        // Version is rebuilt for every check.
        m_serverVersion = serverVersion.toString();
        m_supportsExecution = supportsExecution;
        // Null becomes an empty array. The clone keeps later changes to the caller's array out.
        m_reportFormats = reportFormats == null ? new String[0] : reportFormats.clone();
    }

    /**
     * The comparison is inclusive: a server whose version equals VERSION_49 supports send-mail
     * actions, save-report actions and item properties. All methods sharing one constant switch on
     * together, so changing a constant moves every one of them.
     */
    private boolean atLeast(final Version version) {
        return serverVersion().isSameOrNewer(version);
    }

    /** @return the server's version */
    public Version serverVersion() {
        // Parses the stored text on every call, so each feature check creates a new Version.
        return new Version(m_serverVersion);
    }

    /** @return names of the report formats the server can produce */
    public String[] supportedReportFormats() {
        // Returns a clone so callers cannot change the stored names.
        return m_reportFormats.clone();
    }

    /** @return whether data files can be stored */
    public boolean canHostDataFiles() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether metanode templates can be stored */
    public boolean canHostMetanodeTemplates() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether the server lists the jobs of a workflow */
    public boolean canProvideJobInfo() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether schedules can be filtered by days and months */
    public boolean supportsAdvancedScheduling() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether call-workflow actions can run after a job */
    public boolean supportsCallWorkflowAction() {
        return atLeast(KnimeServerConstants.VERSION_410);
    }

    /** @return whether the server suggests a mount ID */
    public boolean supportsDefaultMountIDs() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether the server can execute workflows */
    public boolean supportsExecution() {
        // This is the only feature not derived from the version; it is kept as the constructor
        // received it.
        return m_supportsExecution;
    }

    /** @return whether the server describes workflows as OpenAPI documents */
    public boolean supportsOpenAPI() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether items can inherit the permissions of their group */
    public boolean supportsPermissionInheritance() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether the server has a REST interface */
    public boolean supportsREST() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether repository items carry properties */
    public boolean supportsRepositoryItemProperties() {
        return atLeast(KnimeServerConstants.VERSION_49);
    }

    /** @return whether jobs can be reset */
    public boolean supportsResetJob() {
        return atLeast(KnimeServerConstants.VERSION_412);
    }

    /** @return whether save-report actions can run after a job */
    public boolean supportsSaveReportAction() {
        return atLeast(KnimeServerConstants.VERSION_49);
    }

    /** @return whether scheduled jobs carry permissions */
    public boolean supportsScheduledJobsPermissions() {
        return atLeast(KnimeServerConstants.VERSION_412);
    }

    /** @return whether send-mail actions can run after a job */
    public boolean supportsSendMailAction() {
        return atLeast(KnimeServerConstants.VERSION_49);
    }

    /** @return whether workflows have snapshots */
    public boolean supportsSnapshots() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether schedules can be limited to times of day */
    public boolean supportsTimeScheduleFilter() {
        return atLeast(KnimeServerConstants.VERSION_413);
    }

    /** @return whether deleted items go to a recycle bin */
    public boolean supportsTrashBin() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether single users can be given permissions */
    public boolean supportsUserPermissions() {
        return atLeast(KnimeServerConstants.VERSION_40);
    }

    /** @return whether workflows can be configured before execution */
    public boolean supportsWorkflowConfiguration() {
        return atLeast(KnimeServerConstants.VERSION_410);
    }
}
